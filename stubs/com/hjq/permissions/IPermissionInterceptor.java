// Stand-in for the XXPermissions library's IPermissionInterceptor: decides how a request is launched
// (e.g. after an explanation dialog); by default it launches PermissionFragment at once.
package com.hjq.permissions;

import android.app.Activity;
import java.util.ArrayList;
import java.util.List;

public interface IPermissionInterceptor {
    default void launchPermissionRequest(Activity activity, List<String> allPermissions, OnPermissionCallback callback) {
        PermissionFragment.launch(activity, new ArrayList<>(allPermissions), this, callback);
    }
}
