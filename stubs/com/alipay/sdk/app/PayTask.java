// Stand-in for the Alipay SDK's PayTask (a billing service that can't be had here): payV2 answers
// unpaid, resultStatus "6001" (cancelled), unless a test's own call set PayTask.nextResultStatus,
// which then answers the next payment only.
package com.alipay.sdk.app;

import android.app.Activity;
import java.util.HashMap;
import java.util.Map;

public class PayTask {
    /** Test hook: the resultStatus of the next payV2 call (then reset); null answers "6001". */
    public static volatile String nextResultStatus;

    public PayTask(Activity activity) { }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        String status;
        synchronized (PayTask.class) {
            status = nextResultStatus == null ? "6001" : nextResultStatus;
            nextResultStatus = null;
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("result", "");
        result.put("memo", "6001".equals(status) ? "payment cancelled" : "");
        return result;
    }
}
