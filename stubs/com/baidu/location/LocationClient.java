// Stand-in for the Baidu location SDK's LocationClient: between start() and stop() it hands each
// registered listener, on the main thread, a BDLocation for every fix of Android's LocationManager
// (and the newest last known fix at start), with the address Android's Geocoder gives
// (see standin.LocationFeed for how a test feeds both).
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import java.util.ArrayList;
import java.util.List;
import standin.LocationFeed;

public class LocationClient {
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private final LocationFeed feed;

    public LocationClient(Context context) {
        feed = new LocationFeed(context) {
            @Override protected void onFix(Location fix, String address) {
                BDLocation location = new BDLocation(fix, address);
                for (BDAbstractLocationListener l : new ArrayList<>(listeners)) l.onReceiveLocation(location);
            }
        };
    }

    public void registerLocationListener(BDAbstractLocationListener listener) { listeners.add(listener); }

    public void start() { feed.start(); }

    public void stop() { feed.stop(); }

    public boolean isStarted() { return feed.isStarted(); }
}
