/*
 * Drives OpenMemberActivity against the stub server: plan rows and prices, Alipay and WeChat
 * orders, the success dialog, the leave prompt, the banner on the _vivo channel, and the cases
 * with no user or no plans. A payment is completed by marking the server's order paid and then
 * handing the page the pay result. For WeChat that goes through WXPayEntryActivity.onResp, for
 * Alipay through PayTask's next result status. server, open, splash and channel come from BaseUi.
 */
package jobs.baseui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alipay.sdk.app.PayTask
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.ui.OpenMemberActivity
import com.selvanor.location.activity.PhoneLoginActivity
import com.selvanor.location.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import host.Host
import host.forgetEarlierScreens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.markPaid

@RunWith(RobolectricTestRunner::class)
class BaseMemberTest : BaseUi() {

    /** The member page of a logged-in user, its plans loaded. */
    private fun page(): OpenMemberActivity {
        Host.login(server, "13700137000")
        return open(OpenMemberActivity::class.java).also {
            // Waits until the four plan rows the server offers are laid out, so each test starts
            // from a loaded page.
            check(Host.await { rows(it).childCount == 4 })
        }
    }

    private fun rows(page: OpenMemberActivity) = page.findViewById<ViewGroup>(R.id.vipListView)
    private fun prices(page: OpenMemberActivity) =
        listOf(R.id.wechatPrice, R.id.alipayPrice).map { page.findViewById<TextView>(it).text.toString() }
    private fun shownText(text: String): Boolean {
        // Idles first so a dialog posted to the main looper is showing before the latest one is
        // read; with no showing dialog the answer is false.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { Host.texts(it.window!!.decorView) }.orEmpty().contains(text)
    }

    @Test
    fun plansFromTheServerAndTheSelectedPlansPriceInBothPayRows() {
        val page = page()
        assertEquals("终身", rows(page).getChildAt(0).findViewById<TextView>(R.id.des).text)
        // The first row is preselected, so both pay rows show its 78.0; clicking the fourth row
        // moves the selection and both prices to 18.0.
        assertEquals(listOf("￥78.0", "￥78.0"), prices(page))
        rows(page).getChildAt(3).performClick()
        assertTrue(rows(page).getChildAt(3).isSelected)
        assertFalse(rows(page).getChildAt(0).isSelected)
        assertEquals(listOf("￥18.0", "￥18.0"), prices(page))
    }

