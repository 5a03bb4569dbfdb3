/*
 * Runs the 我的 tab's jobs in both programs. Each job in MyTabJobs takes a Program holding that
 * program's home, member and tutorial screens. MyTab53Test and MyTab37Test call every job once,
 * with P53 and P37 respectively, and the latter runs under the 3.7 application class. A job opens
 * the home screen, selects the tab with My.myTab and reads the tab's rows as the session moves
 * through visitor, login, logout, trial, a bought month and the permanent plan. Logins go through
 * Host.login and purchases through My.buy, both against the server that My.begin started.
 */
package jobs.my

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.selvanor.location.R
import com.selvanor.location.activity.PhoneLoginActivity
import host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.text.SimpleDateFormat
import java.util.Locale

/** What differs between the two programs for these jobs: their own screens. */
class Program(val home: Class<out FragmentActivity>, val member: Class<out Activity>, val tutorials: Class<out Activity>)

/**
 * The 5.3 program's screens, from the selvanor packages.
 */
val P53 = Program(
    com.selvanor.location.activity.HomeActivity::class.java,
    com.selvanor.location.activity.OpenMemberActivity::class.java,
    com.selvanor.location.activity.UseTutorialsActivity::class.java
)
/**
 * The 3.7 program's screens. Their tests also set the 3.7 application class in Config.
 */
val P37 = Program(
    com.renlalio.location.activity.HomeActivity::class.java,
    com.renlalio.location.activity.OpenMemberActivity::class.java,
    com.renlalio.location.activity.UseTutorialsActivity::class.java
)

/** The "我的" tab's jobs, the same in both programs (each program has its own MyFragment). */
object MyTabJobs {
    /**
     * The name, login-state and VIP-grade rows, read in that order.
     */
    private fun states(tab: View) = listOf(R.id.userName, R.id.userState, R.id.vipGrade).map { My.text(tab, it) }

    fun loginAndLogout(p: Program) {
        val home = My.open(p.home)
        val tab = My.myTab(home)
        // A fresh visitor shows the login prompt as the name but counts as logged in.
        assertEquals(listOf("点击登录", "已登录", "会员中心"), states(tab))
        // the visitor has no mobile: a tap logs in; without a SIM number, one-click login falls back to SMS login
        My.tap(tab, R.id.loginInfo)
        Host.idleFor(100)
        assertEquals(PhoneLoginActivity::class.java.name, My.startedName(home))
        // A long press on the icon toasts the user id.
        assertTrue(tab.findViewById<View>(R.id.userIcon).performLongClick())
        assertEquals("${UserInfo2.userInfo!!.user_id}", My.toast())

        Host.login(My.server, "13800138000")
        Host.idleFor(100)
        // After login, the name row shows the mobile.
        assertEquals(listOf("13800138000", "已登录", "会员中心"), states(tab))
        My.tap(tab, R.id.loginInfo)
        // Logout asks first. The positive button confirms it.
        val confirm = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("确定要退出登录吗？", org.robolectric.Shadows.shadowOf(confirm).message)
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idleFor(100)
        assertNull(UserInfo2.userInfo)
        // Logged out: userInfo is null and the state row changes, while the grade row keeps its
        // label.
        assertEquals(listOf("点击登录", "未登录", "会员中心"), states(tab))
        // with no user, the VIP row asks for a login as well
        My.tap(tab, R.id.openHuiy)
        Host.idleFor(100)
        assertEquals(PhoneLoginActivity::class.java.name, My.startedName(home))
    }

