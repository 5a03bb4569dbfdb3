/*
 * Sets up the app at launch. It puts a crash logger in front of the existing default
 * uncaught-exception handler and loads a library through AutoServiceManager when that service is
 * present. It then records which activity is the home screen, registers lifecycle callbacks, logs
 * in as a visitor and initializes the pay dialog helper.
 */
package com.selvanor.location

import com.selvanor.location.activity.HomeActivity
import com.selvanor.location.dialog.EnterAppPayDialogUtil
import com.renlalio.baselibrary.BaseApplication
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.LifecycleCallbacks
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.eLog
import lib.comment.AutoServiceManager

class AppApplication : BaseApplication() {

    override fun onCreate() {
        super.onCreate()
        // The handler is captured before being replaced, so crashes still reach it after they are
        // logged.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e -> onUncaughtException(previousHandler, thread, e) }
        AutoServiceManager.geXinTongtIdentification()?.loadLibrary()

        // Must be set before any screen navigates home; SplashActivity reads this class when it
        // leaves.
        BaseConstant.homeActivityCls = HomeActivity::class.java
        registerActivityLifecycleCallbacks(LifecycleCallbacks.instance)
        UserInfo2.visitorLogin()
        EnterAppPayDialogUtil.init()
    }

    // Logs a crash and hands it on to the previous handler
    private fun onUncaughtException(handler: Thread.UncaughtExceptionHandler?, thread: Thread, e: Throwable) {
        eLog(e.stackTraceToString(), "闪退")
        handler?.uncaughtException(thread, e)
    }
}
