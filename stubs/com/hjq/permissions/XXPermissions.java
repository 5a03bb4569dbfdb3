// Stand-in for the XXPermissions library (not served): a small working permission request. with()
// names the fragment, permission() what to ask for, interceptor() who launches the request;
// request() calls back at once when everything is already granted, else hands over to the
// interceptor, whose default launches PermissionFragment (Android's own permission request).
package com.hjq.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class XXPermissions {
    private final Fragment fragment;
    private final List<String> permissions = new ArrayList<>();
    private IPermissionInterceptor interceptor = new IPermissionInterceptor() { };

    private XXPermissions(Fragment fragment) { this.fragment = fragment; }

    public static XXPermissions with(Fragment fragment) { return new XXPermissions(fragment); }

    public XXPermissions permission(String... permissions) {
        this.permissions.addAll(Arrays.asList(permissions));
        return this;
    }

    public XXPermissions interceptor(IPermissionInterceptor interceptor) {
        this.interceptor = interceptor;
        return this;
    }

    /**
     * No checks are made here, so an empty list is answered with onGranted(empty list, true); the
     * real request throws on an empty list and, in debug builds, on a permission the manifest does
     * not declare.
     */
    public void request(OnPermissionCallback callback) {
        if (isGranted(fragment.requireContext(), permissions)) {
            if (callback != null) callback.onGranted(new ArrayList<>(permissions), true);
        } else {
            interceptor.launchPermissionRequest(fragment.requireActivity(), new ArrayList<>(permissions), callback);
        }
    }

    public static boolean isGranted(Context context, List<String> permissions) {
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }
}
