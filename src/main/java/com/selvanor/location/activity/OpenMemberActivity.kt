/*
 * Runs the membership purchase screen. It loads VIP plans through OpenMemberViewModel into
 * vipList, whose observer inflates one row per plan and selects the first through vipIndex; that
 * observer then sets currentVip and highlights the row. Tapping the wechat or alipay view both
 * chooses the pay type and starts payment at once. Payment goes to LakalaPay when the view model
 * reports that wechat type, and to the view model's own startPay otherwise. A paid order sets
 * isAsk and shows a success dialog, and isAsk also decides whether finish closes the screen or
 * first shows a leave prompt.
 */
package com.selvanor.location.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.selvanor.location.R
import com.selvanor.location.dialog.PayTipDialog
import com.selvanor.location.model.OpenMemberViewModel
import com.selvanor.location.wxapi.WXPayEntryActivity
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.clickStatistics
import androidx.core.view.forEach
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast

class OpenMemberActivity : AppCompatActivity(R.layout.activity_open_member_new) {

    /**
     * The defaults describe one plan, and that same default list fills vipList before the loaded
     * list arrives, so the screen has a row to show at start.
     */
    class VipList(
        var now_price: Float = 78f,
        var original_price: Float = 98f,
        var id: Int = 4,
        var name: String = "VIP",
        var describe: String = "终身",
        var expire: Int = 36500
    )

    enum class PayType(val type: String) {
        ali("ALI"),
        wx("WX")
    }

