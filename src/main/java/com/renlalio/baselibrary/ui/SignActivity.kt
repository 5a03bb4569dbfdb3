/*
 * Runs the sign-in screen, which offers phone-and-password login, QQ login and a WeChat
 * authorization request, and links to the registration and password-recovery screens. The QQ
 * result comes back through onActivityResult into the shared listener, which stores the open id in
 * qqOpenId. doCheckRegister then asks the server whether that id is registered and goes either to
 * doQqRegister followed by doQQLogin, or straight to doQQLogin. Every login call goes through one
 * RegisterLogin instance. The screen does not close from those callbacks; it closes when
 * LoginBean.liveData emits a non-null bean, first opening OpenMemberActivity if vip is 0.
 */
package com.renlalio.baselibrary.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.bean.LoginBean
import com.renlalio.baselibrary.utils.RegisterLogin
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast
import kotlinx.android.synthetic.main.activity_sign.*
import org.json.JSONObject

class SignActivity : AppCompatActivity(R.layout.activity_sign) {

    companion object {
        /**
         * Both the register and password screens use this code, but onActivityResult only passes
         * the result to the Tencent SDK and never checks it here.
         */
        private const val REQUEST_CODE = 111
    }

    /**
     * The QQ listener sets this before doCheckRegister runs. doQqRegister and doQQLogin read it
     * again and do nothing while it is null.
     */
    private var qqOpenId: String? = null

    private val tencent: Tencent by lazy { Tencent.createInstance("YOUR_QQ_APP_ID", BaseConstant.context) }
    private val mWxapi: IWXAPI by lazy { WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false) }
    private val registerLogin: RegisterLogin by lazy { RegisterLogin(this) }

    private val iUiListener = object : IUiListener {
        // The token, expiry and open id are copied into the Tencent instance before the
        // registration check. If any key is missing, getString throws, the catch swallows it and
        // no check is made.
        override fun onComplete(p0: Any?) {
            val jsonObject = p0 as JSONObject
            try {
                val accessToken = jsonObject.getString("access_token")
                val expiresIn = jsonObject.getString("expires_in")
                qqOpenId = jsonObject.getString("openid")
                tencent.setAccessToken(accessToken, expiresIn)
                tencent.openId = qqOpenId
                qqOpenId?.let { doCheckRegister(it, "1") }
            } catch (e: Exception) {
            }
        }

        override fun onCancel() {
        }

        override fun onError(p0: UiError?) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .statusBarColor(android.R.color.transparent)
            .init()
        signIn.setOnClickListener {
            startActivityForResult(RegisterActivity.getIntent(this, "register"), REQUEST_CODE)
        }
        retrievePassword.setOnClickListener {
            startActivityForResult(RegisterActivity.getIntent(this, "password"), REQUEST_CODE)
        }

        weIcon.setOnClickListener {
            if (!mWxapi.isWXAppInstalled) {
                toast(this, "您的设备未安装微信客户端")
            } else {
                val req = SendAuth.Req()
                req.scope = "snsapi_userinfo"
                req.state = "wechat_sdk_demo_test"
                mWxapi.sendReq(req)
            }
        }
        qqIcon.setOnClickListener {
            tencent.login(this, "get_simple_userinfo", iUiListener)
        }

        // One watcher serves both fields, so the button state always reflects both of them. For
        // example, a name plus a whitespace-only password leaves the button unselected, because
        // isBlank treats whitespace as empty.
        val watcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                sign.isSelected = !userNameEdit.text.isBlank() && !userPasswordEdit.text.isBlank()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

        }
        userNameEdit.addTextChangedListener(watcher)
        userPasswordEdit.addTextChangedListener(watcher)
        sign.setOnClickListener {
            // The selected state acts as the enabled flag, so taps are ignored until neither field
            // is blank.
            if (!it.isSelected) return@setOnClickListener
            // Only the length is checked. A 10-digit entry gets the toast, while any 11 characters
            // go through to login.
            if (userNameEdit.text.length != 11) {
                toast(this, "请输入11位的手机号")
                return@setOnClickListener
            }
            login(userNameEdit.text.toString(), userPasswordEdit.text.toString())
        }

        // Success from any login path ends up here, so this observer is what closes the screen.
        // Null values are skipped.
        LoginBean.liveData.observe(this,  {
            it?.let { loginBean ->
                if (loginBean.vip == 0) {
                    startActivity(Intent(this, OpenMemberActivity::class.java))
                }
                finish()
            }
        })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Lets the Tencent SDK route a QQ login result to iUiListener.
        Tencent.onActivityResultData(requestCode, resultCode, data, iUiListener)
        // QQ login result codes used by the Tencent SDK
        if (requestCode == 10100 && resultCode == 11101) {
            Tencent.handleResultData(data, iUiListener)
        }
    }

    private fun login(phoneNum: String, password: String) {
        registerLogin.loginPhone(phoneNum, password, {
            toast(this, "登录成功")
        }, {
            iLog(it, "登录")
            toast(this, it)
        })
    }

    private fun doCheckRegister(openId: String, type: String) {
        registerLogin.checkRegister(openId, type, {
            // A reply with ret 200 and data "0" leads to registration, and data "1" leads to
            // login. Any other data value with ret 200 does nothing.
            if (it.ret == 200) {
                if (it.data == "0") {
                    //去注册
                    doQqRegister()
                } else if (it.data == "1") {
                    //去登录
                    doQQLogin()
                }
            } else {
                toast(this, "QQ登陆失败")
            }
        }, {
            toast(this, "QQ登陆失败")
        })
    }

    private fun doQqRegister() {
        qqOpenId?.let {
            registerLogin.thirdRegister(it, "1", {
                // If ret is not 200, nothing happens: there is no login and no toast.
                if (it.ret == 200) {
                    doQQLogin()
                }
            }, {
                toast(this, "注册失败")
            })
        }
    }

    private fun doQQLogin() {
        qqOpenId?.let {
            registerLogin.thirdLogin(it, "1", {
                toast(this, "登录成功")
            }, {
                toast(this, "登录失败")
            })
        }
    }
}
