/*
 * Listens for screen-on, screen-off and unlock broadcasts through one shared, lazily created
 * instance, and schedules the location job again on each of them.
 */
package com.renlalio.location.keep

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.renlalio.baselibrary.utils.iLog

class LockReceiver : BroadcastReceiver() {
    companion object {
        private val lockReceiver by lazy {
            LockReceiver()
        }

        fun registerReceiver(context: Context) {
            val filter = IntentFilter()
            //屏幕亮屏广播
            filter.addAction(Intent.ACTION_SCREEN_ON)
            //屏幕灭屏广播
            filter.addAction(Intent.ACTION_SCREEN_OFF)
            //屏幕解锁广播
            filter.addAction(Intent.ACTION_USER_PRESENT)
            // Screen on and off broadcasts reach only receivers registered in code, which is why
            // registration happens here and not in the manifest.
            context.registerReceiver(lockReceiver, filter)
        }

        fun unregisterReceiver(context: Context) {
            //此广播接收器不注销
        }

    }

    override fun onReceive(context: Context?, intent: Intent?) {
        iLog("屏幕广播")
        // The job API exists only from Lollipop on, so older devices do nothing here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobSchedulerService.startJobScheduler()
        }

    }
}
