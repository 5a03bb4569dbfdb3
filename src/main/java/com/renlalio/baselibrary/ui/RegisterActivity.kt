/*
 * Lets the user register or reset a password by mobile number. One button asks LoginViewModel for
 * an SMS code, and another checks the three fields and posts them. The mode extra picks the title,
 * the endpoint and the success message. A code-200 reply sets RESULT_OK and closes the screen; any
 * other reply is shown as a toast and leaves the screen open.
 */
package com.renlalio.baselibrary.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.model.LoginViewModel
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.toast
import org.json.JSONObject

/**
 * 注册账号 (mode "register") or 找回密码 (mode "password"): mobile, SMS code and the new password.
 * Ends with RESULT_OK once the server took them.
 */
class RegisterActivity : AppCompatActivity(R.layout.activity_register) {

    companion object {
        private const val MODE = "mode"

        fun getIntent(context: Context, mode: String): Intent =
            Intent(context, RegisterActivity::class.java).putExtra(MODE, mode)
    }

    private val loginViewModel by lazy { ViewModelProvider(this)[LoginViewModel::class.java] }
    /**
     * Any mode other than "password", including none, means register.
     */
    private val isRegister by lazy { intent.getStringExtra(MODE) != "password" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.registerTitle).text = if (isRegister) "注册账号" else "找回密码"

        val phone = findViewById<EditText>(R.id.registerPhone)
        findViewById<TextView>(R.id.registerGetCode).setOnClickListener {
            // Only the length is checked: 11 characters.
            if (phone.text.length != 11) {
                toast("请输入11位的手机号")
                return@setOnClickListener
            }
            // Disabled while the request runs and re-enabled only on failure, so it stays disabled
            // after a successful send.
            it.isEnabled = false
            // With no logged-in user, the id sent is "".
            loginViewModel.getVerifyCode(UserInfo2.userInfo?.user_id?.toString() ?: "", phone.text.toString(), {
                toast("验证码已成功发送到你的手机上")
            }, { msg ->
                it.isEnabled = true
                toast("验证码发送失败，$msg")
            })
        }

        findViewById<TextView>(R.id.registerSubmit).setOnClickListener {
            val code = findViewById<EditText>(R.id.registerCode).text.toString()
            val password = findViewById<EditText>(R.id.registerPassword).text.toString()
            // Checked in this order, so only the first missing field is reported.
            when {
                phone.text.length != 11 -> toast("请输入11位的手机号")
                code.isBlank() -> toast("请输入验证码")
                password.isBlank() -> toast("请设置密码")
                else -> submit(phone.text.toString(), code, password)
            }
        }
    }

    private fun submit(mobile: String, code: String, password: String) {
        // register creates an account, and resetPwd sets a new password for the mobile.
        val path = if (isRegister) "register" else "resetPwd"
        // Sent through LocationNetworkUtil, so "location.server" can rewrite this host too.
        LocationNetworkUtil.sendPostSecret(
            "https://position.service.example/usercenter/weilaixing/$path",
            mapOf("mobile" to mobile, "code_key" to code, "password" to password),
            {
                try {
                    val json = JSONObject(it)
                    // Example: {"code":200} closes with RESULT_OK, and {"code":400,"msg":"验证码错误"}
                    // toasts that msg. A body that is not JSON, or a non-200 reply without "msg",
                    // throws inside the try and toasts 服务异常.
                    if (json.getInt("code") == 200) {
                        toast(if (isRegister) "注册成功，请登录" else "密码已重置，请登录")
                        setResult(RESULT_OK)
                        finish()
                    } else {
                        toast(json.getString("msg"))
                    }
                } catch (e: Exception) {
                    toast("服务异常")
                }
            }, { toast("服务异常") }
        )
    }
}
