// Stand-in for the Wayz map SDK's LatLng: a latitude (lat) / longitude (lon) pair.
package com.wz.location.map.model;

import java.util.Objects;

public final class LatLng {
    public final double lat;
    public final double lon;

    public LatLng(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    @Override public boolean equals(Object o) {
        return o instanceof LatLng && ((LatLng) o).lat == lat && ((LatLng) o).lon == lon;
    }

    @Override public int hashCode() { return Objects.hash(lat, lon); }

    @Override public String toString() { return "LatLng(" + lat + ", " + lon + ")"; }
}
