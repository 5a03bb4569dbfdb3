// Stand-in for the Wayz location SDK's location client: between start() and stop() it hands its
// listener, on the main thread, a WzLocation for every fix of Android's LocationManager (and the
// newest last known fix at start), with the address Android's Geocoder gives (see
// standin.LocationFeed for how a test feeds both).
package com.wayz.location;

import android.content.Context;
import android.location.Location;
import standin.LocationFeed;

public class WzLocationClient {
    private final LocationFeed feed;
    private WzLocationListener listener;

    public WzLocationClient(Context context) {
        feed = new LocationFeed(context) {
            @Override protected void onFix(Location fix, String address) {
                if (listener != null) listener.onLocationReceived(new WzLocation(fix, address));
            }
        };
    }

    public void setLocationListener(WzLocationListener listener) { this.listener = listener; }

    public void start() { feed.start(); }

    public void stop() { feed.stop(); }

    public boolean isStarted() { return feed.isStarted(); }
}
