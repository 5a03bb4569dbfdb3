/*
 * Runs one-click login for an activity. getLoginToken asks the number-auth helper for a token, and
 * its listener turns the result into either a server login or the SMS login screen. The helper,
 * the LoginViewModel and the loading dialog are created only when first needed.
 */
package com.renlalio.baselibrary.utils

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.model.LoginViewModel
import com.selvanor.location.activity.PhoneLoginActivity
import com.umeng.commonsdk.UMConfigure
import org.json.JSONObject

/**
 * 一键登录: the number-auth service gives a token for this SIM's number, which the server turns
 * into a login (LoginViewModel.oneClickLogin stores the user in UserInfo2). Without a token (no
 * SIM number) the SMS login screen opens instead.
 */
class OneClickLogin(private val activity: ComponentActivity) {

    companion object {
        private const val TOKEN_TIMEOUT = 5000
        private const val CODE_TOKEN_SUCCESS = "600000"
    }

    /**
     * Scoped to the activity, so it is the same LoginViewModel as the activity's other users get.
     */
    private val loginViewModel by lazy { ViewModelProvider(activity)[LoginViewModel::class.java] }
    private val loadingDialog by lazy { LoadingDialog(activity).setTitleText("登录中...") }

    /**
     * The listener refers back to authHelper. getLoginToken has already created the lazy value
     * before any token result can arrive.
     */
    private val authHelper: PhoneNumberAuthHelper by lazy {
        PhoneNumberAuthHelper.getInstance(activity, object : TokenResultListener {
            override fun onTokenSuccess(json: String) {
                val result = JSONObject(json)
                // Other codes only tell of the auth page's state; the token comes with 600000.
                if (result.optString("code") != CODE_TOKEN_SUCCESS) return
                authHelper.quitLoginPage()
                login(result.getString("token"))
            }

            override fun onTokenFailed(json: String) {
                iLog(this, json, "一键登录")
                authHelper.quitLoginPage()
                // When already on the SMS screen, only a toast is shown, so that screen is not
                // opened on top of itself.
                if (activity is PhoneLoginActivity) {
                    activity.toast("一键登录失败，请使用验证码登录")
                } else {
                    activity.startActivity(Intent(activity, PhoneLoginActivity::class.java))
                }
            }
        })
    }

    fun getLoginToken() {
        // Waits at most TOKEN_TIMEOUT, 5000 ms, for the token.
        authHelper.getLoginToken(activity, TOKEN_TIMEOUT)
    }

    private fun login(token: String) {
        loadingDialog.show()
        // The OAID arrives through a callback, and the server call waits for it. Both outcomes
        // close the loading dialog.
        UMConfigure.getOaid(activity) { oaid ->
            loginViewModel.oneClickLogin(token, oaid, {
                loadingDialog.dismiss()
                activity.toast("登录成功")
            }, {
                loadingDialog.dismiss()
                activity.toast("登录失败，$it")
            })
        }
    }
}
