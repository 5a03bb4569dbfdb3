/*
 * Shows a membership purchase screen: it loads the plan list from a server, lets the user pick a
 * plan and a payment path, then posts an order and hands the reply to payByAli or payByWx. vipList
 * and vipIndex are LiveData, and their observers redraw the plan rows, while the payType setter
 * marks the chosen payment view. currentInfo caches the user from UserInfo2 and is read when an
 * order is built. isAsk gates finish(): until a payment succeeds or the leave prompt is dismissed,
 * leaving shows a prompt instead of closing.
 */
package com.renlalio.location.activity

import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.google.gson.Gson
import com.selvanor.location.wxapi.WXPayEntryActivity
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.PayBean2
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.selvanor.location.activity.PhoneLoginActivity
import com.renlalio.baselibrary.utils.clickStatistics
import androidx.core.view.forEach
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.dialog.PayTipDialog

import org.json.JSONObject

/**
 * The layout is passed to the AppCompatActivity constructor, so views can be found only after
 * super.onCreate has run.
 */
class OpenMemberActivity : AppCompatActivity(R.layout.activity_open_member_new) {
    /**
     * Null until onCreate reads UserInfo2, then replaced on each non-null update from the
     * UserInfo2 observer.
     */
    private var currentInfo: UserInfo2? = null

    /**
     * Starts with one default VipList so an order can be built before the server list arrives;
     * getList replaces it with the fetched plans.
     */
    private val vipList = MutableLiveData<List<VipList>>(listOf(VipList()))
    /**
     * Position of the chosen plan both in vipList and among the children of vipListView.
     */
    val vipIndex = MutableLiveData(0)

