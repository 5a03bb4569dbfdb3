// Stand-in for the Umeng common SDK's UMConfigure (the served classes fail JVM bytecode
// verification): getOaid answers as a device without an OAID does, calling back with null.
package com.umeng.commonsdk;

import android.content.Context;
import com.umeng.commonsdk.listener.OnGetOaidListener;

public final class UMConfigure {
    private UMConfigure() { }

    public static void getOaid(Context context, OnGetOaidListener listener) {
        if (listener != null) listener.onGetOaid(null);
    }
}
