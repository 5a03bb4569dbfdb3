// Stand-in for the Baidu map SDK's SDKInitializer: keeps the application context and the coordinate
// type it is given, for reading back; there is no map engine to start.
package com.baidu.mapapi;

import android.content.Context;

public final class SDKInitializer {
    private static Context context;
    private static CoordType coordType = CoordType.BD09LL;

    private SDKInitializer() { }

    public static void initialize(Context appContext) { context = appContext; }

    public static void setCoordType(CoordType type) { coordType = type; }

    public static boolean isInitialized() { return context != null; }

    public static CoordType getCoordType() { return coordType; }
}
