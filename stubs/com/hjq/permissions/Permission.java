// Stand-in for the XXPermissions library's Permission: names of Android permissions.
package com.hjq.permissions;

import android.Manifest;

public final class Permission {
    private Permission() { }

    public static final String ACCESS_COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
    public static final String ACCESS_FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
}
