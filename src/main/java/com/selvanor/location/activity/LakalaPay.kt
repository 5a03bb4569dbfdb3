/*
 * Opens an external payment page for an order and, once the activity returns to the foreground,
 * polls a caller-supplied check to see whether the VIP state has changed. startWxPay posts the
 * order, opens the returned counter_url with a view intent and sets isToWxPay. onStart was
 * registered as a lifecycle observer in init. It consumes that flag and launches a coroutine that
 * calls askVipOk with oldVipInfo every 500 ms, at most 10 times. On the first true it invokes
 * paySuccessCall and stops. Register the callback with setPaySuccessCall before the user comes
 * back to the activity.
 */
package com.selvanor.location.activity

import android.content.Intent
import android.net.Uri

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.lifecycleScope

import com.google.gson.JsonParser
import com.renlalio.baselibrary.bean.PayBean2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LakalaPay<T>(val activity: ComponentActivity, val oldVipInfo: T) : LifecycleObserver {

    /**
     * This is set only after the payment page is launched, so polling starts on the return from
     * that page and not on every start.
     */
    private var isToWxPay = false
    private var job: Job? = null
    private var paySuccessCall: (() -> Unit)? = null
    private var askVipOk: ((T) -> Boolean)? = null

    init {
        activity.lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        if (isToWxPay) {
            isToWxPay = false
            // Cancelling any earlier polling job keeps two loops from running at once.
            job?.cancel()
            // Poll the VIP state up to 10 times, every 500 ms, after returning from the payment page
            var count = 10
            // Ten checks 500 ms apart give a window of about 5 s. Because the job runs in
            // lifecycleScope, it also ends if the activity is destroyed.
            job = activity.lifecycleScope.launch {
                while (count > 0) {
                    if (askVipOk?.invoke(oldVipInfo) == true) {
                        paySuccessCall?.invoke()
                        // cancel() does not leave the loop at once. The delay that follows throws
                        // the cancellation, so paySuccessCall runs at most once per loop.
                        cancel()
                    }
                    count--
                    delay(500)
                }
            }
        }
    }

    fun setPaySuccessCall(action: () -> Unit) {
        paySuccessCall = action
    }

    fun startWxPay(bean: PayBean2, askVipOk: (T) -> Boolean) {
        this.askVipOk = askVipOk
        iLog(this, "拉卡拉支付")
        LocationNetworkUtil.sendPostSecret(
            "https://api.example/usercenter/payment/kaweixinPayment",
            bean.toMap(),
            {
                iLog(this, it, "支付后台返回")
                // The response must have the shape {"data":{"counter_url":...}}. A missing field
                // throws here, inside the success callback.
                val url = JsonParser.parseString(it).asJsonObject.getAsJsonObject("data").get("counter_url").asString
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse(url)
                    }
                )
                isToWxPay = true
            },
            {
                iLog(this, it, "支付失败")
                toast(activity, "支付失败")
            })
    }
}
