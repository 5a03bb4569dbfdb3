// Stand-in for the Wayz location SDK's WzLocation: one fix (latitude, longitude) with its address
// (null when unknown), as WzLocationClient hands it to its listener.
package com.wayz.location;

import android.location.Location;

public class WzLocation {
    private final double latitude;
    private final double longitude;
    private final String address;

    public WzLocation(Location fix, String address) {
        latitude = fix.getLatitude();
        longitude = fix.getLongitude();
        this.address = address;
    }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    public String getAddress() { return address; }
}
