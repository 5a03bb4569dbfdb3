// Stand-in for the Wayz map SDK's Marker: a marker on WzMapView keeping its title, position and icon,
// whether its info window (its title) is shown, and leaving the map on remove().
package com.wz.location.map.model;

import android.graphics.Bitmap;
import java.util.List;

public class Marker {
    private final String title;
    private final LatLng position;
    private final Bitmap icon;
    private final List<Marker> map;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, List<Marker> map) {
        title = options.getTitle();
        position = options.getPosition();
        icon = options.getIcon();
        this.map = map;
    }

    public String getTitle() { return title; }

    public LatLng getPosition() { return position; }

    public Bitmap getIcon() { return icon; }

    public boolean isInfoWindowShown() { return infoWindowShown; }

    public void showInfoWindow() { infoWindowShown = true; }

    public void hideInfoWindow() { infoWindowShown = false; }

    public void remove() {
        map.remove(this);
        infoWindowShown = false;
    }
}