    /**
     * Lazy, so it is built on first use in getList; non-cancelable, so the user cannot close it
     * while the list loads.
     */
    private val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(this).apply {
            setCancelable(false)
            setTitleText("请稍后...")
        }
    }

    //支付成功
    val successDialog: Dialog by lazy {
        // Transparent, padding-free window, full width and centered, so the layout draws its own
        // background; it is shown when the wx result reports success.
        Dialog(this).apply {
            setContentView(R.layout.dialog_open_member_success)
            window?.decorView?.setBackgroundColor(0)
            window?.decorView?.setPadding(0, 0, 0, 0)
            window?.run {
                val wl = attributes
                wl.x = 0
                wl.y = 0
                wl.width = ViewGroup.LayoutParams.MATCH_PARENT
                wl.height = ViewGroup.LayoutParams.WRAP_CONTENT
                wl.gravity = Gravity.CENTER
                attributes = wl
            }
        }
    }
    private val payTipDialog: PayTipDialog by lazy { createPayTipDialog(this) }

    /**
     * The setter clears the selected state on both payment views and then selects the one for the
     * new value, so only one looks chosen. The setter does not run for the initial value, so
     * onCreate marks that one itself.
     */
    private var payType = PayType.ali
        set(value) {
            field = value
            listOf<LinearLayout?>(
                findViewById(R.id.wechat), findViewById(R.id.alipay)
            ).forEach {
                it?.isSelected = false
            }
            when (value) {
                PayType.ali -> findViewById<LinearLayout>(R.id.alipay)
                PayType.wx -> findViewById<LinearLayout>(R.id.wechat)
            }?.run {
                isSelected = true
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        clickStatistics("30000_recharge_page")
        super.onCreate(savedInstanceState)
        if (BaseConstant.channel == "_huawei") {
            findViewById<TextView>(R.id.tryUse).textSize = 15f
        }
        currentInfo = UserInfo2.getUserInfo()
        // On each UserInfo2 update, a null user opens PhoneLoginActivity without finishing this
        // screen, and any other value replaces currentInfo.
        UserInfo2.observe(this, Observer<UserInfo2> {
            if (it == null) {
                startActivity(Intent(this, PhoneLoginActivity::class.java))
            } else {
                currentInfo = it
            }
        })
        // 标记初始支付方式
        when (payType) {
            PayType.ali -> findViewById<LinearLayout>(R.id.alipay)
            PayType.wx -> findViewById<LinearLayout>(R.id.wechat)
        }?.run {
            isSelected = true
        }
        initListener()
        // Each new vipList value is handed to VipListObserver, which is built with this activity.
        vipList.observe(this, VipListObserver(this))
        vipIndex.observe(this, Observer<Int> { index ->
            //先清空
            findViewById<LinearLayout>(R.id.vipListView).forEach { it.isSelected = false }
            // `childCount > index ?: 0` parses as childCount > (index ?: 0). It skips an index
            // past the drawn rows, such as index 2 while only the single default plan is shown. In
            // that case no row is selected.
            findViewById<LinearLayout>(R.id.vipListView).run {
                if (childCount > index ?: 0) {
                    getChildAt(index!!).isSelected = true
                }
            }
            // Only indexes 0 to 3 send a statistic, named for the permanent, 12, 6 and 1 month
            // plans; other indexes log nothing.
            when (index) {
                0 -> clickStatistics("30004_click_permanent")
                1 -> clickStatistics("30001_click_12months")
                2 -> clickStatistics("30002_click_6months")
                3 -> clickStatistics("30003_click_1months")
            }
        })
        // Called after both observers are registered, so the fetched list reaches VipListObserver
        // when it arrives.
        getList()
        // tryUseSwitch decides whether the tip bar and the free trial button appear.
        if (PagerEnum.tryUseSwitch.state) {
            findViewById<RelativeLayout>(R.id.tipDowning).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tryUse).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.tipDowning).visibility = View.GONE
            findViewById<TextView>(R.id.tryUse).visibility = View.GONE
        }
    }

    private fun initListener() {
        //免费试用
        findViewById<TextView>(R.id.tryUse).setOnClickListener {
            tryUseMember(this) { success, msg ->
                toast(this, msg)
                if (success) {
                    // Calls the base finish directly, skipping the leave prompt in this class's
                    // finish override.
                    super.finish()
                }
            }
        }
        //关闭提示
        findViewById<ImageView>(R.id.closeTip).setOnClickListener {
            findViewById<RelativeLayout>(R.id.tipDowning).visibility = View.GONE
        }
        findViewById<LinearLayout>(R.id.wechat).setOnClickListener {
            payType = PayType.wx
            startPay(PayType.wx)
            clickStatistics("30005_wechatpay_click")
        }
        findViewById<LinearLayout>(R.id.alipay).setOnClickListener {
            payType = PayType.ali
            startPay(PayType.ali)
            clickStatistics("30006_alipay_click")
        }
        // LiveData hands its latest value to each new observer. Resetting the value to false stops
        // the same success from reopening the dialog when this observer is attached again, for
        // example after the activity is recreated.
        WXPayEntryActivity.wechatPayResult.observe(this, Observer {
            when (it) {
                true -> {
                    isAsk = true
                    successDialog.show()
                    WXPayEntryActivity.wechatPayResult.value = false
                }
                else -> {}
            }
        })
    }

    private fun startPay(payType: PayType) {
        // Falls back to plan 0 when no index is set. getOrNull returns null for an out-of-range
        // index, which leads to the error toast instead of a crash.
        val index = vipIndex.value ?: 0
        val payInfo = vipList.value?.getOrNull(index)
        if (payInfo != null) {
            val it = payInfo
            // Reads the user once, at tap time, for building the order; without one, login opens again.
            val currentInfo = currentInfo ?: return startActivity(Intent(this, PhoneLoginActivity::class.java))
            // The order id joins plan name, plan id, user id, channel without its leading
            // underscore, pay type code, the last four digits of the current Unix second and a
            // fixed 4, all with underscores. For example, plan VIP id 4, user 17, channel _huawei,
            // wx at second 1700001234 gives VIP_4_17_huawei_WX_1234_4.
            startPay(
                PayBean2(
                    "${it.name}_${it.id}_${currentInfo.user_id}_${BaseConstant.channel.removePrefix("_")}_${payType.type}_${(System.currentTimeMillis() / 1000).toString().takeLast(4)}_4",
                    now_price = it.now_price,
                    body = it.describe,
                    app_package_name = packageName,
                    order_name = "未来查岗定位神器安卓",
                    project = 1
                ),
                payType
            )
        } else {
            toast(this, "服务异常")
        }
    }

    /**
     * Set true after a successful payment or once the bottom prompt is dismissed; while it is
     * false, finish shows a prompt instead of closing.
     */
    var isAsk = false//是否询问过

    /**
     * Posts the order map to the endpoint chosen by type. When the reply's data.code is 0, it
     * passes the reply to the matching pay helper.
     */
    private fun startPay(bean: PayBean2, type: PayType) {
        val url = when (type) {
            PayType.ali -> "https://api.example/usercenter/payment/aliPaymentAndroid"
            PayType.wx -> "https://api.example/usercenter/payment/weixinPaymentAndroid"
        }
        iLog(this, "url:$url", "支付请求")
        iLog(this, "参数:$bean", "支付请求")
        LocationNetworkUtil.sendPostSecret(url, bean.toMap(), { result ->
            if (JSONObject(result).optJSONObject("data").optInt("code") != 0) {
                toast(this, JSONObject(result).optJSONObject("data")?.optString("message") ?: "签名失败")
            } else when (type) {
                PayType.ali -> {
                    iLog(this, bean.toString(), "支付宝请求")
                    // The ali helper gets only the data object. Its callback reports ok, which
                    // sets isAsk and swaps the pay view for the payOk view; otherwise it reports a
                    // message to toast.
                    payByAli(
                        this,
                        result = JSONObject(result).optJSONObject("data"),
                        message = { s, ok ->
                            if (ok) {
                                isAsk = true
                                findViewById<View>(R.id.payOk).visibility = View.VISIBLE
                                findViewById<View>(R.id.pay).visibility = View.GONE
                            } else {
                                toast(this, s)
                            }
                        }
                    )
                }
                PayType.wx -> {
                    iLog(this, bean.toString(), "微信请求")
                    // The wx helper gets the whole reply string. Success on this path arrives
                    // later through WXPayEntryActivity.wechatPayResult, which initListener
                    // observes.
                    payByWx(
                        this,
                        data = result,
                        message = { s -> toast(this, s) }
                    )
                }
            }
        }, {
            // A network failure is only logged, and the user sees no message.
            iLog(this, it, "支付失败")
        })
        // This runs after sendPostSecret is called. getPackageInfo throws NameNotFoundException
        // when the named package is not installed, which leads to the not-installed toast.
        when (type) {
            PayType.ali -> {
                try {
                    val packageManager: PackageManager = packageManager
                    val info: PackageInfo? =
                        packageManager.getPackageInfo("com.eg.android.AlipayGphone", 0)
                } catch (e: Exception) {
                    toast(this, "未安装支付宝")
                }
            }
            PayType.wx -> {
                try {
                    val packageManager: PackageManager = packageManager
                    val info: PackageInfo? =
                        packageManager.getPackageInfo("com.tencent.mm", 0)
                } catch (e: Exception) {
                    toast(this, "未安装微信")
                }
            }
        }

    }

    /**
     * Back presses and other finish calls land here. While isAsk is false, a statistic is sent and
     * either payTipDialog or a bottom dialog appears. The screen closes through super.finish only
     * when isAsk is already true or from the dialog's exit button.
     */
    override fun finish() {
        if (!isAsk) {
            clickStatistics("30010_callback")
            if (PagerEnum.alertSwitch.state) {
                payTipDialog.show()
            } else {
                // A new dialog is built on each call: full width at the bottom, with a
                // transparent, padding-free window.
                Dialog(this).apply {
                    window?.decorView?.setBackgroundColor(0)
                    window?.decorView?.setPadding(0, 0, 0, 0)
                    window?.setGravity(Gravity.BOTTOM)
                    window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    setContentView(R.layout.dialog_open_member_new)
                }.apply {
                    findViewById<View>(R.id.cancel_action).setOnClickListener {
                        clickStatistics("30011_callback_exit")
                        super.finish()
                    }
                    findViewById<View>(R.id.confirm).setOnClickListener {
                        clickStatistics("30012_callback_opening")
                        dismiss()
                    }
                    // Any dismissal, including the confirm button, sets isAsk, so the next finish
                    // closes the screen without asking again.
                    setOnDismissListener {
                        isAsk = true
                    }
                }
                    .show()
            }
        } else {
            super.finish()
        }
    }

    /**
     * Shows the loading dialog and posts the project key. On success, it parses data as a JSON
     * array of VipList objects.
     */
    private fun getList() {
        loadingDialog.show()
        val map = mapOf("project" to "weilaichagang")
        LocationNetworkUtil.sendPostSecret("https://api.example/weilaixing/charge/memberList", map, {
            try {
                iLog(this, it, "会员列表")
                // getJSONArray throws when data is missing or not an array. The catch then keeps
                // the current list, and the dialog still closes below.
                val data = JSONObject(it).getJSONArray("data")
                //创建一个新List
                val tempList: MutableList<VipList> = ArrayList()
                for (i in 0 until data.length()) {
                    //对每个Json字符串进行解析,并构造成Bean添加进List
                    tempList.add(
                        Gson().fromJson(
                            data.getString(i), VipList::class.java
                        )
                    )
                }
                // asReversed gives a reversed view of tempList, so the server's last plan becomes
                // index 0; a reply of [A, B, C] becomes C, B, A.
                vipList.value = tempList.asReversed()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Dismissed outside the try, and again in the error callback, so neither a parse
            // failure nor a network failure leaves the non-cancelable dialog on screen.
            loadingDialog.dismiss()
        }, {
            loadingDialog.dismiss()
        })
    }

    /**
     * Every parameter has a default, so Kotlin emits a no-arg constructor, and Gson keeps these
     * defaults for keys that a plan omits. The same defaults form the placeholder plan in vipList.
     */
    class VipList(
        var now_price: Float = 78f,
        var original_price: Float = 98f,
        var id: Int = 4,
        var name: String = "VIP",
        var describe: String = "终身",
        var expire: Int = 36500,
    )

    /**
     * type is the code placed in the order id; the constant itself selects the endpoint and the
     * pay helper.
     */
    enum class PayType(val type: String) {
        ali("ALI"), wx("WX")
    }
}
