// Stand-in for the Wayz map SDK's WzManager: the SDK's entry point; keeps the application context.
package com.wz.location.map.util;

import android.content.Context;

public final class WzManager {
    private static WzManager instance;
    private final Context context;

    private WzManager(Context context) { this.context = context; }

    public static synchronized WzManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new WzManager(context.getApplicationContext());
        }
        return instance;
    }

    public Context getContext() { return context; }
}
