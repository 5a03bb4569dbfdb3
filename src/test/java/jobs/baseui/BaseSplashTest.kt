/*
 * Checks the base library's SplashActivity: nothing about push is stored before the agreement, and
 * agreeing stores it with the channel and records one analytics event. The home screen follows
 * exactly two seconds after agreeing. A second test removes the manifest's meta-data to check the
 * channel fallback and answers the ad config with a JSON null.
 */
package jobs.baseui

import android.content.Context
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.bean.ad.AdUtil
import com.renlalio.baselibrary.ui.SplashActivity
import com.renlalio.baselibrary.utils.SPUtil
import com.selvanor.location.activity.HomeActivity
import com.umeng.analytics.MobclickAgent
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BaseSplashTest : BaseUi() {

    @Test
    fun agreementThenPushAndTheHomeScreenTwoSecondsLaterWithTheAdConfigsVipFlag() {
        // Events recorded earlier are cleared, so the list holds only this start's.
        MobclickAgent.clearEvents()
        val splash = splash(false)
        val agreement = ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(R.id.yes) != null }
        assertFalse(SPUtil.getBoolean("push_agree"))

        agreement.findViewById<View>(R.id.yes).performClick()
        assertTrue(SPUtil.getBoolean("push_agree"))
        assertEquals(BaseConstant.channel, SPUtil.getString("push_channel"))
        assertEquals(listOf("99999_activation"), MobclickAgent.getEvents())
        // After 1900 ms the splash is still waiting; 100 ms more reaches the 2000 ms at which
        // HomeActivity is started.
        Host.idleFor(1_900)
        assertNull(shadowOf(splash).nextStartedActivity)
        Host.idleFor(100)
        assertEquals(HomeActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)

        // the next start (agreed already) takes the flag from the ad server again
        splash(true)
    }

    @Test
    fun noChannelInTheManifestAndNoDataInTheAdConfig() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!.metaData = null
        assertEquals("um", BaseConstant.channel)
        splash(true)
        // A JSON null config turns the VIP flag off on the next splash.
        server.adConfig = "null"
        open(SplashActivity::class.java)
        assertTrue(Host.await { !BaseConstant.isEnableVip })
        AdUtil.askADConfig() // the programs' own splash screens ask through AdUtil
        // No assertion follows: this only runs AdUtil's request on the same null answer, and fails
        // only if it throws.
        Host.settle()
    }
}
