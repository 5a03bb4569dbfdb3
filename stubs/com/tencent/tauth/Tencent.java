// Stand-in for the Tencent QQ sign-in SDK's Tencent: a sign-in service that can't be had here. It
// answers as a device without QQ does: login() reports an error (UiError code -1) to the listener,
// posted on the main looper; no QQ result ever comes back to onActivityResultData/handleResultData.
// The open id it is given is kept for reading back.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class Tencent {
    private String openId;

    private Tencent() { }

    public static Tencent createInstance(String appId, Context context) { return new Tencent(); }

    /**
     * The token is dropped here; the real SDK keeps it as the session for later calls.
     */
    public void setAccessToken(String accessToken, String expiresIn) { }

    public String getOpenId() { return openId; }

    public void setOpenId(String openId) { this.openId = openId; }

    public void login(Activity activity, String scope, IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onError(new UiError(-1, "QQ is not installed", "no QQ login on this device")));
    }

    /** Returns whether the result was a QQ one: never, as no QQ screen is started. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    public static boolean handleResultData(Intent data, IUiListener listener) {
        return false;
    }
}
