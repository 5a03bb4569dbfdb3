/*
 * startPay builds a PayBean2 order, posts it to the Alipay or WeChat order endpoint through
 * postForResult, and checks the inner code of the returned data before handing it to the matching
 * payment step. Alipay runs on a worker thread and reports back on the main thread; here WeChat
 * only reports a failure to hand the order over. getList and the companion's WeChat switch are
 * plain reads through the same helper, and the switch is kept in a process-wide LiveData.
 */
package com.selvanor.location.model

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.PayBean2
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.ui.payByWx
import com.selvanor.location.activity.OpenMemberActivity
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * The member page's plans and payments: an order is made on the server, then paid with Alipay or
 * WeChat (a WeChat result comes back through WXPayEntryActivity.wechatPayResult); a paid Alipay
 * order asks for the session again (UserInfo2.visitorLogin) to learn the new VIP state.
 */
class OpenMemberViewModel : ViewModel() {

    /**
     * code is the number the switch endpoint answers with, and getWePaySwitch maps it back to a
     * constant.
     */
    enum class WeChatType(val code: Int) {
        /** WeChat pay is off */
        not(0),
        wechat(1),
        /** WeChat pay through Lakala's cashier page */
        lakala(2)
    }

    /** Order number: plan name_id_user_channel_payType_last 6 digits of the epoch seconds_4 */
    fun getPayBean(activity: Activity, vip: OpenMemberActivity.VipList, payType: OpenMemberActivity.PayType) = PayBean2(
        "${vip.name}_${vip.id}_${UserInfo2.getUserInfo()?.user_id}_${BaseConstant.channel.removePrefix("_")}_${payType.type}_${
            (System.currentTimeMillis() / 1000).toString().takeLast(6)
        }_4",
        vip.now_price,
        vip.describe,
        activity.packageName,
        "未来查岗定位神器安卓",
        1,
    )

    fun startPay(
        activity: Activity,
        vip: OpenMemberActivity.VipList,
        payType: OpenMemberActivity.PayType,
        success: () -> Unit,
        fail: (String) -> Unit
    ) {
        // The when is exhaustive over PayType, so a new pay type must add its endpoint here.
        val url = when (payType) {
            OpenMemberActivity.PayType.ali -> "https://api.example/usercenter/payment/aliPaymentAndroid"
            OpenMemberActivity.PayType.wx -> "https://api.example/usercenter/payment/weixinPaymentAndroid"
        }
        // read keeps only the answer's data object. postForResult checks the outer code 200, and
        // the step below checks the inner code.
        postForResult(url, getPayBean(activity, vip, payType).toMap(), "下单", { it.getJSONObject("data") }, { data ->
            when {
                // data carries its own code, where 0 means the order was made. Any other code, or
                // a missing one read as -1, fails with data's message, or with 签名失败 when that
                // message is empty.
                data.optInt("code", -1) != 0 -> fail(data.optString("message").ifEmpty { "签名失败" })
                payType == OpenMemberActivity.PayType.ali -> payByAli(activity, data.getString("orderInfo"), success, fail)
                else -> payByWx(activity, data, fail)
            }
        }, fail)
    }

    private fun payByAli(activity: Activity, orderInfo: String, success: () -> Unit, fail: (String) -> Unit) {
        thread {
            // payV2 blocks until the payment flow ends, so it stays off the main thread. A missing
            // status falls through to the else branch.
            val status = PayTask(activity).payV2(orderInfo, true)["resultStatus"]
            activity.runOnUiThread {
                when (status) {
                    "9000" -> {
                        // The session refresh starts before success, so it is already under way
                        // when the caller reacts.
                        UserInfo2.visitorLogin()
                        success()
                    }
                    "6001" -> fail("支付已取消")
                    "8000", "6004" -> fail("支付结果确认中")
                    else -> fail("支付失败")
                }
            }
        }
    }

    /** The plans, the first one the server lists last (the permanent plan first). */
    fun getList(success: (List<OpenMemberActivity.VipList>) -> Unit, fail: (String) -> Unit) {
        // A new Gson is made on each call, and the plans are parsed one element at a time.
        val gson = Gson()
        postForResult(
            "https://api.example/weilaixing/charge/memberList",
            mapOf("project" to "weilaichagang"),
            "获取会员列表",
            { json ->
                val array = json.getJSONArray("data")
                (0 until array.length()).map { gson.fromJson(array.getString(it), OpenMemberActivity.VipList::class.java) }
                    .asReversed()
            },
            success,
            fail
        )
    }

    companion object {
        /**
         * Shared by every screen in the process. Its value stays null until getWePaySwitch first
         * succeeds.
         */
        val weChatPayType = MutableLiveData<WeChatType>()

        /** Asks the server which way WeChat pay goes now. */
        fun getWePaySwitch() {
            postForResult(
                "https://api.example/weilaixing/charge/wePaySwitch",
                mapOf("project" to "weilaichagang"),
                "获取微信支付开关",
                { json -> json.getInt("data").let { code -> WeChatType.values().find { it.code == code } ?: WeChatType.not } },
                { weChatPayType.value = it },
                {}
            )
        }
    }
}
