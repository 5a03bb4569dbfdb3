// Stand-in for the XXPermissions library's OnPermissionCallback: told which of the asked permissions
// were granted (only when at least one was), and whether all were.
package com.hjq.permissions;

import java.util.List;

/**
 * There is no onDenied here, so denials are never reported, unlike the real callback.
 */
public interface OnPermissionCallback {
    void onGranted(List<String> permissions, boolean all);
}
