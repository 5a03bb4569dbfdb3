// Stand-in for the Wayz location SDK's location listener: receives WzLocationClient's fixes.
package com.wayz.location;

public interface WzLocationListener {
    void onLocationReceived(WzLocation location);
}
