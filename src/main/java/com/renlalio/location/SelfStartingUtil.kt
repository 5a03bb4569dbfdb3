/*
 * Builds candidate intents for an auto-start settings screen and returns the first one the package
 * manager can resolve. The caller launches the result itself, and a null means no candidate
 * resolved.
 */
package com.renlalio.location

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * 自启动设置页: each maker keeps its auto-start settings screen in its own security app. The
 * first screen of this phone's maker that the system can open is returned; else the app's own
 * details page; null when the system can open none of them.
 */
object SelfStartingUtil {

    /**
     * Keys are lowercase substrings matched against the maker name. Each list is tried in its own
     * order, so its first entry wins when both of a maker's screens exist.
     */
    private val autoStartPages = mapOf(
        "huawei" to listOf(
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")
        ),
        "honor" to listOf(
            ComponentName("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
        ),
        "xiaomi" to listOf(
            ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        ),
        "oppo" to listOf(
            ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")
        ),
        "vivo" to listOf(
            ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")
        ),
        "meizu" to listOf(
            ComponentName("com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity")
        ),
        "samsung" to listOf(
            ComponentName("com.samsung.android.sm_cn", "com.samsung.android.sm.ui.ram.AutoRunActivity")
        )
    )

    fun getAutoStartSettingIntent(activity: Activity): Intent? {
        // Lowercased because every key is lowercase, so the match does not depend on how the maker
        // name is cased.
        val maker = Build.MANUFACTURER.lowercase()
        // Every key contained in the maker name contributes its list. A maker string that contains
        // two keys yields both lists, in the map's order. Each of these intents gets
        // FLAG_ACTIVITY_NEW_TASK.
        val intents = autoStartPages.filterKeys { maker.contains(it) }.values.flatten().map {
            Intent().setComponent(it).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        } + Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}"))
        // resolveActivity returns null for a component that is not installed, so such screens are
        // skipped instead of failing with ActivityNotFoundException when started.
        return intents.firstOrNull { it.resolveActivity(activity.packageManager) != null }
    }
}
