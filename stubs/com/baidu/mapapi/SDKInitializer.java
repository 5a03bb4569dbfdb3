// Stand-in for the Baidu map SDK's SDKInitializer: there is no map engine to start.
package com.baidu.mapapi;

import android.content.Context;

public final class SDKInitializer {
    private SDKInitializer() { }

    public static void initialize(Context appContext) { }

    /**
     * The type is ignored here, while the real call sets the coordinate system used for every
     * coordinate given to the map.
     */
    public static void setCoordType(CoordType type) { }
}
