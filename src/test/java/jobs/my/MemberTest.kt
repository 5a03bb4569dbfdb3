/*
 * Tests the member (VIP purchase) page of both programs against the test server. MemberJobs holds
 * the checks that both programs' pages pass: the plan list, the one-time trial and the leave tip.
 * The two test classes call those checks and add cases of their own program, such as the pay
 * switch in 5.3 and an empty plan list in 3.7. No payment reaches a real pay app. The tests read
 * the orders the server recorded and, where needed, mark them paid themselves.
 */
package jobs.my

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import com.renlalio.baselibrary.bean.UserInfo2
import com.selvanor.location.R
import com.selvanor.location.activity.PhoneLoginActivity
import com.selvanor.location.model.OpenMemberViewModel
import host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.markPaid

/** The member page's jobs that both programs' pages share. */
object MemberJobs {
    /**
     * Taps a view by id anywhere in this activity's window. My.tap fails when the view has no
     * click listener.
     */
    fun Activity.tap(id: Int) = My.tap(window.decorView, id)
    fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** Plans from the server, the first one the server's last (the permanent plan), recommended and chosen. */
    fun plans(member: Activity): ViewGroup {
        val rows = My.plans(member)
        // Rows keep the server's order, permanent plan first. des holds each row's label.
        assertEquals(listOf("终身", "12个月", "6个月", "1个月"), rows.children.map { My.text(it, R.id.des) }.toList())
        // Only the first and last rows are checked for the recommendation badge: the first shows
        // it and the last does not.
        assertEquals(listOf(true, false), listOf(0, 3).map { rows.getChildAt(it).findViewById<View>(R.id.vipTuijian).visibility == View.VISIBLE })
        assertTrue(rows.getChildAt(0).isSelected)
        // Clicking a row moves the selection to that row alone, so exactly one row stays selected.
        rows.getChildAt(2).performClick()
        assertEquals(listOf(false, false, true, false), rows.children.map { it.isSelected }.toList())
        return rows
    }

    /** A trial once per user: it closes the page; a second one is refused. */
    fun trialOnce(member: Class<out Activity>) {
        // The server records the trial per user, so a second page opened by the same user gets the
        // refusal and stays open.
        val first = My.open(member)
        first.tap(R.id.tryUse)
        assertEquals("恭喜您，成功试用10分钟", My.toast())
        assertTrue(first.isFinishing && UserInfo2.isVip())
        val second = My.open(member)
        second.tap(R.id.tryUse)
        assertEquals("每个用户只能申请试用一次", My.toast())
        assertFalse(second.isFinishing)
    }

    /** The "leave" pay tip with the alert switch on, asked once. */
    fun leaveTip(member: Class<out Activity>) {
        val page = My.open(member)
        // The page intercepts finish and shows the tip instead, so it is not finishing yet.
        page.finish()
        assertFalse(page.isFinishing)
        val tip = My.dialog(R.id.payTipNext)
        assertEquals("您即将定位到好友位置", My.text(tip.window!!.decorView, R.id.dialogTitle))
        tip.findViewById<View>(R.id.closeDialog).performClick()
        // Lets the close handler run. The tip is asked only once, so the second finish then closes
        // the page.
        Host.idleFor(10)
        page.finish()
        assertTrue(page.isFinishing)
    }
}

@RunWith(RobolectricTestRunner::class)
class Member53Test {
    private val page = P53.member

    @Before fun on() {
        My.begin()
        // These tests need a user with a mobile, which the visitor session from My.begin lacks.
        Host.login(My.server, "13800138000")
    }
    @After fun off() = My.end()

    private fun open(switch: Int): Activity {
        // The switch is set before the page opens. The wait then lasts until the view model holds
        // the type whose code matches, so the visibility of the pay rows has settled.
        My.server.wePaySwitch = switch
        return My.open(page).also { Host.await { OpenMemberViewModel.weChatPayType.value?.code == switch } }
    }

    @Test
    fun plansAndUnpaidOrders() = with(MemberJobs) {
        val member = open(1)
        plans(member)
        member.tap(R.id.alipay)
        // No pay app answers in the test, so each tap leaves an unpaid order at the server and
        // ends with a toast.
        assertTrue(Host.await { My.toast() == "支付已取消" })
        member.tap(R.id.wechat)
        assertTrue(Host.await { My.toast() == "未安装微信" })
        // Sorting by pay_type gives a stable order to the two orders.
        val orders = My.server.orders.values.sortedBy { it.pay_type }
        assertEquals(listOf("ALI", "WX"), orders.map { it.pay_type })
        // Both orders are for the third row, the six-month plan that plans() selected. Its order
        // number starts with the plan label, index 2 and the user id, for example "半年会员_2_<user
        // id>_", and its price is 48.
        assertTrue(orders.all { it.order_no.startsWith("半年会员_2_${UserInfo2.userInfo!!.user_id}_") && it.now_price == 48f && !it.paid })
        assertFalse(UserInfo2.isVip())
    }

    @Test
    fun withNoUserAPayRowOpensLoginAgain() = with(MemberJobs) {
        UserInfo2.logOut()
        val member = open(1)
        // With no user, opening the page starts the login screen at once. Each pay tap starts it
        // again.
        assertEquals(PhoneLoginActivity::class.java.name, My.startedName(member))
        member.tap(R.id.alipay)
        assertEquals(PhoneLoginActivity::class.java.name, My.startedName(member))
        // Settles any request in flight before checking that no order and no toast came of it.
        Host.settle()
        assertTrue(My.server.orders.isEmpty() && My.toast() == null)
    }

