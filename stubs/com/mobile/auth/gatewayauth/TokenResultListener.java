// Stand-in for the one-click number-auth SDK's TokenResultListener: gets the JSON answer of
// PhoneNumberAuthHelper.getLoginToken.
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String json);

    void onTokenFailed(String json);
}