    /**
     * Holds the plans; every new value rebuilds all rows in the observer set up in onCreate.
     */
    private val vipList = MutableLiveData(listOf(VipList()))
    private var currentVip: VipList? = null
    private var payType = PayType.ali
    private val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(this).apply {

            setTitleText("请稍后...")
        }
    }

    private val viewModel: OpenMemberViewModel by lazy {
        ViewModelProvider(this).get(OpenMemberViewModel::class.java)
    }
    /**
     * Its ok button calls the activity's super.finish, so closing after a payment skips the leave
     * prompt in finish.
     */
    private val successDialog: Dialog by lazy {
        Dialog(this).apply {

            this.window?.decorView?.setPadding(0, 0, 0, 0)
            this.window?.decorView?.setBackgroundColor(0)
            // -1 and -2 are the match-parent width and wrap-content height constants.
            this.window?.setLayout(-1, -2)
            this.setContentView(R.layout.dialog_pay_success)
            findViewById<View>(R.id.ok).setOnClickListener { super.finish() }
        }
    }

    /**
     * Stays false until the user has dismissed a leave prompt or a payment has succeeded; while
     * false, finish shows a prompt instead of closing.
     */
    private var isAsk = false
    private val payTipDialog: PayTipDialog by lazy {
        PayTipDialog(this, PayTipDialog.PayTipType.leave).apply {
            this.setOnDismissListener {
                isAsk = true
            }
        }
    }

    private var lakalaPay: LakalaPay<UserInfo2>? = null

    /**
     * Index into vipList.value of the chosen plan; set on a row tap and reset to 0 after each list
     * load.
     */
    private val vipIndex = MutableLiveData<Int>()

    /**
     * Clears both pay views, then marks only the one for the given type as selected; a view
     * missing from the layout is passed over by the null-safe calls.
     */
    private fun setPayType(payType: PayType) {
        this.payType = payType
        val views = arrayOf<View?>(
            findViewById(R.id.wechat),
            findViewById(R.id.alipay),
        )
        for (i in views.indices) {
            views[i]?.isSelected = false

        }
        val view = when (payType) {
            PayType.ali -> findViewById<LinearLayout>(R.id.alipay)
            PayType.wx -> findViewById<LinearLayout>(R.id.wechat)
        }
        view?.isSelected = true
    }

    private var currentInfo: UserInfo2? = null

    /**
     * Builds the LakalaPay lazily and caches it; while no user info is stored it returns null, so
     * startPay's wechat branch through it does nothing.
     */
    private fun getLakalaPay(): LakalaPay<UserInfo2>? {
        if (lakalaPay != null) return lakalaPay
        val userInfo = UserInfo2.getUserInfo()
        lakalaPay = if (userInfo == null) {
            null
        } else
            LakalaPay<UserInfo2>(this, userInfo).apply {
                setPaySuccessCall {
                    isAsk = true
                    successDialog.show()
                }
            }
        return lakalaPay
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        "30000_recharge_page".clickStatistics()
        // The layout passed to the constructor is set inside super.onCreate, so every findViewById
        // call must come after this line.
        super.onCreate(savedInstanceState)
        OpenMemberViewModel.getWePaySwitch()
        if (BaseConstant.channel == "_huawei") {
            this.findViewById<TextView>(R.id.tryUse).textSize = 15f
        }
        currentInfo = UserInfo2.getUserInfo()

        // A null user opens the phone login screen; any other value becomes currentInfo, which
        // startPay checks.
        UserInfo2.observe(this, Observer<UserInfo2?> {
            if (it == null) {
                startActivity(Intent(this, PhoneLoginActivity::class.java))
            } else {
                currentInfo = it
            }
        })

        // Applies the same selection as setPayType without changing payType, so alipay starts
        // highlighted under the ali default.
        val view = when (payType) {
            PayType.ali -> findViewById<LinearLayout>(R.id.alipay)
            PayType.wx -> findViewById<LinearLayout>(R.id.wechat)
        }
        view?.isSelected = true
        initListener()

        vipList.observe(this, Observer {
            findViewById<LinearLayout>(R.id.vipListView).removeAllViews()
            it.forEachIndexed { index, vipList ->
                val view = LayoutInflater.from(this)
                    .inflate(
                        R.layout.item_vip_list,
                        findViewById(R.id.vipListView),
                        false
                    )
                view.findViewById<TextView>(R.id.des).text = vipList.describe
                view.findViewById<TextView>(R.id.now).text = vipList.now_price.toString()
                view.findViewById<TextView>(R.id.old).apply {
                    this.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
                    this.text = "原价￥${vipList.original_price}"
                }
                // Plans longer than 2000 days show the vipTuijian view: the default 36500 shows
                // it, while 365 hides it with INVISIBLE, which keeps its space.
                if (vipList.expire > 2000)
                    view.findViewById<View>(R.id.vipTuijian).visibility = View.VISIBLE
                else view.findViewById<View>(R.id.vipTuijian).visibility = View.INVISIBLE
                view.setOnClickListener {
                    vipIndex.value = index
                }
                findViewById<LinearLayout>(R.id.vipListView).addView(view)
            }
            // Setting index 0 fires the vipIndex observer, so currentVip is filled whenever the
            // loaded list is non-empty.
            if (it.isNotEmpty()) {
                vipIndex.value = 0
            }
        })

        vipIndex.observe(this, Observer {
            currentVip = vipList.value?.get(it)
            findViewById<LinearLayout>(R.id.vipListView).forEach {
                it.isSelected = false
            }
            // Guards getChildAt: with 4 rows, index 3 is highlighted and index 5 highlights
            // nothing; a null index is compared as 0.
            if (findViewById<LinearLayout>(R.id.vipListView).childCount > (it ?: 0))
                findViewById<LinearLayout>(R.id.vipListView).getChildAt(it).isSelected = true

            // The statistics keys follow list positions 0 to 3; any higher index logs nothing.
            when (it) {
                0 -> "30004_click_permanent".clickStatistics()
                1 -> "30001_click_12months".clickStatistics()
                2 -> "30002_click_6months".clickStatistics()
                3 -> "30003_click_1months".clickStatistics()
            }
        })


        getList()
        if (PagerEnum.tryUseSwitch.state) {
            findViewById<RelativeLayout>(R.id.tipDowning).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tryUse).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.tipDowning).visibility = View.GONE
            findViewById<TextView>(R.id.tryUse).visibility = View.GONE
        }
        // When the view model reports no wechat pay, the wechat option is hidden and the choice
        // falls back to alipay.
        OpenMemberViewModel.weChatPayType.observe(this, Observer {
            if (it == OpenMemberViewModel.WeChatType.not) {
                findViewById<LinearLayout>(R.id.wechat).visibility = View.GONE
                setPayType(PayType.ali)
            } else {
                findViewById<LinearLayout>(R.id.wechat).visibility = View.VISIBLE
            }
        })


    }

    private fun initListener() {
        findViewById<View>(R.id.tryUse).setOnClickListener {
            // The callback's message is always shown, but the screen closes only when the flag is
            // true, bypassing the prompt in finish.
            PagerEnum.tryTrial { b, s ->
                toast(this, s)
                if (b)
                    super.finish()
            }
        }
        findViewById<View>(R.id.closeTip).setOnClickListener {
            findViewById<RelativeLayout>(R.id.tipDowning).visibility = View.GONE
        }
        findViewById<View>(R.id.wechat).setOnClickListener {
            setPayType(PayType.wx)
            startPay()
            "30005_wechatpay_click".clickStatistics()
        }
        findViewById<View>(R.id.alipay).setOnClickListener {
            setPayType(PayType.ali)
            startPay()
            "30006_alipay_click".clickStatistics()
        }
        // The shared result is set back to false after handling, so a later observer does not show
        // the success dialog again.
        WXPayEntryActivity.wechatPayResult.observe(this, Observer {
            if (it == true) {
                isAsk = true
                successDialog.show()
                WXPayEntryActivity.wechatPayResult.value = false
            }
        })
    }

    private fun startPay() {
        // Without a user, login opens again.
        if (currentInfo == null) return startActivity(Intent(this, PhoneLoginActivity::class.java))
        // Only the wechat choice with the lakala type goes through LakalaPay; every other case,
        // alipay included, goes to the view model's startPay.
        if (payType == PayType.wx && OpenMemberViewModel.weChatPayType.value == OpenMemberViewModel.WeChatType.lakala) {
            getLakalaPay()?.startWxPay(
                viewModel.getPayBean(
                    this,
                    currentVip!!,
                    payType
                )
            ) {
                // The check passed to startWxPay calls visitorLogin, then reports success when the
                // passed value's vip expiry differs from the stored user's and the stored user is
                // VIP.
                UserInfo2.visitorLogin()
                it.user_vipExpire != UserInfo2.getUserInfo()?.user_vipExpire && UserInfo2.isVip()
            }
        } else viewModel.startPay(this, currentVip!!, payType, {
            isAsk = true
            successDialog.show()
        }) {
            toast(this, it)
        }
    }

    /**
     * The first close shows payTipDialog or a bottom dialog, depending on alertSwitch; dismissing
     * either sets isAsk, so the next finish closes the screen.
     */
    override fun finish() {
        if (!isAsk) {
            "30010_callback".clickStatistics()
            if (PagerEnum.alertSwitch.state) payTipDialog.show()
            else {
                Dialog(this).apply {
                    this.window?.decorView?.setBackgroundColor(0)
                    this.window?.decorView?.setPadding(0, 0, 0, 0)
                    this.window?.setGravity(Gravity.BOTTOM)
                    this.window?.setLayout(-1, -2)
                    this.setContentView(R.layout.dialog_open_member_new)
                    findViewById<View>(R.id.cancel_action).setOnClickListener {
                        "30011_callback_exit".clickStatistics()
                        // super here is the activity's parent class, so this exits without passing
                        // back through this finish.
                        super.finish()
                    }
                    findViewById<View>(lib.comment.R.id.confirm).setOnClickListener {
                        "30012_callback_opening".clickStatistics()
                        dismiss()
                    }
                    this.setOnDismissListener {
                        this@OpenMemberActivity.isAsk = true
                    }
                    show()
                }
            }
        } else super.finish()
    }

    /**
     * The loading dialog is dismissed on both outcomes; on error, vipList keeps its earlier value.
     */
    private fun getList() {
        loadingDialog.show()
        viewModel.getList({
            vipList.value = it
            loadingDialog.dismiss()
        }, {
            iLog(this, it)
            loadingDialog.dismiss()
        })
    }
}
