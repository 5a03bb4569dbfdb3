/*
 * Shows the splash image and the agreement dialog, and sets up the map SDK, push, analytics page
 * collection and an activation event in the dialog's callback. That callback also opens the home
 * screen 1.5 seconds later. The ad config and IP requests start right away, without waiting for
 * the dialog.
 */
package com.renlalio.mybase

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.baidu.mapapi.CoordType
import com.baidu.mapapi.SDKInitializer
import com.bumptech.glide.Glide
import com.gyf.immersionbar.ImmersionBar
import com.umeng.analytics.MobclickAgent
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.ad.AdUtil
import com.renlalio.baselibrary.dialog.AgreementDialog
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.PushHelper

class SplashActivity : AppCompatActivity(R.layout.activity_splash) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).statusBarColor(android.R.color.transparent).statusBarDarkFont(true).init()
        Glide.with(this).load(R.mipmap.splash_1).into(findViewById<ImageView>(R.id.splash_1))
        AgreementDialog.showDialog(this) {
            //初始化百度地图
            SDKInitializer.initialize(application)
            SDKInitializer.setCoordType(CoordType.BD09LL)
            //初始化推送
            PushHelper.init(this)
            //页面自动打点
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
            clickStatistics("99999_activation")
            //1.5秒后跳转
            gotoNext()
        }
        //广告配置
        AdUtil.askADConfig()
        //IP
        AdUtil.askIp(BuildConfig.versionCreateTime)

    }

    private fun gotoNext() {
        BaseConstant.mainHandler.postDelayed({
            // The delayed task can still run after the splash is closing. This check stops it from
            // opening the home screen in that case, and finish() keeps the splash out of the back
            // stack.
            if (!isFinishing) {
                startActivity(Intent(this@SplashActivity, BaseConstant.homeActivityCls))
                finish()
            }
        }, 1500)
    }
}
