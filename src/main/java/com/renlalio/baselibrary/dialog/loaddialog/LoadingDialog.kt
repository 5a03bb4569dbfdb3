/*
 * Wraps a Dialog that shows dialog_loading with one line of text. The dialog is built in the
 * constructor and reused by every show and dismiss.
 */
package com.renlalio.baselibrary.dialog.loaddialog

import android.app.Dialog
import android.content.Context
import android.widget.TextView
import com.renlalio.baselibrary.R

/**
 * 加载对话框；设置方法都返回自身，便于链式调用
 */
class LoadingDialog(context: Context) {

    private val dialog = Dialog(context).apply { setContentView(R.layout.dialog_loading) }

    fun setTitleText(title: String): LoadingDialog {
        // Works at any time, because the content view was set when the dialog was built.
        dialog.findViewById<TextView>(R.id.loadingText).text = title
        return this
    }

    /**
     * false stops back presses and outside taps from closing it, so only dismiss() does.
     */
    fun setCancelable(cancelable: Boolean): LoadingDialog {
        dialog.setCancelable(cancelable)
        return this
    }

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()
}
