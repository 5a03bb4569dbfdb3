/*
 * A bottom-anchored, full-width confirmation dialog with a title, message and confirm/cancel
 * buttons. Callers chain the setters to fill the text and assign the two optional callbacks. Each
 * button runs its callback, then closes the dialog.
 */
package com.renlalio.location.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renlalio.location.R

/**
 * 询问是否确认操作的弹窗
 */
class AskConfirmDialog(context: Context) : Dialog(context) {


    /**
     * Run by the confirm button before dismiss; when null the button only closes the dialog.
     */
    var positiveListener: (() -> Unit)? = null
    /**
     * Run by the cancel button before dismiss; when null the button only closes the dialog.
     */
    var negativeListener: (() -> Unit)? = null

    /**
     * The window is made transparent, padding-free and sized to full width before the layout is
     * set, so the layout's own background defines the visible sheet.
     */
    init {
        window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.setGravity(Gravity.BOTTOM)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setContentView(R.layout.dialog_ask_confirm)

        findViewById<View>(R.id.cancel_action).setOnClickListener {
            negativeListener?.invoke()
            dismiss()
        }
        findViewById<View>(R.id.confirm).setOnClickListener {
            positiveListener?.invoke()
            dismiss()
        }

    }

    /**
     * Each setter returns the dialog so calls can be chained before show().
     */
    fun setTitle(title: String): AskConfirmDialog {
        findViewById<TextView>(R.id.titleContent).text = title
        return this
    }

    fun setMsg(msg: String): AskConfirmDialog {
        findViewById<TextView>(R.id.contentText).text = msg
        return this
    }

    fun setConfirmText(text: String): AskConfirmDialog {
        findViewById<TextView>(R.id.confirm).text = text
        return this
    }
}
