/*
 * Full-width pay prompt whose icon, button text, title and description come from a PayTipType.
 * Views are filled during construction, and click handlers are attached in onCreate, which runs
 * before the first show. The close icon only dismisses. The next button dismisses and then runs
 * nextBtnAction. Dismiss listeners are stored in dismissListener and reached through one
 * forwarding listener that init installs on the base class.
 */
package com.selvanor.location.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.selvanor.location.R
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.utils.eLog

class PayTipDialog(context: Context, val payType: PayTipType) : Dialog(context) {
    init {
        run {
            window?.run {
                decorView.setBackgroundColor(Color.TRANSPARENT)
                decorView.setPadding(0, 0, 0, 0)
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
               }
            setContentView(R.layout.dialog_pay_tip)
        }
        try {
            // A failed image load is only logged, so the dialog is still built without the icon.
            Glide.with(context).load(payType.resIcon).into(findViewById<ImageView>(R.id.payTip))
        } catch (e: Exception) {
            eLog(e.stackTraceToString())
        }
        findViewById<TextView>(R.id.payTipNext).text = payType.nextBtnText
        findViewById<TextView>(R.id.dialogTitle).text = payType.title
        findViewById<TextView>(R.id.dialogDes).text = payType.des
        // Calls to the overridden setOnDismissListener replace only the stored listener, never
        // this forwarder.
        super.setOnDismissListener { dismissListener?.onDismiss(it) }
    }

    override fun show() {
        super.show()
    }

    private var dismissListener: DialogInterface.OnDismissListener? = null

    override fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) {
        dismissListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The handlers are set here, so nextBtnAction is read at click time and may be assigned
        // any time before the click.
        findViewById<ImageView>(R.id.closeDialog).setOnClickListener {
            dismiss()
        }
        findViewById<TextView>(R.id.payTipNext).setOnClickListener {
            dismiss()
            // Runs after dismiss, so the action starts with the dialog already closed.
            nextBtnAction?.invoke()
        }
    }

    var nextBtnAction: (() -> Unit)? = null



     /**
      * Shows the prompt only to non-VIP users while the alert switch is on. In that case the
      * action runs only if the next button is tapped. Otherwise the action runs at once, without
      * showing anything.
      */
     fun doNotVipShowDialog(action: () -> Unit) {
        if (!UserInfo2.isVip() && PagerEnum.getAlertSwitch().state) {
            nextBtnAction = action
            show()
        } else
            action.invoke()
    }

    /**
     * Each constant supplies a drawable resource for the icon, the next-button text, the title and
     * the description. The place constant has an empty description, so its description view stays
     * blank.
     */
    enum class PayTipType(
        val resIcon: Int,
        val nextBtnText: String,
        val title: String,
        val des: String
    ) {
        leave(
            R.mipmap.ic_pay_leave_friend,
            "继续定位",
            "您即将定位到好友位置",
            "确定要离开吗？"
        ),
        place(
            R.mipmap.ic_pay_place,
            "立即查看",
            "原来ta都去过这些地方", ""
        ),
        suoding(
            R.mipmap.ic_pay_suoding,
            "去解锁",
            "您关心的人已经锁定",
            "赶紧解锁查看实时位置"
        ),
        location(
            R.mipmap.ic_pay_location,
            "去解锁",
            "已帮您定位到ta的位置",
            "即刻获取权限解锁"
        )
    }
}
