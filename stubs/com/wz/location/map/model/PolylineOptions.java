// Stand-in for the Wayz map SDK's PolylineOptions: a line's points, colour and width, kept for
// reading back (WzMapView.getPolylines()).
package com.wz.location.map.model;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();
    private int color;
    private float width;

    public PolylineOptions addAll(List<LatLng> points) { this.points.addAll(points); return this; }

    public PolylineOptions color(int color) { this.color = color; return this; }

    public PolylineOptions width(float width) { this.width = width; return this; }

    public List<LatLng> getPoints() { return points; }

    public int getColor() { return color; }

    public float getWidth() { return width; }
}
