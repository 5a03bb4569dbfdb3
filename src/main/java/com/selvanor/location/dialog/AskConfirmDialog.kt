/*
 * Bottom-anchored, full-width confirmation dialog with a title, a message and two buttons. Each
 * button runs its optional listener and then dismisses the dialog. The content view is set during
 * construction, so the chained setters can be called before show().
 */
package com.selvanor.location.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.selvanor.location.R

class AskConfirmDialog(context: Context) : Dialog(context) {

    init {
        run {
            window?.run {
                decorView.setBackgroundColor(Color.TRANSPARENT)
                decorView.setPadding(0, 0, 0, 0)
                setGravity(Gravity.BOTTOM)
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            setContentView(R.layout.dialog_ask_confirm)
        }
        // The listener runs before dismiss, so it still sees the dialog as showing.
        findViewById<View>(R.id.cancel_action).setOnClickListener {
            negativeListener?.invoke()
            this.dismiss()
        }
        findViewById<View>(R.id.confirm).setOnClickListener {
            positiveListener?.invoke()
            this.dismiss()
        }
    }

    /**
     * Because its parameter is a String, a String argument selects this overload over
     * Dialog.setTitle(CharSequence). That fills the layout's own title view, not the window title.
     */
    fun setTitle(title: String) = apply {
        findViewById<TextView>(R.id.titleContent).text = title
    }

    fun setMsg(msg: String) = apply {
        findViewById<TextView>(R.id.contentText).text = msg
    }

    fun setConfirmText(text: String) = apply {
        findViewById<TextView>(R.id.confirm).text = text
    }

    /**
     * Read when a button is clicked, so it may be assigned after construction. When it is null,
     * the button only dismisses.
     */
    var positiveListener: (() -> Unit)? = null
    var negativeListener: (() -> Unit)? = null
}