    @Test
    fun alipayAndWeChatOrdersAtTheServerStayUnpaid() {
        val page = page()
        page.findViewById<View>(R.id.alipay).performClick()
        assertTrue(Host.await { ShadowToast.getTextOfLatestToast() == "支付已取消" })
        page.findViewById<View>(R.id.wechat).performClick()
        // the page's own "未安装…" toast for each, then the handler's answer to each order
        assertTrue(Host.await { ShadowToast.shownToastCount() == 4 })
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast())
        assertEquals(setOf("ALI", "WX"), server.orders.values.map { it.pay_type }.toSet())
        // Both orders used the preselected plan at 78 and, never paid, left the session without
        // VIP.
        assertTrue(server.orders.values.all { !it.paid && it.now_price == 78f })
        assertFalse(UserInfo2.isVip)
    }

    @Test
    fun weChatsPaySuccessShowsTheSuccessDialogAndLeavingNeedsNoPrompt() {
        // Pages from earlier tests still observe the static result; removing them leaves only this
        // page to react to the results below.
        WXPayEntryActivity.wechatPayResult.forgetEarlierScreens()
        val page = page()
        // the order is made at the server (WeChat itself is missing here); the test pays it there
        page.findViewById<View>(R.id.wechat).performClick()
        check(Host.await { server.orders.isNotEmpty() })
        server.markPaid(server.orders.keys.single())
        // Only create() runs, so the launch intent goes to handleIntent once; onResp is then
        // called directly with responses built here.
        val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java).create().get()
        entry.onResp(PayResp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
        // A cancel posts false and shows no dialog; only ERR_OK brings up the success dialog.
        assertFalse(shownText("开通成功"))
        entry.onResp(PayResp().apply { errCode = BaseResp.ErrCode.ERR_OK })
        assertTrue(shownText("开通成功"))
        // The session is asked for again in the background, so the permanent VIP flag has to be
        // awaited.
        assertTrue(Host.await { UserInfo2.userInfo!!.isPermanentVip })
        page.finish()
        // After a purchase, finish() closes the page directly, with no leave prompt.
        assertTrue(page.isFinishing)
    }

    @Test
    fun aPaidAlipayOrderShowsTheSuccessDialogAndReachesTheSession() {
        val page = page()
        page.findViewById<View>(R.id.alipay).performClick()
        repeat(1000) { if (server.orders.isEmpty()) Thread.sleep(10) } // the app hears of it once paid
        server.markPaid(server.orders.keys.single())
        // Set only once the order exists and is marked paid, so the status the page gets matches
        // an order already paid at the server.
        PayTask.nextResultStatus = "9000"
        assertTrue(Host.await { shownText("开通成功") })
        assertTrue(Host.await { UserInfo2.userInfo!!.isPermanentVip })
    }

    @Test
    fun leavingAsksOnceAndCancelLeavesAtOnce() {
        val page = page()
        page.finish() // what a back press calls on a device (Robolectric's back press finishes without it)
        val ask = ShadowDialog.getLatestDialog()
        assertTrue(shownText("确定要离开吗？"))
        ask.findViewById<View>(R.id.confirm).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Confirm only closes the prompt and keeps the page; the second finish() below then closes
        // it without asking.
        assertFalse(ask.isShowing || page.isFinishing)
        page.finish()
        assertTrue(page.isFinishing)

        val other = open(OpenMemberActivity::class.java)
        other.finish()
        assertNotSame(ask, ShadowDialog.getLatestDialog())
        // A new page asks again, and its cancel button leaves at once.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cancel_action).performClick()
        assertTrue(other.isFinishing)
    }

    @Test
    fun vivoBannerOnlyWhileVipIsDisabled() {
        channel("_vivo")
        splash(false)
        val page = page()
        val banner = page.findViewById<View>(R.id.tipDowning)
        // Under splash(false) the banner shows and its close button hides it; under splash(true) a
        // new page never shows it.
        assertEquals(View.VISIBLE, banner.visibility)
        page.findViewById<View>(R.id.closeTip).performClick()
        assertEquals(View.GONE, banner.visibility)

        splash(true)
        val next = open(OpenMemberActivity::class.java)
        assertEquals(View.GONE, next.findViewById<View>(R.id.tipDowning).visibility)
    }

    @Test
    fun withNoUserLoginOpensAndAPayRowOpensItAgain() {
        val page = open(OpenMemberActivity::class.java)
        // Without a user, the page starts the program's PhoneLoginActivity on opening, and a pay
        // row starts it again instead of placing an order.
        assertEquals(PhoneLoginActivity::class.java.name, shadowOf(page).nextStartedActivity.component?.className)
        page.findViewById<View>(R.id.alipay).performClick()
        assertEquals(PhoneLoginActivity::class.java.name, shadowOf(page).nextStartedActivity.component?.className)
        Host.settle()
        assertTrue(server.orders.isEmpty() && ShadowToast.getLatestToast() == null)
    }

    @Test
    fun noPlansAtTheServerAndAPayRowTellsOfIt() {
        server.plans = emptyList()
        Host.login(server, "13700137000")
        val page = open(OpenMemberActivity::class.java)
        // With no plans at the server the list stays empty, and a pay row answers with the 服务异常
        // toast.
        check(Host.await { rows(page).childCount == 0 })
        page.findViewById<View>(R.id.alipay).performClick()
        assertEquals("服务异常", ShadowToast.getTextOfLatestToast())
    }
}
