/*
 * Shows the "place" pay prompt to non-VIP users through app lifecycle callbacks, which are
 * registered only after init() is called. The first start of HomeActivity shows it once and clears
 * isOpenApp. Until that happens, foreground events are ignored. After it, each return to the
 * foreground shows the prompt again when the reported time exceeds the configured alert time.
 */
package com.selvanor.location.dialog

import android.app.Activity
import com.selvanor.location.activity.HomeActivity
import com.selvanor.location.openVip
import com.renlalio.baselibrary.LifecycleCallbacks
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum

object EnterAppPayDialogUtil {
    private var isOpenApp = true

    /**
     * Starts at 600,000 ms but is replaced on every foreground event by the alert switch's time
     * times 1000. Example: 300 becomes 300,000 ms.
     */
    private var TIME = 10 * 60 * 1000L

    private val appEnterQuitListener = object : LifecycleCallbacks.AppEnterQuit {

        override fun enterForeground(activity: Activity, time: Long) {
            if (isOpenApp) return
            TIME = PagerEnum.getAlertSwitch().time * 1000L
            if (time > TIME) showPayTipDialog(activity)
        }

        override fun onActivityStarted(activity: Activity) {
            if (!isOpenApp) return
            if (isOpenApp && activity is HomeActivity) {
                isOpenApp = false
                showPayTipDialog(activity)
            }
        }
    }

    fun init() {
        LifecycleCallbacks.getInstance().addEnterQuitListener(appEnterQuitListener)
    }

    private fun showPayTipDialog(activity: Activity) {
        val userInfo = UserInfo2.getUserInfo()
        // A missing user counts as non-VIP, so the prompt can still show.
        if (userInfo != null && userInfo.isVip()) return
        // The alert switch state can turn off every prompt from this helper.
        if ((PagerEnum.getAlertSwitch()).state) {
            val payTipDialogView =
                PayTipDialog(activity, PayTipDialog.PayTipType.place).apply {
                    nextBtnAction = { activity.openVip() }
                }
            payTipDialogView.show()
        }
    }
}
