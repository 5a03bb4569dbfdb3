/*
 * Models the logged-in user and keeps the current one in a LiveData, which is loaded from SPUtil
 * when the companion is first used. updateUserInfo saves the raw JSON and then parses it, logOut
 * clears both, and visitorLogin asks the server for this device's user and passes its "data" to
 * updateUserInfo. The static isVip adds PagerEnum.trialTime() to the paid check, so trial users
 * also count as VIP there.
 */
package com.renlalio.baselibrary.bean

import android.provider.Settings
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.google.gson.Gson
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.eLog
import org.json.JSONObject

/**
 * The logged-in user, as the server sends it (the JSON of the login replies' "data"); kept in
 * SPUtil and observable.
 */
class UserInfo2 {
    /**
     * Gson fills these fields by reflection, so user_mobile's getter turns "" into null only when
     * the value is read.
     */
    var user_id: Int = 0
    /** null for a user without a bound mobile (the server sends "") */
    var user_mobile: String? = null
        get() = field?.ifEmpty { null }
    /** 2: 永久会员 */
    var user_vip: Int = 0
    /** 会员到期时间, epoch seconds */
    var user_vipExpire: Long = 0

    /** 会员到期时间, epoch ms */
    val vipExpire get() = user_vipExpire * 1000

    /**
     * The getter gets its own JVM name because its default name, isPermanentVip, would clash with
     * the function below.
     */
    val isPermanentVip @JvmName("isPermanentVipValue") get() = user_vip == 2
    fun isPermanentVip() = isPermanentVip

    /** 付费会员, not expired */
    val isVip @JvmName("isVipValue") get() = isPermanentVip || vipExpire > System.currentTimeMillis()
    /**
     * Example: user_vipExpire 1700000000 gives vipExpire 1700000000000 ms, compared with the
     * current time. With 0, only user_vip 2 counts as VIP.
     */
    fun isVip() = isVip

    companion object {
        private const val USER_INFO_KEY = "user_info_2"

        /**
         * Read once, when the companion is first touched. SPUtil needs BaseConstant.context by
         * then, so this class must not be used before it is set.
         */
        private val liveData = MutableLiveData<UserInfo2>(
            Gson().fromJson(SPUtil.getInstance().getString(USER_INFO_KEY), UserInfo2::class.java)
        )

        /**
         * null after logOut.
         */
        @get:JvmName("userInfo")
        val userInfo: UserInfo2? get() = liveData.value
        fun getUserInfo() = userInfo

        /** 付费会员或试用中 */
        @get:JvmName("isVipValue")
        val isVip get() = userInfo?.isVip == true || PagerEnum.trialTime()
        /**
         * With no user, userInfo?.isVip is null, so only PagerEnum.trialTime() decides.
         */
        fun isVip() = isVip

        /**
         * Observers are bound to the owner's lifecycle through LiveData.observe.
         */
        fun observe(owner: LifecycleOwner, observer: Observer<in UserInfo2>) = liveData.observe(owner, observer)

        fun updateUserInfo(json: String) {
            // Saved before parsing, so the stored text is exactly what the server sent and is
            // parsed again on the next start. Setting liveData.value must happen on the main
            // thread, where Volley delivers its callbacks.
            SPUtil.getInstance().putString(USER_INFO_KEY, json)
            liveData.value = Gson().fromJson(json, UserInfo2::class.java)
        }

        fun logOut() {
            // Putting null into SharedPreferences removes the key, so the next start finds no
            // stored user.
            SPUtil.getInstance().putString(USER_INFO_KEY, null)
            liveData.value = null
        }

        /** 游客登录: the server gives the user of this device (ANDROID_ID), a new one the first time. */
        fun visitorLogin() {
            // Sent through LocationNetworkUtil, so the "location.server" property can rewrite this
            // host.
            LocationNetworkUtil.sendPostSecret(
                "https://api.example/usercenter/weilaixing/visitorLogin",
                mapOf(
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
                        // Only code 200 replaces the user. Any other code, a body that is not
                        // JSON, or one without "data" is only logged, and the current user stays.
                        if (json.getInt("code") == 200) updateUserInfo(json.getString("data")) else eLog(it, "游客登录")
                    } catch (e: Exception) {
                        eLog(it, "游客登录")
                    }
                },
                error = { eLog(it, "游客登录") }
            )
        }
    }
}
