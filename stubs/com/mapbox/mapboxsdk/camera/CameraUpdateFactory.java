// Stand-in for the Mapbox SDK's CameraUpdateFactory (the served SDK needs native code): makes camera
// changes; a bounds change targets the bounds' centre.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() { }

    public static CameraUpdate newLatLng(LatLng target) { return new CameraUpdate(target, Double.NaN, null, 0); }

    public static CameraUpdate newLatLngZoom(LatLng target, double zoom) { return new CameraUpdate(target, zoom, null, 0); }

    /**
     * The zoom is left as it is here; the real update zooms so the padded bounds fit the view.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds.getCenter(), Double.NaN, bounds, padding);
    }
}
