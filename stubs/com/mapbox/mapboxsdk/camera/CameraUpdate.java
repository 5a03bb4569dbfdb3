// Stand-in for the Mapbox SDK's CameraUpdate (the served SDK needs native code): a camera change
// (target, zoom or bounds); unset parts keep the camera's current ones.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final double zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, double zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    public LatLng getTarget() { return target; }

    /** NaN when the zoom is left as it is. */
    public double getZoom() { return zoom; }

    public LatLngBounds getBounds() { return bounds; }

    public int getPadding() { return padding; }
}
