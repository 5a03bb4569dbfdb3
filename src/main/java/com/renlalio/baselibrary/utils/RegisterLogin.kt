/*
 * Sends account-login requests through one post helper. post shows a non-cancelable loading
 * dialog, parses the reply's code, msg and data into a Reply, and turns parse failures into
 * fail("服务异常"). loginPhone and thirdLogin pass the Reply on to login, which stores the user and
 * builds the LoginBean. checkRegister and thirdRegister hand the raw Reply to the caller.
 */
package com.renlalio.baselibrary.utils

import android.app.Activity
import android.provider.Settings
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.LoginBean
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.network.LocationNetworkUtil
import org.json.JSONObject

/**
 * 账号登录: password login and QQ (third-party, type "1") check/register/login. A successful
 * login stores the user (UserInfo2) and posts a LoginBean to LoginBean.liveData.
 */
class RegisterLogin(activity: Activity) {

    /** A server reply: ret is its code (200 = ok), data the text of its "data". */
    class Reply(val ret: Int, val msg: String, val data: String)

    /**
     * Non-cancelable, so it cannot be closed while a request runs. Both paths of post dismiss it.
     */
    private val loadingDialog by lazy { LoadingDialog(activity).setCancelable(false).setTitleText("请稍后...") }

    /**
     * Read again on each request and sent as user_unique.
     */
    private val device get() = Settings.System.getString(BaseConstant.context.contentResolver, Settings.Secure.ANDROID_ID)

    fun loginPhone(phone: String, password: String, success: (LoginBean) -> Unit, fail: (String) -> Unit) {
        post(
            "https://position.service.example/usercenter/weilaixing/pwdLogin",
            mapOf("mobile" to phone, "password" to password, "user_unique" to device, "user_type" to 4),
            { login(it, success, fail) }, fail
        )
    }

    /** data "1": the open id has an account, "0": not yet. */
    fun checkRegister(openId: String, type: String, success: (Reply) -> Unit, fail: (String) -> Unit) {
        post(
            "https://position.service.example/usercenter/weilaixing/checkRegister",
            mapOf("openid" to openId, "type" to type),
            success, fail
        )
    }

    /**
     * Sends the same fields as thirdLogin; the caller reads the outcome from the Reply.
     */
    fun thirdRegister(openId: String, type: String, success: (Reply) -> Unit, fail: (String) -> Unit) {
        post(
            "https://position.service.example/usercenter/weilaixing/thirdRegister",
            mapOf("openid" to openId, "type" to type, "user_unique" to device, "user_type" to 4),
            success, fail
        )
    }

    fun thirdLogin(openId: String, type: String, success: (LoginBean) -> Unit, fail: (String) -> Unit) {
        post(
            "https://position.service.example/usercenter/weilaixing/thirdLogin",
            mapOf("openid" to openId, "type" to type, "user_unique" to device, "user_type" to 4),
            { login(it, success, fail) }, fail
        )
    }

    private fun login(reply: Reply, success: (LoginBean) -> Unit, fail: (String) -> Unit) {
        // A non-200 code passes the server's msg, which may be "", to fail.
        if (reply.ret != 200) {
            fail(reply.msg)
            return
        }
        UserInfo2.updateUserInfo(reply.data)
        // vip is 1 for a paid member whose membership has not expired, and 0 otherwise. The trial
        // check of the static UserInfo2.isVip is not used here.
        val loginBean = LoginBean(if (UserInfo2.userInfo?.isVip == true) 1 else 0)
        // success runs before the LiveData post, so the caller's own handling comes first.
        success(loginBean)
        LoginBean.liveData.value = loginBean
        LoginBean.liveData.value = null // only screens open now hear of it, not a later sign-in screen
    }

    private fun post(url: String, params: Map<String, *>, success: (Reply) -> Unit, fail: (String) -> Unit) {
        // One dialog serves every request made through this object.
        loadingDialog.show()
        LocationNetworkUtil.sendPostSecret(url, params, {
            loadingDialog.dismiss()
            val reply = try {
                // optString("data") returns an object's JSON text. For example,
                // {"code":200,"data":{"user_id":5}} yields data {"user_id":5}. A reply without an
                // int "code" throws and becomes null.
                JSONObject(it).let { json -> Reply(json.getInt("code"), json.optString("msg"), json.optString("data")) }
            } catch (e: Exception) {
                null
            }
            // Unparsable replies reach fail as 服务异常, and network errors pass the error's text.
            if (reply == null) fail("服务异常") else success(reply)
        }, {
            loadingDialog.dismiss()
            fail(it)
        })
    }
}
