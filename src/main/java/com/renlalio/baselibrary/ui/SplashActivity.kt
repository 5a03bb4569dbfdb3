/*
 * Shows the splash screen. Once the user accepts the agreement dialog, it sets up push and
 * automatic analytics page collection, records an activation event, and two seconds later opens
 * BaseConstant.homeActivityCls. At the same time, askADConfig fetches the ad configuration with
 * Volley and stores the splash-ad flag in BaseConstant.enableVip, whether or not the agreement is
 * accepted.
 */
package com.renlalio.baselibrary.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.gyf.immersionbar.ImmersionBar
import com.umeng.analytics.MobclickAgent
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.dialog.AgreementDialog
import com.renlalio.baselibrary.utils.PushHelper
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import org.json.JSONObject

class SplashActivity : AppCompatActivity(R.layout.activity_splash) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ImmersionBar.with(this)
            .statusBarColor(android.R.color.transparent)
            .statusBarDarkFont(true)
            .init()

        AgreementDialog.showDialog(this) {
            //初始化推送
            PushHelper.init(this)
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
            BaseConstant.mainHandler.postDelayed({
                // The delayed task can run after the activity has started finishing, so this check
                // stops it from launching home from a closing screen.
                if (!isFinishing) {
                    startActivity(Intent(this, BaseConstant.homeActivityCls))
                    finish()
                }
            }, 2000)
            clickStatistics("99999_activation")
        }

        askADConfig()
    }

    /**
     * The defaults read the version name, channel and package name when the call is made, so the
     * query describes this build.
     */
    private fun askADConfig(version: String = BaseConstant.context.packageManager.getPackageInfo(BaseConstant.context.packageName, 0).versionName, channel: String = BaseConstant.channel, name: String = BaseConstant.context.packageName) {
        val url = "http://203.0.113.10:8080/ytkapplicaton/selvanorLocation?name=$name&version=$version&channel=$channel"
        eLog(url, "广告url")
        val request = JsonObjectRequest(Request.Method.GET, url, null, Response.Listener { response: JSONObject ->
            val data = response.optJSONObject("data") ?: JSONObject()
            iLog(data.toString(), "广告配置")
            // This stays false unless the whole path start_page.spread_screen.status resolves to a
            // boolean; any missing level throws into the empty catch. A response with no "data"
            // becomes an empty object and stores false.
            var enableAd = false
            try {
                enableAd = data.getJSONObject("start_page").getJSONObject("spread_screen").getBoolean("status")
            } catch (e: Exception) {
            }
            // This runs only on a successful response. The error listener is empty, so after a
            // network error the flag keeps its earlier value.
            BaseConstant.enableVip = enableAd
        }, Response.ErrorListener {

        })
        // Each call creates a new request queue built on BaseConstant.context rather than on the
        // activity.
        Volley.newRequestQueue(BaseConstant.context).add(request)
    }
}
