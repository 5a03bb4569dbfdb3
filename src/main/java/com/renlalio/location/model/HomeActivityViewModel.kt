/*
 * Holds a login prompt dialog anchored to the bottom of the screen, whose confirm button starts
 * one-click login. The dialog and the OneClickLogin helper are both built lazily, so neither is
 * created until showLoginDialog first runs.
 */
package com.renlalio.location.model

import android.app.Dialog
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import com.renlalio.baselibrary.utils.OneClickLogin
import com.renlalio.location.R

class HomeActivityViewModel(activity: ComponentActivity) : ViewModel() {
    private val oneClickLogin: OneClickLogin by lazy { OneClickLogin(activity)}
    private val tipLoginDialog: Dialog by lazy { Dialog(activity).apply {
        // A transparent decor background, zero padding and full width let the dialog layout sit
        // edge to edge along the bottom.
        window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.setGravity(Gravity.BOTTOM)
        window?.setLayout(MATCH_PARENT, WRAP_CONTENT)
        setContentView(R.layout.dialog_tip_login)
        findViewById<View>(R.id.cancel_action).setOnClickListener {
            dismiss()
        }
        findViewById<View>(R.id.confirm).setOnClickListener {
            oneClickLogin.getLoginToken()
            dismiss()
        }
    } }

    fun showLoginDialog() {
        tipLoginDialog.show()
    }
}
