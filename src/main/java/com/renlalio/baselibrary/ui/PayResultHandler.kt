/*
 * Used as the callback for the order reply body. On code 0 it branches by PayType, either to
 * payByAli or to the top-level payByWx, which takes any Activity. Alipay outcomes are reported on
 * OpenMemberActivity: a paid order sets isAsk and shows successDialog, and every other outcome
 * shows a toast.
 */
package com.renlalio.baselibrary.ui

import android.app.Activity
import com.alipay.sdk.app.PayTask
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * Reads the order the payment endpoint made ("data": code 0 and the pay parameters) and pays it:
 * Alipay with the order string (off the main thread; resultStatus "9000" is paid, and the session
 * is asked for again to learn the new VIP state), WeChat with a PayReq (its result comes back
 * through WXPayEntryActivity).
 */
class PayResultHandler(
    private val activity: OpenMemberActivity,
    private val type: OpenMemberActivity.PayType
) : (String) -> Unit {

    override fun invoke(body: String) {
        iLog(activity, body, "支付下单")
        val data = try {
            JSONObject(body).optJSONObject("data")
        } catch (e: Exception) {
            null
        }
        // Example: {"data":{"code":1,"message":""}} toasts 签名失败, because an empty message falls
        // back. A body that is not JSON or has no "data" also gives data null and the same
        // fallback. A missing code reads as -1.
        if (data == null || data.optInt("code", -1) != 0) {
            activity.toast(data?.optString("message").takeUnless { it.isNullOrEmpty() } ?: "签名失败")
            return
        }
        when (type) {
            // orderInfo must be present; otherwise getString throws JSONException.
            OpenMemberActivity.PayType.ali -> payByAli(data.getString("orderInfo"))
            OpenMemberActivity.PayType.wx -> payByWx(activity, data) { activity.toast(it) }
        }
    }

    private fun payByAli(orderInfo: String) {
        // payV2 waits for Alipay's result, so it runs on a new thread. The result goes back to the
        // UI thread before any views are touched.
        thread {
            val status = PayTask(activity).payV2(orderInfo, true)["resultStatus"]
            activity.runOnUiThread {
                // 8000 and 6004 are reported as still being confirmed, not as failed. Any other
                // status, including a missing one, shows 支付失败.
                when (status) {
                    "9000" -> {
                        UserInfo2.visitorLogin()
                        activity.isAsk = true
                        activity.successDialog.show()
                    }
                    "6001" -> activity.toast("支付已取消")
                    "8000", "6004" -> activity.toast("支付结果确认中")
                    else -> activity.toast("支付失败")
                }
            }
        }
    }
}

/**
 * Hands a WeChat order (the PayReq fields of the payment endpoint's answer) to WeChat; its result
 * comes back through WXPayEntryActivity. No WeChat: fail("未安装微信").
 */
fun payByWx(activity: Activity, data: JSONObject, fail: (String) -> Unit) {
    // Every PayReq field must be in data; getString throws JSONException on a missing one. The app
    // id comes from the reply, not from a constant.
    val appId = data.getString("appid")
    val api = WXAPIFactory.createWXAPI(activity, appId, false)
    if (!api.isWXAppInstalled) {
        fail("未安装微信")
        return
    }
    // Registered with the reply's app id just before the request is sent.
    api.registerApp(appId)
    api.sendReq(PayReq().apply {
        this.appId = appId
        partnerId = data.getString("partnerid")
        prepayId = data.getString("prepayid")
        packageValue = data.getString("package")
        nonceStr = data.getString("noncestr")
        timeStamp = data.getString("timestamp")
        sign = data.getString("sign")
    })
}
