/*
 * Wraps three account calls (sending a verification code, binding a phone number, and one-click
 * login with a token), each posted through LocationNetworkUtil.sendPostSecret. Results reach the
 * caller only through its successAction and failAction lambdas. Each reply is parsed as JSON: a
 * "code" of 200 means success, and "msg" gives the failure reason. Both login calls also send
 * device and app identity fields, and on success store the reply's "data" through UserInfo2 before
 * notifying the caller.
 */
package com.renlalio.baselibrary.model

import android.provider.Settings
import androidx.lifecycle.ViewModel
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import org.json.JSONObject

class LoginViewModel: ViewModel() {

    /**
     * Reports only success or failure; nothing beyond code and msg is read from the reply.
     */
    fun getVerifyCode(user_id: String, phoneNumber: String, successAction: ()->Unit, failAction: (String)->Unit){
        LocationNetworkUtil.sendPostSecret(
            "https://api.example/usercenter/weilaixing/sendCode",
            mapOf(
                "user_id" to user_id,
                "mobile" to phoneNumber,
                "user_type" to 4
            ),
            success = {
                iLog(this, it)
                try {
                    val json = JSONObject(it)
                    // Both code and msg must be present, so a reply like {"code":200} with no msg
                    // throws here and ends in the fixed failure message instead of successAction.
                    val code = json.getInt("code")
                    val msg = json.getString("msg")
                    if (code == 200)
                        successAction()
                    else
                        failAction(msg)
                } catch (e: Exception) {
                    failAction("发送失败")
                }
            },
            error = {
                iLog(this, it)
                failAction("发送失败")
            }
        )
    }

    /**
     * Same fixed user_type 4 as getVerifyCode, plus user_system 1 and the app's version, channel,
     * package and label so the server can tie the account to this install.
     */
    fun bindMobile(phoneNumber: String, code_key: String, oaid: String?, successAction: ()->Unit, failAction: (String)->Unit){
        LocationNetworkUtil.sendPostSecret(
            "https://api.example/usercenter/weilaixing/bindMobile",
            mapOf(
                "mobile" to phoneNumber,
                "code_key" to code_key,
                "user_unique" to Settings.System.getString(BaseConstant.context.contentResolver, Settings.Secure.ANDROID_ID),
                "user_version" to BaseConstant.versionName,
                "user_platform" to BaseConstant.channel,
                "user_package" to BaseConstant.context.packageName,
                "user_system" to 1,
                "user_pkg_chn" to BaseConstant.context.applicationInfo.loadLabel(BaseConstant.context.packageManager),
                "user_type" to 4
            ),
            success = {
                try {
                    val json = JSONObject(it)
                    val code = json.getInt("code")
                    val msg = json.getString("msg")
                    if (code == 200) {
                        // A 200 reply without "data" throws here, so neither the user update nor
                        // successAction runs.
                        val data = json.getString("data")
                        // Runs before successAction so the caller already sees the stored user
                        // when notified.
                        UserInfo2.updateUserInfo(data)
                        successAction()
                    }else{
                        failAction(msg)
                    }
                }catch (e: Exception){
                    // Unlike the other two calls, this passes the raw response body to failAction
                    // rather than a fixed message.
                    failAction(it)
                }
                iLog(this, it)
            },
            error = {
                iLog(this, it)
                failAction(it)
            },
            datas = if (oaid != null){
                // The oaid goes in datas rather than the main map, and the key is left out
                // entirely when oaid is null.
                mapOf("oaid" to oaid)
            }else emptyMap()
        )
    }


    fun oneClickLogin(token: String, oaid: String?, successAction: ()->Unit, failAction: (String)->Unit){
        LocationNetworkUtil.sendPostSecret(
            "https://api.example/usercenter/weilaixing/keyLogin",
            mapOf(
                "ali_token" to token,
                "user_unique" to Settings.System.getString(BaseConstant.context.contentResolver, Settings.Secure.ANDROID_ID),
                "user_version" to BaseConstant.versionName,
                "user_platform" to BaseConstant.channel,
                "user_package" to BaseConstant.context.packageName,
                "user_system" to 1,
                "user_pkg_chn" to BaseConstant.context.applicationInfo.loadLabel(BaseConstant.context.packageManager),
                "user_type" to 4
            ),
            success = {
                eLog(this, it, "阿里云一键登录")
                try {
                    val json = JSONObject(it)
                    val code = json.getInt("code")
                    val msg = json.getString("msg")
                    if (code == 200) {
                        val data = json.getString("data")
                        UserInfo2.updateUserInfo(data)
                        successAction()
                    }else{
                        failAction(msg)
                    }
                }catch (e: Exception){
                    // Any missing code, msg or data lands here with a fixed message, while
                    // transport errors below pass their text straight through.
                    failAction("登录失败")
                }

            },
            error = {
                eLog(this, it, "阿里云一键登录")
                failAction(it)
            },
            datas = if (oaid != null){
                // Mirrors bindMobile: no oaid key is sent when it is null.
                mapOf("oaid" to oaid)
            }else emptyMap()
        )
    }
}
