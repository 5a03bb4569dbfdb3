// Stand-in for the Mapbox SDK's MapboxMap (the served SDK needs native code): keeps the camera the
// code moves (target, zoom, and the bounds of the last bounds change, null after any other change),
// for reading back. Nothing is drawn.
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public class MapboxMap {
    private LatLng target;
    private double zoom;
    private LatLngBounds bounds;

    public void moveCamera(CameraUpdate update) {
        if (update.getTarget() != null) target = update.getTarget();
        if (!Double.isNaN(update.getZoom())) zoom = update.getZoom();
        bounds = update.getBounds();
    }

    /** null until the camera is first moved. */
    public LatLng getTarget() { return target; }

    public double getZoom() { return zoom; }

    public LatLngBounds getBounds() { return bounds; }
}
