/*
 * Runs a phone login screen that offers one-click login and SMS verification-code login. onCreate
 * sets the status bar, closes the screen once the user info carries a mobile number, builds the
 * agreement text with two tappable links, and then wires the buttons. Requesting a code disables
 * its button, shows the shared loading dialog and asks the view model. Success starts a 60-second
 * countdown on a background thread, and failure re-enables the button at once. The login button
 * checks the agreement toggle, the phone number and the code, then calls bindMobile and finishes
 * on success.
 */
package com.selvanor.location.activity

import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.gyf.immersionbar.ImmersionBar
import com.renlalio.baselibrary.utils.OneClickLogin
import com.selvanor.location.R
import com.selvanor.location.getOaid
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.model.LoginViewModel
import com.renlalio.baselibrary.ui.WebViewActivity
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.toast
import kotlin.concurrent.thread
import kotlinx.coroutines.launch

class PhoneLoginActivity: AppCompatActivity(R.layout.activity_phone_number_login_base_new) {
    internal val loginViewModel by lazy { ViewModelProvider(this)[LoginViewModel::class.java] }
    /**
     * Read once when the activity object is built, so later user info changes are not seen here;
     * null is sent as an empty string in the code request.
     */
    private val userId = UserInfo2.getUserInfo()?.user_id
    private val oneClickLogin by lazy { OneClickLogin(this) }
    /**
     * Built lazily on first use; every show in this file is paired with a dismiss in both the
     * success and failure callbacks.
     */
    internal val loadingDialog by lazy { LoadingDialog(this).apply { setTitleText("请稍后...") } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
            .statusBarDarkFont(false)
            .statusBarColor(android.R.color.transparent)
            .init()

        // A user with a bound mobile closes this screen, so both one-click and SMS login end here as
        // well as through their own callbacks; the visitor (no mobile) stays to log in.
        UserInfo2.observe(this) { userInfo2 ->
            if (!userInfo2?.user_mobile.isNullOrEmpty()) {
                finish()
            }
        }

        // Filled at the agreement view as prefix, first link, a joining character, then second
        // link.
        val text = SpannableStringBuilder()
        val part1 = SpannableString("《用户协议》")
        // The span covers the whole bracketed title, and EXCLUSIVE_EXCLUSIVE keeps text appended
        // at either edge out of the link.
        part1.setSpan(object: ClickableSpan() {
            override fun onClick(widget: View) {
                WebViewActivity.gotoProtocolText(this@PhoneLoginActivity, WebViewActivity.ProtocolEnum.ua)
            }
        }, 0, part1.length, SPAN_EXCLUSIVE_EXCLUSIVE)

        val part2 = SpannableString("《隐私政策》")
        part2.setSpan(object: ClickableSpan() {
            override fun onClick(widget: View) {
                WebViewActivity.gotoProtocolText(this@PhoneLoginActivity, WebViewActivity.ProtocolEnum.pp)
            }
        }, 0, part2.length, SPAN_EXCLUSIVE_EXCLUSIVE)

        // Each append returns the same builder, so the chain yields one Spanned that keeps both
        // clickable spans.
        findViewById<TextView>(R.id.agreement).text = text.append(SpannableString("登录即同意")).append(part1).append("和").append(part2)
        // Without LinkMovementMethod the TextView does not route taps to ClickableSpan, and the
        // links stay inert.
        findViewById<TextView>(R.id.agreement).movementMethod = LinkMovementMethod.getInstance()

        initListener()
    }

    private fun initListener() {
        findViewById<ImageView>(R.id.goBack).setOnClickListener {
            finish()
        }

        // The selected state of this row acts as the agreement flag, and only the SMS login button
        // reads it.
        findViewById<LinearLayout>(R.id.protocol).isSelected = false
        UserInfo2.getUserInfo()
        findViewById<LinearLayout>(R.id.protocol).setOnClickListener {
            it.isSelected = !it.isSelected
        }
        findViewById<TextView>(R.id.oneLogin).setOnClickListener {
            oneClickLogin.getLoginToken()
            "10011_sms_quick_login_click".clickStatistics()
        }
        findViewById<TextView>(R.id.getVerifyCode).setOnClickListener {
            val phoneNumber = findViewById<EditText>(R.id.inputPhoneNumber).text.toString()
            // Only the character count is checked; for example, a 9-character entry shows the
            // toast, while any 11 characters pass.
            if (phoneNumber.length != 11) {
                toast("请输入11位的手机号")
                return@setOnClickListener
            }
            // Disabled before the request so repeated taps cannot send another one; it is
            // re-enabled only by the failure callback or when the countdown ends.
            findViewById<TextView>(R.id.getVerifyCode).isEnabled = false
            loadingDialog.show()
            "10005_get_sms_code_click".clickStatistics()
            loginViewModel.getVerifyCode(userId?.toString() ?: "", phoneNumber, successAction = {
                toast("验证码已成功发送到你的手机上")
                "10006_get_sms_code_success".clickStatistics()
                loadingDialog.dismiss()
                // Countdown before the code can be requested again
                thread {
                    // The label shows 60 down to 1 with one-second sleeps, about a minute in all,
                    // before the button is restored.
                    for (i in 60 downTo 1) {
                        // Ends once the screen is closed.
                        if (isFinishing || isDestroyed) return@thread
                        // Views may only be changed on the main thread, so each label update is
                        // posted there from this worker thread.
                        runOnUiThread {
                            findViewById<TextView>(R.id.getVerifyCode).text = i.toString() +"s后重新获取"
                        }
                        Thread.sleep(1000)
                    }
                    // Skipped when the loop returned early because the screen was closing.
                    runOnUiThread {
                        findViewById<TextView>(R.id.getVerifyCode).isEnabled = true
                        findViewById<TextView>(R.id.getVerifyCode).text = "获取验证码"
                    }
                }
            }, failAction = {
                "10007_get_sms_code_failed".clickStatistics()
                loadingDialog.dismiss()
                findViewById<TextView>(R.id.getVerifyCode).isEnabled = true
                toast("验证码发送失败，$it")
            })
        }

        findViewById<TextView>(R.id.toLogin).setOnClickListener {
            if (!findViewById<LinearLayout>(R.id.protocol).isSelected) {
                toast("请先同意用户协议")
                return@setOnClickListener
            }
            val phoneNumber = findViewById<EditText>(R.id.inputPhoneNumber).text.toString()
            if (phoneNumber.length != 11) {
                toast("请输入11位的手机号")
                return@setOnClickListener
            }
            val verifyCode = findViewById<EditText>(R.id.inputVerifyCode).text.toString()
            if (verifyCode.isBlank()) {
                toast("请输入验证码")
                return@setOnClickListener
            }
            loadingDialog.show()
            "10008_sms_login_click".clickStatistics()
            // lifecycleScope is cancelled when the activity is destroyed, so this launch does not
            // outlive the screen.
            lifecycleScope.launch {
                // Sends the phone number, the code and the getOaid() value; success closes the
                // screen, and failure shows the returned message.
                loginViewModel.bindMobile(phoneNumber, verifyCode, getOaid(), successAction = {
                    "10009_sms_login_success".clickStatistics()
                    loadingDialog.dismiss()
                    finish()
                }, failAction = { errorMsg ->
                    "10010_sms_login_failed".clickStatistics()
                    loadingDialog.dismiss()
                    this@PhoneLoginActivity.toast(errorMsg)
                })
            }
        }
    }
}
