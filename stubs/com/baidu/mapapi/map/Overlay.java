// Stand-in for the Baidu map SDK's Overlay: the type of whatever BaiduMap.addOverlay put on the map.
package com.baidu.mapapi.map;

public abstract class Overlay {
}
