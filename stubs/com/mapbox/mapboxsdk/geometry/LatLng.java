// Stand-in for the Mapbox SDK's geometry LatLng (the served SDK needs native code): a
// latitude/longitude pair.
package com.mapbox.mapboxsdk.geometry;

import java.util.Objects;

public final class LatLng {
    private final double latitude;
    private final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    @Override public boolean equals(Object o) {
        return o instanceof LatLng && ((LatLng) o).latitude == latitude && ((LatLng) o).longitude == longitude;
    }

    @Override public int hashCode() { return Objects.hash(latitude, longitude); }

    @Override public String toString() { return "LatLng(" + latitude + ", " + longitude + ")"; }
}
