// Stand-in for the Mapbox SDK's LatLngBounds (the served SDK needs native code): the smallest
// latitude/longitude box holding the points given to its Builder.
package com.mapbox.mapboxsdk.geometry;

import java.util.ArrayList;
import java.util.List;

public final class LatLngBounds {
    private final double latNorth;
    private final double latSouth;
    private final double lonEast;
    private final double lonWest;

    private LatLngBounds(double latNorth, double latSouth, double lonEast, double lonWest) {
        this.latNorth = latNorth;
        this.latSouth = latSouth;
        this.lonEast = lonEast;
        this.lonWest = lonWest;
    }

    public double getLatNorth() { return latNorth; }

    public double getLatSouth() { return latSouth; }

    public double getLonEast() { return lonEast; }

    public double getLonWest() { return lonWest; }

    public LatLng getCenter() { return new LatLng((latNorth + latSouth) / 2, (lonEast + lonWest) / 2); }

    @Override public String toString() {
        return "LatLngBounds(N " + latNorth + ", S " + latSouth + ", E " + lonEast + ", W " + lonWest + ")";
    }

    public static final class Builder {
        private final List<LatLng> points = new ArrayList<>();

        public Builder includes(List<LatLng> points) { this.points.addAll(points); return this; }

        public LatLngBounds build() {
            // One point is accepted here and gives a box of zero size; the real builder throws
            // when given fewer than two points.
            if (points.isEmpty()) throw new IllegalStateException("no points to bound");
            double n = -90, s = 90, e = -180, w = 180;
            for (LatLng p : points) {
                n = Math.max(n, p.getLatitude());
                s = Math.min(s, p.getLatitude());
                e = Math.max(e, p.getLongitude());
                w = Math.min(w, p.getLongitude());
            }
            return new LatLngBounds(n, s, e, w);
        }
    }
}
