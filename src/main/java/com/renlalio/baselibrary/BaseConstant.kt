/*
 * Holds process-wide values shared by the library: the application context, the version name and
 * channel read through it, the home screen class and the member switch. context and
 * homeActivityCls are lateinit, so reading either before it is set throws.
 */
package com.renlalio.baselibrary

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

object BaseConstant {
    lateinit var context: Context

    /** 渠道, manifest meta-data CHANNEL */
    val channel get() = BaseConstantChannel()
    /**
     * Looked up from PackageManager on every read, so context must already be set.
     */
    val versionName get() = context.packageManager.getPackageInfo(context.packageName, 0).versionName
    /** Each call builds a new Handler; posted work runs on the main thread. */
    val mainHandler get() = Handler(Looper.getMainLooper())

    /** 首页, set by each program's application */
    lateinit var homeActivityCls: Class<out Activity>

    /** 会员开关, from the ad config (start_page.spread_screen.status) */
    var enableVip = false
    val isEnableVip get() = enableVip
}
