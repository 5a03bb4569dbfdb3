/*
 * Runs at each process start to install crash logging, set the home screen class that
 * SplashActivity opens, track activity lifecycles and start a visitor login.
 */
package com.renlalio.mybase

import com.renlalio.baselibrary.BaseApplication
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.LifecycleCallbacks
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.location.activity.HomeActivity
import com.renlalio.location.dialog.EnterAppPayDialogUtil
import com.renlalio.location.keep.LockReceiver

class AppApplication : BaseApplication() {
    override fun onCreate() {
        super.onCreate()
        // The previous default handler is captured here, so crashes are still passed on to it
        // after being logged.
        Thread.setDefaultUncaughtExceptionHandler(CrashLogHandler(this, Thread.getDefaultUncaughtExceptionHandler()))
        //初始化
        BaseConstant.homeActivityCls = HomeActivity::class.java
        registerActivityLifecycleCallbacks(LifecycleCallbacks.getInstance())
        UserInfo2.visitorLogin()
        EnterAppPayDialogUtil.init()
        // 亮屏、灭屏、解锁时拉起保活任务
        LockReceiver.registerReceiver(this)
    }
}
