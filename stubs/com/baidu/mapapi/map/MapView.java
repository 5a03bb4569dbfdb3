// Stand-in for the Baidu map SDK's MapView: a plain view (inflatable from layouts) with no map
// drawing; it holds the BaiduMap stand-in that keeps markers, traces, camera and info windows.
package com.baidu.mapapi.map;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
    private final BaiduMap map = new BaiduMap();

    public MapView(Context context) { this(context, null); }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() == null) setBackgroundColor(0xFFE8E4DA);
    }

    public BaiduMap getMap() { return map; }

    /**
     * These lifecycle calls do nothing here; in the real MapView they drive, pause and release map
     * rendering.
     */
    public void onCreate(Context context, Bundle savedInstanceState) { }

    public void onResume() { }

    public void onPause() { }

    public void onDestroy() { }

    public void onSaveInstanceState(Bundle outState) { }
}
