// Stand-in for the Umeng common SDK's OnGetOaidListener: receives the device's OAID (null if none).
package com.umeng.commonsdk.listener;

public interface OnGetOaidListener {
    void onGetOaid(String oaid);
}
