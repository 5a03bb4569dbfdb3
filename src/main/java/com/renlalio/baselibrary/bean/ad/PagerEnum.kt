/*
 * Reads and writes per-page ad and feature switch settings, each stored as a JSON string under its
 * enum key and parsed into AdPager on every read. The companion turns those configs into switches
 * with fallback values, and runs a one-time trial per logged-in user. tryTrial records an expiry
 * timestamp that trialTime and trialExpireTime later read. Both trial values are stored under keys
 * suffixed with the user's user_id.
 */
package com.renlalio.baselibrary.bean.ad

import com.google.gson.Gson
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.SPUtil

/**
 * 1.开机广告各开关
 * 2.对话框开关
 * json
 */
enum class PagerEnum(val key: String) {
    /**
     * Each constant's key is the preference key under which its JSON config is stored.
     */
    start_page("start_page"),//开屏广告
    exit_page("exit_page"),//退出广告
    alert_page("alert_page"),//对话框广告
    freeuse_page("freeuse_page"),//免费
    freetrial_page("freetrial_page");//试用


    companion object {

        /**
         * Both prefixes get the user_id appended, so each account has its own trial flag and
         * expiry.
         */
        private const val TRY_TRIAL_KEY = "try_trial_k_"
        private const val TRY_TRIAL_TIME = "try_trial_time_"

        /**
         * 对话框开关
         */
        fun getAlertSwitch() = alert_page.getAdConfig().let {
            iLog(
                this, "state:${it?.native_screen?.status},time:${it?.native_screen?.times}", "对话框开关"
            )
            // With no stored config the dialog switch is off, with a time of 10.
            SwitchInfo(it?.native_screen?.status ?: false, it?.native_screen?.times ?: 10)
        }
        @get:JvmName("alertSwitch") val alertSwitch get() = getAlertSwitch()

        /**
         * 免费开关
         */
        val freeuseSwitch get() = freeuse_page.getAdConfig().let {
            iLog(
                this, "state:${it?.native_screen?.status},time:${it?.native_screen?.times}", "免费开关"
            )
            // Unlike the other switches, a missing config makes this one default to true.
            it?.native_screen?.status ?: true
        }

        /**
         * 试用开关
         */
        val tryUseSwitch get() = freetrial_page.getAdConfig().let {
            // These channels always get the trial, and its time is doubled: with no config, 60
            // becomes 120.
            if (BaseConstant.channel == "_vivo"||BaseConstant.channel == "_huawei"||BaseConstant.channel == "_honor"){
                SwitchInfo(true, (it?.native_screen?.times ?: 60)* 2)
            }else if (BaseConstant.channel == "_bd001"){
                // This channel always has the trial off, whatever the config says.
                SwitchInfo(false, it?.native_screen?.times ?: 60)
            }else{
                iLog(
                    this, "state:${it?.native_screen?.status},time:${it?.native_screen?.times}", "试用开关"
                )
                SwitchInfo(it?.native_screen?.status ?: false, it?.native_screen?.times ?: 60)
            }
        }


        /*
            获取试用到期时间
         */
        fun trialExpireTime():Long{
            // Returns 0 when nobody is logged in.
            val userinfo = UserInfo2.getUserInfo()?:return 0
            return SPUtil.getInstance().getLong(TRY_TRIAL_TIME+userinfo.user_id)
        }
         /*
            判断是否在试用时间内
         */
        fun trialTime():Boolean{
            val userinfo = UserInfo2.getUserInfo()?:return false
            val currentTimeMillis = System.currentTimeMillis()
            val newTime = SPUtil.getInstance().getLong(TRY_TRIAL_TIME+userinfo.user_id)
            // False when no expiry was stored by tryTrial for this user.
            return currentTimeMillis < newTime
        }
        /*
            申请试用
            通过action回调结果（Boolean：true表示成功，false表示不成功，String：相应的提示语句）
         */
        fun tryTrial(action: (Boolean, String) -> Unit){
            val userinfo = UserInfo2.getUserInfo()
            if (userinfo == null){
                action(false,"请先登录")
                return
            }else{
                // Once this flag is set, later requests are refused, so each user gets one trial.
                val isTrial = SPUtil.getInstance().getBoolean(TRY_TRIAL_KEY + userinfo.user_id, false)
                if (isTrial){
                    action(false,"每个用户只能申请试用一次")
                }else{
                    val switchInfo = tryUseSwitch
                    // The time is in seconds: with a time of 120, the expiry is now plus 120000
                    // ms.
                    val newTime = System.currentTimeMillis().plus(switchInfo.time * 1000L)
                    SPUtil.getInstance().putLong(TRY_TRIAL_TIME+userinfo.user_id,newTime)
                    SPUtil.getInstance().putBoolean(TRY_TRIAL_KEY + userinfo.user_id,true)
                    // Integer division gives whole minutes, so 90 seconds shows as 1 minute.
                    action(true,"恭喜您，成功试用${switchInfo.time / 60}分钟")
                }
            }
        }


        //获取是否显示广告
        fun getAdStatus():Boolean{
            return start_page.getAdConfig()?.spread_screen?.status ?: false
        }

        //获取开屏时间
        fun getSplashAdTime():Int{
            return start_page.getAdConfig()?.spread_screen?.times ?: 0
        }
    }

    /**
     * The time is in seconds where tryTrial uses it.
     */
    class SwitchInfo(val state: Boolean, val time: Int)

    /**
     * 获取广告详细配置
     */
    fun getAdConfig(): AdPager? {
        /**
         * Any parse failure returns null, so callers fall back to their defaults.
         */
        try {
            val string = SPUtil.getInstance().getString(key, null)
            return Gson().fromJson(string, AdPager::class.java)
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Stores the raw JSON unchanged. It is only parsed later, when getAdConfig reads it.
     */
    fun putAdConfig(adPager: String) {
        SPUtil.getInstance().putString(key, adPager)
    }
}