    fun vipStates(p: Program) {
        Host.login(My.server, "13800138000")
        // The controller is kept so the home can be paused and resumed once the member page has
        // closed.
        val home = Robolectric.buildActivity(p.home).setup()
        val tab = My.myTab(home.get())
        My.tap(tab, R.id.openHuiy)
        assertEquals(p.member.name, My.startedName(home.get()))
        val member = My.open(p.member)
        My.plans(member)
        My.tap(member.window.decorView, R.id.tryUse)
        assertEquals("恭喜您，成功试用10分钟", My.toast())
        assertTrue(member.isFinishing)
        // Resuming the home makes the tab refresh its VIP rows after the trial.
        home.pause().resume()
        assertEquals("试用会员", My.text(tab, R.id.vipGrade))
        // A trial shows its expiry from PagerEnum.trialExpireTime as month-day and time of day. A
        // bought plan below shows a year-month-day date instead.
        assertEquals(SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(PagerEnum.trialExpireTime()), My.text(tab, R.id.vipValidity))

        // a month bought (the test pays the order at the server): the tab shows it right after the success
        My.buy(My.open(p.member), 3)
        // Index 3 is the one-month plan in the rows' order, so the grade changes and the validity
        // shows the user's vipExpire.
        assertTrue(Host.await { My.text(tab, R.id.vipGrade) == "会员用户" })
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(UserInfo2.userInfo!!.vipExpire), My.text(tab, R.id.vipValidity))

        // Index 0 is the permanent plan. Afterwards the VIP row only toasts and starts no screen.
        My.buy(My.open(p.member), 0)
        assertTrue(Host.await { My.text(tab, R.id.vipGrade) == "永久VIP" })
        assertEquals("永久会员", My.text(tab, R.id.vipValidity))
        My.tap(tab, R.id.openHuiy)
        assertEquals("您已经是永久会员", My.toast())
        assertNull(My.started(home.get()))
    }

    fun share(p: Program) {
        Host.login(My.server, "13800138000")
        val home = My.open(p.home)
        My.tap(My.myTab(home), R.id.shareFriend)
        // The share intent is started only after an asynchronous step, so the test waits for it.
        assertTrue(Host.await { org.robolectric.Shadows.shadowOf(home).peekNextStartedActivity() != null })
        val sent = My.started(home)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        val text = sent.getStringExtra(Intent.EXTRA_TEXT)!!
        // The text holds the user's mobile and ends with a download path whose inviter is the user
        // id. The text itself is the failure message.
        assertTrue(text, "13800138000" in text && text.endsWith("/weilaixing/share/download?inviter=${UserInfo2.userInfo!!.user_id}"))
    }

    fun tutorials(p: Program) {
        val home = My.open(p.home)
        My.tap(My.myTab(home), R.id.useTutorial)
        val tutorials = Host.next(home)
        // The started screen must be this program's own tutorial class.
        assertEquals(p.tutorials, tutorials.javaClass)
        val tabs = tutorials.findViewById<TabLayout>(R.id.useTabLayout)
        // Four tabs, each title read from the tab's custom view.
        assertEquals(listOf("添加好友", "删除好友", "好友轨迹", "紧急警报"),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.customView!!.findViewById<TextView>(R.id.useTabTitle).text })
        assertEquals(4, tutorials.findViewById<ViewPager>(R.id.useViewPager).adapter!!.count)
        val page = tutorials.findViewById<ViewGroup>(R.id.useViewPager).getChildAt(0)
        // A positive height means an explicit pixel size, since MATCH_PARENT and WRAP_CONTENT are
        // negative constants.
        assertTrue(page.findViewById<View>(R.id.tabItemContent).layoutParams.height > 0)
    }
}

@RunWith(RobolectricTestRunner::class)
class MyTab53Test {
    @Before fun on() = My.begin()
    @After fun off() = My.end()

    @Test fun loginAndLogout() = MyTabJobs.loginAndLogout(P53)
    @Test fun vipStates() = MyTabJobs.vipStates(P53)
    @Test fun share() = MyTabJobs.share(P53)
    @Test fun tutorials() = MyTabJobs.tutorials(P53)
}

@RunWith(RobolectricTestRunner::class)
@Config(application = com.renlalio.mybase.AppApplication::class)
class MyTab37Test {
    @Before fun on() = My.begin()
    @After fun off() = My.end()

    @Test fun loginAndLogout() = MyTabJobs.loginAndLogout(P37)
    @Test fun vipStates() = MyTabJobs.vipStates(P37)
    @Test fun share() = MyTabJobs.share(P37)
    @Test fun tutorials() = MyTabJobs.tutorials(P37)
}
