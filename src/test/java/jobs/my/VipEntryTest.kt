/*
 * Holds the shared test bodies for two programs. VipEntry53Test and VipEntry37Test each pass in
 * their own splash class, Program and vipFun, so each program runs the same checks. payTipOnEntry
 * drives a cold start from splash to home and checks the entry pay tip once. It then checks
 * whether the tip comes back after a spell in the background, before and after the visitor buys
 * VIP. vipGate calls the supplied gate under three session states and counts how often the guarded
 * action runs. Both jobs depend on the static state that newProcess resets and on My.begin and
 * My.end around each test.
 */
package jobs.my

import android.app.Activity
import android.app.Dialog
import android.view.View
import androidx.activity.ComponentActivity
import com.renlalio.baselibrary.LifecycleCallbacks
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.selvanor.location.R
import com.selvanor.location.activity.PhoneLoginActivity
import com.renlalio.location.vipFun as vipFun37
import com.selvanor.location.vipFun as vipFun53
import host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The pay tip on entry (EnterAppPayDialogUtil) and the VIP gate (vipFun), each program's own. */
object VipEntryJobs {
    /**
     * Robolectric runs every test in one process, and a cold start is a new one: this puts back what
     * EnterAppPayDialogUtil and LifecycleCallbacks hold when a process starts (no home screen seen
     * yet, no activity started). Earlier tests' activities are never stopped, so they would count.
     */
    private fun newProcess() {
        // Both programs' singletons are reset, not only the running one's, so whichever one this
        // test class uses starts with isOpenApp set to true.
        listOf(com.selvanor.location.dialog.EnterAppPayDialogUtil, com.renlalio.location.dialog.EnterAppPayDialogUtil)
            .forEach { set(it, "isOpenApp", true) }
        set(LifecycleCallbacks.instance, "started", 0)
        set(LifecycleCallbacks.instance, "backgroundSince", 0L)
    }

    /**
     * getDeclaredField only sees fields declared on the object's own runtime class, and
     * isAccessible lets non-public fields be written. A wrong name throws NoSuchFieldException and
     * fails the test.
     */
    private fun set(owner: Any, field: String, value: Any) =
        owner.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(owner, value)

    /**
     * ShadowDialog keeps every dialog shown during the test. The isShowing filter drops dismissed
     * ones, and the payTipNext lookup drops every dialog that is not a pay tip.
     */
    private fun tips(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing && it.findViewById<View>(R.id.payTipNext) != null }

    fun payTipOnEntry(splash: Class<out Activity>, p: Program) {
        My.alert(true, 1)
        newProcess()
        val start = Robolectric.buildActivity(splash).setup()
        // The yes click and the idle must both happen before nextStartedActivity is read, because
        // that started intent is what home is built from.
        My.dialog(R.id.yes).findViewById<View>(R.id.yes).performClick()
        Host.idleFor(2_000)
        // Home gets the splash's own intent, extras included, and the splash is then torn down as
        // a finished screen would be.
        val home = Robolectric.buildActivity(p.home, shadowOf(start.get()).nextStartedActivity).setup()
        start.pause().stop().destroy()
        // single() fails on zero tips or several, so this asserts exactly one tip on entry.
        val tip = tips().single()
        assertEquals("原来ta都去过这些地方", My.text(tip.window!!.decorView, R.id.dialogTitle))
        tip.findViewById<View>(R.id.payTipNext).performClick()
        assertFalse(tip.isShowing)
        assertEquals(p.member.name, My.startedName(home.get())) // openVip: the visitor is no VIP

        // pause and stop send home to the background, the real sleep lets wall-clock time pass,
        // and restart and resume bring it back, after which tips() is read.
        fun background(millis: Long) {
            home.pause().stop()
            Thread.sleep(millis)
            home.restart().resume()
        }
        // A zero-length absence must show no tip, so the tip depends on time spent away and not
        // merely on returning.
        background(0)
        assertTrue(tips().isEmpty())
        background(1_100) // more than the configured second
        // The tip is dismissed rather than clicked, so no member page is started before the
        // purchase.
        tips().single().dismiss()

        // a VIP never sees it
        val member = Robolectric.buildActivity(p.member).setup()
        My.buy(member.get(), 0)
        member.pause().stop().destroy()
        // The purchase is awaited through UserInfo2 so that the last background spell runs with
        // the user already VIP.
        assertTrue(Host.await { UserInfo2.userInfo!!.isVip })
        background(1_100)
        // The same 1_100 ms absence that produced a tip earlier now produces none, which isolates
        // VIP status as the cause.
        assertTrue(tips().isEmpty())
    }

    /** No user: login; active trial: the action; else the member page. */
    fun vipGate(p: Program, gate: ComponentActivity.(() -> Unit) -> Unit) {
        val home = My.open(p.home) as ComponentActivity
        // Counts runs of the guarded action: it must stay 0 through the login and member-page
        // cases and reach 1 only after the trial.
        var runs = 0
        UserInfo2.logOut()
        home.gate { runs++ }
        // The 100 ms idle lets the login screen's start land before it is read.
        Host.idleFor(100)
        assertEquals(PhoneLoginActivity::class.java.name, My.startedName(home))
        Host.login(My.server, "13800138000")
        home.gate { runs++ }
        assertEquals(p.member.name, My.startedName(home))
        // The callback asserts that the trial was granted. The third gate call must then run the
        // action and start no screen.
        PagerEnum.tryTrial { ok, _ -> assertTrue(ok) }
        home.gate { runs++ }
        assertEquals(1, runs)
        assertNull(My.started(home))
    }
}

@RunWith(RobolectricTestRunner::class)
class VipEntry53Test {
    @Before fun on() = My.begin()
    @After fun off() = My.end()

    @Test fun payTipOnEntry() = VipEntryJobs.payTipOnEntry(com.selvanor.location.SplashActivity::class.java, P53)
    /**
     * Inside the lambda the receiver is the home activity and it is the counting action, so the
     * program's gate gets both.
     */
    @Test fun vipGate() = VipEntryJobs.vipGate(P53) { vipFun53(it) }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = com.renlalio.mybase.AppApplication::class)
class VipEntry37Test {
    @Before fun on() = My.begin()
    @After fun off() = My.end()

    @Test fun payTipOnEntry() = VipEntryJobs.payTipOnEntry(com.renlalio.mybase.SplashActivity::class.java, P37)
    @Test fun vipGate() = VipEntryJobs.vipGate(P37) { vipFun37(it) }
}
