// Stand-in for the Baidu map SDK's CoordType (the coordinate system named to SDKInitializer).
package com.baidu.mapapi;

/**
 * Only BD09LL exists here; the real enum also has GCJ02.
 */
public enum CoordType { BD09LL }
