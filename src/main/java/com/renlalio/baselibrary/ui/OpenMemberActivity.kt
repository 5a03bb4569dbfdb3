/*
 * Drives a membership purchase screen: it loads plan options from a server, keeps a selected plan
 * index and payment method in step with the row highlights and price labels, and sends a payment
 * request when a method is tapped. The plan list and selected index are LiveData, so every list or
 * selection change flows through their observers in onCreate. Payment needs a cached user, which
 * comes from UserInfo2. Once the user has seen the exit prompt or a successful WeChat payment,
 * isAsk is set and finish closes the screen directly.
 */
package com.renlalio.baselibrary.ui

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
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
import com.google.gson.Gson
import com.selvanor.location.wxapi.WXPayEntryActivity
import com.selvanor.location.activity.PhoneLoginActivity
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.bean.PayBean2
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.clickStatistics
import androidx.core.view.forEach
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast
import org.json.JSONObject

class OpenMemberActivity : AppCompatActivity(R.layout.activity_open_member_new) {

    /**
     * Starts with one default VipList so that index 0 resolves to a price before the server list
     * arrives. getList replaces it with the reversed server list.
     */
    private val vipList = MutableLiveData(listOf(VipList()))
    /**
     * This is the selected plan position. VipItemClickListener writes it, and the observer in
     * onCreate updates the highlight, sends statistics and sets the price labels.
     */
    internal val vipIndex = MutableLiveData(0)
    private var payType = PayType.ali
    private var currentInfo: UserInfo2? = null
    /**
     * Both method rows are cleared first, so at most one row ends up selected.
     */
    private fun setPayType(value: PayType) {
        payType = value
        val views = arrayOf(
            findViewById<LinearLayout>(R.id.wechat),
            findViewById<LinearLayout>(R.id.alipay),
        )
        for (v in views) {
            v?.isSelected = false
        }
        val currentView = when (value) {
            PayType.ali -> findViewById<LinearLayout>(R.id.alipay)
            PayType.wx -> findViewById<LinearLayout>(R.id.wechat)
        }
        currentView?.isSelected = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        currentInfo = UserInfo2.userInfo
        // A null user opens the login screen. Any other user is cached for building the order
        // number in startPay.
        UserInfo2.observe(this) {
            if (it == null) {
                startActivity(Intent(this, PhoneLoginActivity::class.java))
            } else {
                currentInfo = it
            }
        }

        // Highlights the default method (ali) at start without calling setPayType.
        when (payType) {
            PayType.ali -> findViewById<LinearLayout>(R.id.alipay)
            PayType.wx -> findViewById<LinearLayout>(R.id.wechat)
        }?.isSelected = true
        initListener()


        vipList.observe(this, VipListObserver(this))
        vipIndex.observe(this) {
            val layout = findViewById<LinearLayout>(R.id.vipListView)
            layout.forEach { it.isSelected = false }
            // Skips the highlight when the index has no row yet, for example index 0 before the
            // plan rows are built.
            if (layout.childCount > (it ?: 0)) {
                layout.getChildAt(it).isSelected = true
            }

            // Only indices 0 to 3 send a statistics event; any other index sends none.
            when (it) {
                0 -> clickStatistics("30004_click_permanent")
                1 -> clickStatistics("30001_click_12months")
                2 -> clickStatistics("30002_click_6months")
                3 -> clickStatistics("30003_click_1months")
            }

            // Both method rows show the same now_price, for example "￥78.0" for the default plan.
            val vip = vipList.value?.get(it)
            vip?.let {
                findViewById<TextView>(R.id.wechatPrice).text = "￥${vip.now_price}"
                findViewById<TextView>(R.id.alipayPrice).text = "￥${vip.now_price}"
            }
        }
        getList()
        // The tip banner is shown only for the "_vivo" channel while VIP is disabled.
        if (BaseConstant.channel == "_vivo" && !BaseConstant.isEnableVip) {
            findViewById<RelativeLayout>(R.id.tipDowning).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.tipDowning).visibility = View.GONE
        }
    }

    private fun initListener() {
        findViewById<ImageView>(R.id.closeTip).setOnClickListener {
            findViewById<RelativeLayout>(R.id.tipDowning).visibility = View.GONE
        }

        findViewById<LinearLayout>(R.id.wechat).setOnClickListener {
            setPayType(PayType.wx)
            startPay(PayType.wx)
            clickStatistics("30005_wechatpay_click")
        }

        findViewById<LinearLayout>(R.id.alipay).setOnClickListener {
            setPayType(PayType.ali)
            startPay(PayType.ali)
            clickStatistics("30006_alipay_click")
        }

        // On a true result, isAsk stops finish from showing the exit prompt. The value is reset to
        // false so the same result does not show the success dialog again.
        WXPayEntryActivity.wechatPayResult.observe(this) {
            if (it == true) {
                isAsk = true
                successDialog.show()
                WXPayEntryActivity.wechatPayResult.value = false
            }
        }
    }

    private fun startPay(type: PayType) {
        // A null index falls back to 0, and getOrNull yields null past the end, which leads to the
        // error toast.
        val index = vipIndex.value ?: 0
        val vip = vipList.value?.getOrNull(index)
        if (vip != null) {
            // Without a user, login opens again.
            val currentInfo = currentInfo ?: return startActivity(Intent(this, PhoneLoginActivity::class.java))
            // order number: name_id_user_channel_payType_last6DigitsOfSeconds_4
            val bean = PayBean2(
                "${vip.name}_${vip.id}_${currentInfo.user_id}_${BaseConstant.channel.removePrefix("_")}_${type.type}_${
                    (System.currentTimeMillis() / 1000).toString().takeLast(6)
                }_4",
                vip.now_price,
                vip.describe,
                packageName,
                "未来查岗定位神器安卓",
                1,
            )
            payByWxOrAli2(bean, type)
        } else {
            toast(this, "服务异常")
        }
    }

    /**
     * Posts the bean's map to the endpoint for the chosen method. PayResultHandler receives the
     * response, and a failure is only logged.
     */
    private fun payByWxOrAli2(bean: PayBean2, type: PayType) {
        val url = when (type) {
            PayType.ali -> "https://position.service.example/usercenter/payment/aliPaymentAndroid"
            PayType.wx -> "https://position.service.example/usercenter/payment/weixinPaymentAndroid"
        }
        iLog(this, "url:$url", "支付请求")
        iLog(this, "参数:$bean", "支付请求")
        LocationNetworkUtil.sendPostSecret(url, bean.toMap(), PayResultHandler(this, type)) {
            iLog(this, it, "支付失败")
        }

        // getPackageInfo throws when the app is not installed. The catch turns that into a toast,
        // and the returned info is not used.
        when (type) {
            PayType.ali -> try {
                packageManager.getPackageInfo("com.eg.android.AlipayGphone", 0)
            } catch (e: Exception) {
                toast(this, "未安装支付宝")
                null
            }

            PayType.wx -> try {
                packageManager.getPackageInfo("com.tencent.mm", 0)
            } catch (e: Exception) {
                toast(this, "未安装微信")
                null
            }
        }
    }

    /**
     * Built by SuccessDialogFactory on first use. isAsk becomes true after the exit prompt has
     * been dismissed or after a WeChat payment succeeds.
     */
    internal val successDialog by lazy(SuccessDialogFactory(this))
    internal var isAsk = false
    /**
     * The first finish while isAsk is false shows a bottom prompt instead of closing. Cancel calls
     * super.finish, and confirm dismisses the prompt. Any dismissal sets isAsk, so the next finish
     * closes the screen.
     */
    override fun finish() {
        if (!isAsk) {
            clickStatistics("30010_callback")
            val dialog = Dialog(this)
            // Gives a full-width sheet pinned to the bottom, with no window background or padding.
            dialog.window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
            dialog.window?.decorView?.setPadding(0, 0, 0, 0)
            dialog.window?.setGravity(Gravity.BOTTOM)
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.setContentView(R.layout.dialog_open_member_new)
            dialog.findViewById<View>(R.id.cancel_action).setOnClickListener {
                clickStatistics("30011_callback_exit")
                super.finish()
            }
            dialog.findViewById<View>(R.id.confirm).setOnClickListener {
                clickStatistics("30012_callback_opening")
                dialog.dismiss()
            }
            dialog.setOnDismissListener {
                isAsk = true
            }
            dialog.show()
        } else {
            super.finish()
        }
    }

    private val loadingDialog by lazy {
        LoadingDialog(this).apply {
            setCancelable(false)
            setTitleText("请稍后...")
        }
    }

    /**
     * The loading dialog cannot be cancelled, so both the success and failure callbacks must
     * dismiss it.
     */
    private fun getList() {
        loadingDialog.show()
        LocationNetworkUtil.sendPostSecret(
            "https://position.service.example/weilaixing/charge/memberList",
            mapOf("project" to "weilaichagang"),
            {
                try {
                    iLog(this, it, "会员列表")
                    val gson = Gson()
                    // Each element of "data" is parsed as one VipList. A parse error is printed
                    // and the previous list stays in place.
                    val array = JSONObject(it).getJSONArray("data")
                    val list = mutableListOf<VipList>()
                    for (i in 0 until array.length()) {
                        val item = array.getString(i)
                        list.add(gson.fromJson(item, VipList::class.java))
                    }
                    // asReversed flips the order, so server items [a, b, c] become [c, b, a] and
                    // index 0 is the server's last item.
                    vipList.value = list.asReversed()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                loadingDialog.dismiss()
            }, {

                loadingDialog.dismiss()
            }
        )
    }

    /**
     * Every parameter has a default, so Kotlin generates a no-arg constructor. Gson uses it, and
     * fields missing from the JSON keep these defaults.
     */
    class VipList(
        var now_price: Float = 78f,
        var original_price: Float = 98f,
        var id: Int = 4,
        var name: String = "VIP",
        var describe: String = "终身",
        var expire: Int = 36500
    )

    /**
     * The type string is placed in the order number built by startPay.
     */
    enum class PayType(val type: String) {
        ali("ALI"), wx("WX")
    }
}
