// Stand-in for the Baidu location SDK's BDLocation: one fix (latitude, longitude, radius = accuracy
// in metres, direction = bearing) with its address, as LocationClient hands it to its listeners.
package com.baidu.location;

import android.location.Location;

public class BDLocation {
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final float direction;
    private final Address address;

    public BDLocation(Location fix, String address) {
        latitude = fix.getLatitude();
        longitude = fix.getLongitude();
        radius = fix.getAccuracy();
        direction = fix.getBearing();
        this.address = new Address(address);
    }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    public float getRadius() { return radius; }

    public float getDirection() { return direction; }

    public Address getAddress() { return address; }
}
