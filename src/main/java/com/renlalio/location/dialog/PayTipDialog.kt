/*
 * A payment prompt dialog whose image, title, description and button text come from the chosen
 * PayTipType. The next button closes the dialog and then runs nextBtnAction, which the caller sets
 * or which doNotVipShowDialog supplies. A dismiss listener installed in the constructor forwards
 * every dismissal to the one listener a caller registers through the overridden
 * setOnDismissListener.
 */
package com.renlalio.location.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.location.R

class PayTipDialog(context: Context, val payType: PayTipType) : Dialog(context) {

    /**
     * 跳转支付页面的回调
     */
    var nextBtnAction: (() -> Unit)? = null

    init {
        window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setContentView(R.layout.dialog_pay_tip)
        // A failed image load is only logged, so the dialog still shows its texts.
        try {
            Glide.with(context).load(payType.resIcon).into(findViewById<ImageView>(R.id.payTip))

        } catch (e: Exception) {
            eLog(e.stackTraceToString())
        }
        findViewById<TextView>(R.id.payTipNext).text = payType.nextBtnText
        findViewById<TextView>(R.id.dialogTitle).text = payType.title
        findViewById<TextView>(R.id.dialogDes).text = payType.des

        // The lambda reads dismissListener when a dismissal happens, not here, so a listener set
        // after construction is still called.
        super.setOnDismissListener {
            dismissListener?.onDismiss(it)
        }
    }

    private var dismissListener: DialogInterface.OnDismissListener? = null

    /**
     * Stores the listener instead of replacing the internal one; a later call overwrites an
     * earlier listener.
     */
    override fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) {
        this.dismissListener = listener
    }

    /**
     * 非VIP显示此弹窗
     */
    fun doNotVipShowDialog(action: () -> Unit) {
        // Non-VIP with the switch on: the action is deferred to the next button and overwrites any
        // earlier nextBtnAction. Otherwise it runs at once without showing.
        if (!UserInfo2.isVip() && PagerEnum.alertSwitch.state) {
            nextBtnAction = action
            show()
        } else {
            action.invoke()
        }
    }

    override fun show() {
        super.show()
    }

    /**
     * The click handlers are attached when the dialog is first created, which happens on its first
     * show().
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<ImageView>(R.id.closeDialog).setOnClickListener {
            dismiss()
        }
        findViewById<TextView>(R.id.payTipNext).setOnClickListener {
            // The dialog is dismissed before the action runs, so the dismiss listener fires before
            // navigation.
            dismiss()
            nextBtnAction?.invoke()
        }
    }


    /**
     * leave 离开好友位置
     * place
     * suoding 锁定
     * location 看位置
     */
    enum class PayTipType(val resIcon: Int, val nextBtnText: String, val title: String, val des: String) {
        leave(R.mipmap.ic_pay_leave_friend, "继续定位", "您即将定位到好友位置", "确定要离开吗？"),
        place(R.mipmap.ic_pay_place, "立即查看", "原来ta都去过这些地方", ""),
        suoding(R.mipmap.ic_pay_suoding, "去解锁", "您关心的人已经锁定", "赶紧解锁查看实时位置"),
        location(R.mipmap.ic_pay_location, "去解锁", "已帮您定位到ta的位置", "即刻获取权限解锁")
    }
}
