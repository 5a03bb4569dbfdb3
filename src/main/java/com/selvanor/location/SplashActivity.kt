/*
 * Shows the splash image under a transparent status bar and waits for the agreement dialog. Only
 * after it is accepted does the screen initialize the map SDK privacy flags, push and analytics,
 * log an activation event and then open the home activity. The ad configuration and IP requests
 * start right away, whatever the dialog's outcome.
 */
package com.selvanor.location

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.gyf.immersionbar.ImmersionBar
import com.umeng.analytics.MobclickAgent
import com.wayz.location.MapsInitializer
import com.wz.location.map.util.WzManager
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.ad.AdUtil
import com.renlalio.baselibrary.dialog.AgreementDialog
import com.renlalio.baselibrary.utils.PushHelper
import com.renlalio.baselibrary.utils.clickStatistics

class SplashActivity : AppCompatActivity(R.layout.activity_splash) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
            .statusBarColor(android.R.color.transparent)
            .statusBarDarkFont(true)
            .init()

        Glide.with(this).load(R.mipmap.splash_1).into(findViewById<ImageView>(R.id.splash_1))

        AgreementDialog.showDialog(this) {
            WzManager.getInstance(this)
            // These privacy flags are set inside the agreement callback, so the map SDK is marked
            // as shown and agreed only after the user accepts.
            MapsInitializer.updatePrivacyShow(this, true, false)
            MapsInitializer.updatePrivacyAgree(this, true)

            PushHelper.init(this)
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
            clickStatistics("99999_activation")
            gotoNext()
        }

        //下载广告配置数据
        AdUtil.askADConfig()
        AdUtil.askIp(BuildConfig.versionCreateTime)
    }

    private fun gotoNext() {
        // Waits 1500 ms. The isFinishing check skips navigation if the splash is already closing
        // when the delay ends.
        BaseConstant.mainHandler.postDelayed({
            if (!isFinishing) {
                startActivity(Intent(this, BaseConstant.homeActivityCls))
                // Finishing removes the splash, so back from home does not return to it.
                finish()
            }
        }, 1500)
    }

}