    @Test
    fun weChatPayOff() = with(MemberJobs) {
        // Switch 0 hides the wechat row and leaves the alipay row selected.
        val member = open(0)
        assertFalse(member.shown(R.id.wechat))
        assertTrue(member.findViewById<View>(R.id.alipay).isSelected)
    }

    @Test
    fun lakalaOrderPaidByTheTest() = with(MemberJobs) {
        // Switch 2 makes the view model pick WeChatType.lakala. The controller is kept so the page
        // can be taken through its lifecycle later.
        My.server.wePaySwitch = 2
        val controller = Robolectric.buildActivity(page).setup()
        val member = controller.get()
        assertTrue(Host.await { OpenMemberViewModel.weChatPayType.value == OpenMemberViewModel.WeChatType.lakala })
        My.plans(member).getChildAt(0).performClick() // 终身
        member.tap(R.id.wechat)
        // The order request is asynchronous, so the test waits until the page has started an
        // activity.
        assertTrue(Host.await { org.robolectric.Shadows.shadowOf(member).peekNextStartedActivity() != null })
        val counter = My.started(member)!!
        val order = My.server.orders.values.single()
        assertEquals(Intent.ACTION_VIEW, counter.action)
        // The page opens the cashier with a VIEW intent whose query carries the URL-encoded order
        // number.
        assertTrue(counter.dataString!!.endsWith("/usercenter/payment/counter?order_no=" + java.net.URLEncoder.encode(order.order_no, "UTF-8")))
        assertFalse(order.paid)
        // paid on the cashier page (the test's own call), back on the member page: it asks for the VIP state
        My.server.markPaid(order.order_no)
        // Taking the page through pause, stop, restart and resume is what makes it ask the server
        // for the VIP state again.
        controller.pause().stop().restart().resume()
        // Polls up to 40 times. Each round idles 250 ms of looper time and sleeps 20 ms of real
        // time for the background request. runCatching turns "no such dialog" into null, and the
        // final !! fails the test if no success dialog ever shows.
        val success = (1..40).firstNotNullOfOrNull { Host.idleFor(250); Thread.sleep(20); runCatching { My.dialog(R.id.ok) }.getOrNull() }!!
        assertTrue(UserInfo2.userInfo!!.isPermanentVip)
        success.findViewById<View>(R.id.ok).performClick()
        assertTrue(member.isFinishing)
    }

    @Test
    fun trialOnce() = MemberJobs.trialOnce(page)

    @Test
    fun leaveTipWithTheAlertSwitchOn() = MemberJobs.leaveTip(page)

    @Test
    fun leaveDialogWithTheAlertSwitchOff() {
        // Alert switch off with 600 seconds, fetched again, so leaving shows the ask dialog
        // instead of the pay tip.
        My.alert(false, 600)
        val member = My.open(page)
        member.finish()
        val ask = My.dialog(R.id.cancel_action)
        ask.findViewById<View>(R.id.confirm).performClick() // 继续开通
        Host.idleFor(10)
        // Choosing to continue closes the dialog and keeps the page open.
        assertFalse(ask.isShowing || member.isFinishing)
        // The dialog is asked only once, so this finish closes the page.
        member.finish()
        assertTrue(member.isFinishing)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = com.renlalio.mybase.AppApplication::class)
class Member37Test {
    private val page = P37.member

    @Before fun on() = My.begin()
    @After fun off() = My.end()

    @Test
    fun plansAndUnpaidOrders() = with(MemberJobs) {
        Host.login(My.server, "13800138000")
        val member = My.open(page)
        plans(member)
        member.tap(R.id.alipay)
        // In 3.7 the alipay tap first toasts that the app is not installed. The cancelled toast
        // comes after the order request answers.
        assertEquals("未安装支付宝", My.toast())
        assertTrue(Host.await { My.toast() == "支付已取消" })
        member.tap(R.id.wechat)
        // The wechat order reaches the server before its toast. So the test waits for the second
        // order, then settles before reading the toast.
        assertTrue(Host.await { My.server.orders.size == 2 })
        Host.settle()
        assertEquals("未安装微信", My.toast())
        assertTrue(My.server.orders.values.all { it.order_no.startsWith("半年会员_2_") && !it.paid })
        // No success panel: the pay button stays visible and payOk stays hidden.
        assertTrue(member.shown(R.id.pay) && !member.shown(R.id.payOk))
    }

    @Test
    fun withNoUserAPayRowOpensLoginAgain() = with(MemberJobs) {
        UserInfo2.logOut()
        val member = My.open(page)
        assertEquals(PhoneLoginActivity::class.java.name, My.startedName(member))
        member.tap(R.id.alipay)
        assertEquals(PhoneLoginActivity::class.java.name, My.startedName(member))
        Host.settle()
        assertTrue(My.server.orders.isEmpty() && My.toast() == null)
    }

    @Test
    fun noPlansAtTheServerAndAPayRowTellsOfIt() = with(MemberJobs) {
        // The server answers with no plans, so the page builds no rows.
        My.server.plans = emptyList()
        val member = My.open(page)
        // check rather than assert, since this is a precondition of the tap below rather than the
        // result under test.
        check(Host.await { member.findViewById<ViewGroup>(R.id.vipListView).childCount == 0 })
        member.tap(R.id.alipay)
        assertEquals("服务异常", My.toast())
    }

    @Test
    fun trialOnce() = MemberJobs.trialOnce(page)

    @Test
    fun leaveTipWithTheAlertSwitchOn() = MemberJobs.leaveTip(page)
}
