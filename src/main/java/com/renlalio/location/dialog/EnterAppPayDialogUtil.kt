/*
 * Shows the VIP payment prompt at two moments: the first time the home screen starts after a cold
 * launch, and when the app returns to the foreground after a configured time in the background. It
 * relies on the lifecycle callbacks that init() registers. The prompt appears only for a user
 * known to be non-VIP while the alert switch is on.
 */
package com.renlalio.location.dialog

import android.app.Activity
import com.renlalio.baselibrary.LifecycleCallbacks
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.location.activity.HomeActivity
import com.renlalio.location.openVip

object EnterAppPayDialogUtil {
    private var TIME = 10 * 60 * 1000L

    /**
     * Must be called once at startup; without it neither trigger fires.
     */
    fun init() {
        LifecycleCallbacks.instance.addEnterQuitListener(appEnterQuitListener)
    }


    /**
     * Stays true until the first HomeActivity start, so foreground returns before that are
     * ignored.
     */
    private var isOpenApp = true

    /**
     * APP的生命周期
     */
    private val appEnterQuitListener = object : LifecycleCallbacks.AppEnterQuit {

        override fun enterForeground(activity: Activity, time: Long) {
            if (isOpenApp) return
            // The configured time is in seconds and is reread on every return. For example, 600
            // becomes 600000 ms, so a time of 700000 shows the prompt.
            TIME = PagerEnum.alertSwitch.time * 1000L
            if (time > TIME) {
                //在后台超过配置的时长后回到前台
                showPayTipDialog(activity)
            }
        }

        override fun onActivityStarted(activity: Activity) {
            if (!isOpenApp) return
            // Only HomeActivity ends the cold-start phase; other activities started earlier leave
            // the flag set.
            if (isOpenApp && activity is HomeActivity) {
                //第一次冷启动
                isOpenApp = false
                showPayTipDialog(activity)

            }
        }
    }

    private fun showPayTipDialog(activity: Activity) {
        // A null user info compares unequal to false, so no prompt is shown until the user is
        // loaded.
        if (UserInfo2.userInfo?.isVip() == false && PagerEnum.alertSwitch.state) {
            PayTipDialog(activity, PayTipDialog.PayTipType.place).apply {
                nextBtnAction = {
                    activity.openVip()
                }
            }.show()
        }
    }
}
