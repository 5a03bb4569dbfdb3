// Stand-in for the Baidu map SDK's BaiduMap: keeps what the code gives it (overlays/markers, traces,
// map status, my-location data and switch, the shown info window, the marker click listener) for
// reading back. A trace "animation" ends after its animation time on the main looper, then the
// listener gets onTraceAnimationFinish(). clickMarker(marker) stands for a user's tap on a marker.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;
import com.baidu.mapapi.map.track.TraceAnimationListener;
import com.baidu.mapapi.map.track.TraceOptions;
import com.baidu.mapapi.model.LatLng;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaiduMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Overlay> overlays = new ArrayList<>();
    private final List<TraceOptions> traces = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MapStatus mapStatus = new MapStatus(null, 12f);
    private MyLocationData myLocationData;
    private boolean myLocationEnabled;
    private InfoWindow infoWindow;
    private OnMarkerClickListener markerClickListener;

    public boolean isMyLocationEnabled() { return myLocationEnabled; }

    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    public void setMyLocationData(MyLocationData data) { myLocationData = data; }

    public MyLocationData getLocationData() { return myLocationData; }

    public void setMapStatus(MapStatusUpdate update) { mapStatus = update.applyTo(mapStatus); }

    public MapStatus getMapStatus() { return mapStatus; }

    /**
     * Only markers can be added here; the real addOverlay takes any OverlayOptions, such as
     * polylines or text, and returns the Overlay it built.
     */
    public Marker addOverlay(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), options.getIcon(), options.getExtraInfo());
        overlays.add(marker);
        return marker;
    }

    public List<Overlay> getOverlays() { return Collections.unmodifiableList(overlays); }

    public void addTraceOverlay(TraceOptions options, TraceAnimationListener listener) {
        traces.add(options);
        if (listener == null) return;
        List<LatLng> points = options.getPoints();
        // Progress is reported once, as 100, with only the last point as the position, where the
        // real trace animation reports its progress step by step along the track.
        handler.postDelayed(() -> {
            if (!traces.contains(options)) return; // cleared before the animation ended
            listener.onTraceAnimationUpdate(100);
            if (!points.isEmpty()) listener.onTraceUpdatePosition(points.get(points.size() - 1));
            listener.onTraceAnimationFinish();
        }, options.isAnimate() ? options.getAnimationTime() : 0);
    }

    public List<TraceOptions> getTraces() { return Collections.unmodifiableList(traces); }

    /** Removes every overlay, trace and the info window. */
    public void clear() {
        overlays.clear();
        traces.clear();
        infoWindow = null;
    }

    public void showInfoWindow(InfoWindow window) { infoWindow = window; }

    public InfoWindow getInfoWindow() { return infoWindow; }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }

    /** A user's tap on a marker: returns what the click listener answers (false without one). */
    public boolean clickMarker(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }
}
