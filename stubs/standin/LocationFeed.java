// Stand-in helper shared by the Baidu (com.baidu.location.LocationClient) and Wayz
// (com.wayz.location.WzLocationClient) location client stand-ins: fixes come from Android's
// LocationManager (every enabled provider but "passive", plus the newest last known fix at start),
// addresses from android.location.Geocoder. Under Robolectric a test feeds fixes with
// shadowOf(locationManager).simulateLocation(..) / setLastKnownLocation(..), and addresses with
// shadowOf(LocationFeed.geocoder(context)).setFromLocation(..).
package standin;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import java.util.List;

public abstract class LocationFeed implements LocationListener {
    private static Context geocoderContext;
    private static Geocoder geocoder;

    /** The one Geocoder that the location stand-ins of this application ask for addresses. */
    public static synchronized Geocoder geocoder(Context context) {
        Context app = context.getApplicationContext();
        if (app != geocoderContext) {
            geocoderContext = app;
            geocoder = new Geocoder(app);
        }
        return geocoder;
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean started;

    protected LocationFeed(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Called on the main thread with each fix and its address (null when none is known). */
    protected abstract void onFix(Location fix, String address);

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started) return;
        started = true;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        try {
            for (String provider : manager.getProviders(true)) {
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;
                manager.requestLocationUpdates(provider, 0L, 0f, this, Looper.getMainLooper());
                Location known = manager.getLastKnownLocation(provider);
                if (known != null && (last == null || known.getTime() > last.getTime())) last = known;
            }
        } catch (SecurityException noPermission) {
            // no location permission: no fixes, as on a device that refuses them
        }
        if (last != null) {
            Location first = last;
            handler.post(() -> { if (started) onLocationChanged(first); });
        }
    }

    public void stop() {
        started = false;
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        onFix(location, addressOf(location));
    }

    private String addressOf(Location location) {
        try {
            List<Address> found = geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (found == null || found.isEmpty()) return null;
            Address a = found.get(0);
            return a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : a.getLocality();
        } catch (Exception noGeocoder) {
            return null;
        }
    }

    // older platforms call these (abstract before API 30)
    @Override public void onStatusChanged(String provider, int status, android.os.Bundle extras) { }
    @Override public void onProviderEnabled(String provider) { }
    @Override public void onProviderDisabled(String provider) { }
}
