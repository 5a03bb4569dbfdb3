// Stand-in for the Wayz map SDK's map view: a plain view (inflatable from layouts) with no map
// drawing. It keeps the markers (getMarkers(), removed ones leave) and polylines it is given, records
// the lifecycle calls forwarded to it, and is "ready" on the main looper after onCreate (unless
// destroyed by then): then getMapboxMap() (the Mapbox MapboxMap stand-in, which keeps the camera) is
// non-null and the ready listener is called. clickMarker(marker) stands for a user's tap on a marker.
package com.wz.location.map;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.wz.location.map.model.Marker;
import com.wz.location.map.model.MarkerOptions;
import com.wz.location.map.model.PolylineOptions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WzMapView extends View {
    public interface OnMapReadyListener {
        void onMapReady();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private MapboxMap mapboxMap;
    private OnMapReadyListener readyListener;
    private OnMarkerClickListener markerClickListener;
    private String lifecycleState = "new";

    public WzMapView(Context context) { this(context, null); }

    public WzMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() == null) setBackgroundColor(0xFFE8E4DA);
    }

    public void onCreate(Bundle savedInstanceState) {
        lifecycleState = "created";
        handler.post(() -> {
            if (mapboxMap != null || "destroyed".equals(lifecycleState)) return;
            mapboxMap = new MapboxMap();
            if (readyListener != null) readyListener.onMapReady();
        });
    }

    /** The listener is called once the map is ready (at once, posted, if it already is). */
    public void setMapReadyListener(OnMapReadyListener listener) {
        readyListener = listener;
        if (mapboxMap != null && listener != null) handler.post(listener::onMapReady);
    }

    /** null until the map is ready. */
    public MapboxMap getMapboxMap() { return mapboxMap; }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() { return Collections.unmodifiableList(markers); }

    public void addPolyline(PolylineOptions options) { polylines.add(options); }

    public List<PolylineOptions> getPolylines() { return Collections.unmodifiableList(polylines); }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }

    /** A user's tap on a marker: returns what the click listener answers (false without one). */
    public boolean clickMarker(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    public void onStart() { lifecycleState = "started"; }

    public void onResume() { lifecycleState = "resumed"; }

    public void onPause() { lifecycleState = "paused"; }

    public void onStop() { lifecycleState = "stopped"; }

    public void onDestroy() { lifecycleState = "destroyed"; }

    public void onLowMemory() { }
}
