// Stand-in for the one-click number-auth SDK's PhoneNumberAuthHelper (a carrier sign-in service that
// can't be had here): getLoginToken issues a token only when the device reports a SIM line number
// (TelephonyManager.getLine1Number(), which needs READ_PHONE_STATE; under Robolectric set it with
// ShadowTelephonyManager.setLine1Number). Success: onTokenSuccess({"code":"600000","token":
// "numberauth:<line1Number>"}), the token form the stub server's keyLogin verifies. Else
// onTokenFailed({"code":"600007","msg":...}). Answers are posted on the main looper.
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneNumberAuthHelper {
    public static final String TOKEN_PREFIX = "numberauth:";

    private final TokenResultListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private PhoneNumberAuthHelper(TokenResultListener listener) { this.listener = listener; }

    /**
     * A new helper is made on every call, where the real getInstance hands back one shared
     * instance.
     */
    public static PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        return new PhoneNumberAuthHelper(listener);
    }

    /**
     * The timeout is ignored and the answer comes at once, whereas the real call shows a sign-in
     * page and fails once the timeout runs out.
     */
    public void getLoginToken(Context context, int timeout) {
        String number = null;
        String why = "no SIM line number on this device";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) number = tm.getLine1Number();
        } catch (SecurityException e) {
            why = "the SIM line number can't be read: " + e.getMessage();
        }
        JSONObject answer = new JSONObject();
        try {
            if (number != null && !number.isEmpty()) {
                answer.put("code", "600000").put("token", TOKEN_PREFIX + number);
            } else {
                answer.put("code", "600007").put("msg", why);
            }
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        boolean ok = answer.has("token");
        handler.post(() -> {
            if (ok) listener.onTokenSuccess(answer.toString());
            else listener.onTokenFailed(answer.toString());
        });
    }

    /** No sign-in page is ever shown, so there is none to close. */
    public void quitLoginPage() { }
}
