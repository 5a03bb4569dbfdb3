/*
 * Shows the app-information screen, where each of three rows opens its own page: the privacy
 * policy in a web view, the service agreement, or the about screen.
 */
package com.renlalio.location.activity

import android.os.Bundle
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.baselibrary.AboutActivity
import com.renlalio.baselibrary.ui.AgreementContentActivity
import com.renlalio.baselibrary.ui.AgreementType
import com.renlalio.baselibrary.ui.WebViewActivity
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.location.R
import android.content.Intent

class AppInfoActivity:AppCompatActivity(R.layout.activity_appinfo) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initListener()
    }

    /**
     * Each listener is bound once from onCreate, and the views come from the layout passed to the
     * constructor.
     */
    private fun initListener() {
        findViewById<RelativeLayout>(R.id.privacy).setOnClickListener {
            // The click is logged before the policy page opens.
            clickStatistics("60008_my_privacy_policy")
            WebViewActivity.goToPrivacyPolicy(this)
        }

        findViewById<RelativeLayout>(R.id.yonghu).setOnClickListener {
            clickStatistics("60008_my_privacy_policy")
            // AgreementType.fuwu selects which agreement text the content screen loads.
            startActivity(AgreementContentActivity.getIntent(this, AgreementType.fuwu))
        }

        findViewById<RelativeLayout>(R.id.aboutUs).setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }
    }
}
