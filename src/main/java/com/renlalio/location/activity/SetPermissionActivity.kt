/*
 * Offers three buttons that help keep the app running in the background. One asks the system to
 * exempt the app from battery optimization, one opens the auto-start settings screen returned by
 * SelfStartingUtil, and one opens UseTutorialsActivity. The PowerManager is fetched once in
 * onCreate and queried on each battery-button click, so the whitelist state is checked fresh every
 * time.
 */
package com.renlalio.location.activity

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.SelfStartingUtil

class SetPermissionActivity : AppCompatActivity(R.layout.activity_set_permission_new) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        findViewById<TextView>(R.id.batteryWhite).setOnClickListener {
            // isIgnoringBatteryOptimizations and the request action exist only from API 23, so
            // older devices get an 'unsupported' toast instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val hasIgnored = powerManager.isIgnoringBatteryOptimizations(packageName)
                //判断当前APP是否有加入电池优化的白名单，如果没有，弹出加入电池优化的白名单的设置对话框。
                if (!hasIgnored) {
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    // The package: URI tells the system dialog which app to whitelist.
                    intent.data = Uri.parse("package:$packageName")
                    startActivity(intent)
                } else {
                    toast(this, "当前已处于白名单中无需设置")
                }
            } else {
                toast(this, "暂不支持")
            }
        }
        findViewById<TextView>(R.id.selfStartingBtn).setOnClickListener {
            // When no intent is returned, the click does nothing.
            SelfStartingUtil.getAutoStartSettingIntent(this)?.let(this::startActivity)
        }
        findViewById<TextView>(R.id.seeCourse).setOnClickListener {
            it.context.startActivity(Intent(it.context, UseTutorialsActivity::class.java))
        }
    }
}
