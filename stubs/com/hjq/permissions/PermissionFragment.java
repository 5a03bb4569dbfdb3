// Stand-in for the XXPermissions library's PermissionFragment: a headless fragment added to the
// activity that asks Android for the permissions (Fragment.requestPermissions), then removes itself
// and calls back with the granted ones (when any). The callback is not called when none is granted.
package com.hjq.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation") // the platform Fragment works with every Activity
public final class PermissionFragment extends Fragment {
    public static final String TAG = "com.hjq.permissions.PermissionFragment";
    public static final int REQUEST_CODE = 1025;

    private ArrayList<String> permissions;
    private OnPermissionCallback callback;

    /** The interceptor is taken for the library's call form; the request itself needs none. */
    public static void launch(Activity activity, ArrayList<String> permissions,
                              IPermissionInterceptor interceptor, OnPermissionCallback callback) {
        PermissionFragment fragment = new PermissionFragment();
        fragment.permissions = permissions;
        fragment.callback = callback;
        activity.getFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (permissions == null) { // recreated without its request: nothing to ask
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            return;
        }
        // Every name is asked for through requestPermissions, whereas the real library sends
        // special permissions, such as drawing over other apps, to their settings pages.
        requestPermissions(permissions.toArray(new String[0]), REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] asked, int[] results) {
        if (requestCode != REQUEST_CODE) return;
        List<String> granted = new ArrayList<>();
        for (int i = 0; i < asked.length && i < results.length; i++) {
            if (results[i] == PackageManager.PERMISSION_GRANTED) granted.add(asked[i]);
        }
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        // Denied permissions are not passed on at all, where the real library calls onDenied with
        // them.
        if (callback != null && !granted.isEmpty()) callback.onGranted(granted, granted.size() == permissions.size());
    }
}
