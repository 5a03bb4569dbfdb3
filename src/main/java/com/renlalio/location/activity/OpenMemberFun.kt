/*
 * Helpers for the member page: a leave prompt that raises the page's isAsk flag, the trial
 * request, and two payment paths. Both payment paths check the order data before handing it to
 * Alipay or WeChat. They report problems through message and never throw.
 */
package com.renlalio.location.activity

import android.app.Activity
import com.alipay.sdk.app.PayTask
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.ui.payByWx as sendToWeChat
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.location.dialog.PayTipDialog
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * The leave prompt of the member page; once it is dismissed, the next finish closes the page.
 */
fun createPayTipDialog(activity: OpenMemberActivity): PayTipDialog =
    PayTipDialog(activity, PayTipDialog.PayTipType.leave).apply {
        setOnDismissListener {
            // Set in the dismiss listener rather than on show, so the flag is raised however the
            // prompt closes.
            activity.isAsk = true
        }
    }

/**
 * 免费试用: one trial a user; action gets whether it was granted and the text to show.
 */
fun tryUseMember(activity: Activity, action: (Boolean, String) -> Unit) {
    PagerEnum.tryTrial { success, msg ->
        iLog(activity, msg, "试用")
        // The same msg that was just logged is passed to the caller for display.
        action(success, msg)
    }
}

/**
 * Pays the order the payment endpoint made (result = its "data", with orderInfo) with Alipay, off
 * the main thread; message gets the outcome on the main thread, true only when paid ("9000"),
 * after which the session is asked for again (UserInfo2.visitorLogin) to learn the new VIP state.
 */
fun payByAli(activity: Activity, result: JSONObject?, message: (String, Boolean) -> Unit) {
    // A null result and a missing or empty orderInfo all become an empty string here, so one check
    // covers them.
    val orderInfo = result?.optString("orderInfo").orEmpty()
    if (orderInfo.isEmpty()) {
        message("订单信息错误", false)
        return
    }
    // payV2 blocks until the payment flow ends, so it runs on a plain background thread.
    thread {
        val status = PayTask(activity).payV2(orderInfo, true)["resultStatus"]
        // The callback may touch views, so the status is handed back to the main thread.
        activity.runOnUiThread {
            when (status) {
                "9000" -> {
                    // The session refresh starts before message runs, so it is already under way
                    // when the caller reacts to success.
                    UserInfo2.visitorLogin()
                    message("支付成功", true)
                }
                "6001" -> message("支付已取消", false)
                "8000", "6004" -> message("支付结果确认中", false)
                else -> message("支付失败", false)
            }
        }
    }
}

/**
 * Hands the order (data = the payment endpoint's whole answer, whose "data" holds the PayReq
 * fields) to WeChat; its result comes back through WXPayEntryActivity.
 */
fun payByWx(activity: Activity, data: String, message: (String) -> Unit) {
    // Malformed JSON and a missing "data" object both end here with the same message, and WeChat
    // is never called.
    val order = try {
        JSONObject(data).getJSONObject("data")
    } catch (e: Exception) {
        message("订单信息错误")
        return
    }
    // The imported payByWx is aliased to sendToWeChat so it does not clash with this function's
    // own name.
    sendToWeChat(activity, order, message)
}
