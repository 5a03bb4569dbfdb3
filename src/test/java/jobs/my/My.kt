/*
 * Gives the jobs.my tests their shared steps: per-test server and session setup, ad config
 * fetching, screen and dialog lookup, and a full plan purchase. begin must run before anything
 * reads server, which is lateinit. end must run after every test so that late answers do not reach
 * the next test's server. Lookups read Robolectric shadows: the latest toast, the next started
 * activity and the list of shown dialogs. Reading the next started activity also removes it. buy
 * ties the member page, the server's order map and the PayTask result together.
 */
package jobs.my

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.alipay.sdk.app.PayTask
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.AdUtil
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.utils.SPUtil
import org.json.JSONObject
import com.selvanor.location.R
import host.Host
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import stubserver.markPaid

/** Helpers of the tests in this package: a fresh server and session a test, screens, dialogs, a paid order. */
object My {
    /**
     * Replaced in every begin. Reading it before the first begin throws.
     */
    lateinit var server: StubServer

    /**
     * Fresh server, then what each program's start does: the ad config fetched and the device's own
     * visitor login (the session outlives the per-test application, so it is logged out first).
     */
    fun begin() {
        server = StubServer.start()
        Host.giveDeviceId()
        UserInfo2.logOut()
        ads()
        UserInfo2.visitorLogin()
        // The visitor login answers asynchronously. check fails the test if no user ever appears.
        check(Host.await { UserInfo2.userInfo != null })
    }

    /** The server's ad config, [edit]ed, fetched as the splash does. */
    fun ads(edit: (String) -> String = { it }) {
        // edit gets the server's current config string and returns the new one. The default
        // returns it unchanged.
        server.adConfig = edit(server.adConfig)
        AdUtil.askADConfig()
        val pages = JSONObject(server.adConfig)
        // Waits until each PagerEnum key is stored in SPUtil as exactly that page's JSON object. A
        // key missing from the config makes getJSONObject throw.
        check(Host.await { PagerEnum.values().all { SPUtil.getString(it.key) == pages.getJSONObject(it.key).toString() } })
    }

    fun end() {
        Host.settle() // the requests in flight answer in this test, not in the next one
        server.stop()
    }

    /** The pay-tip ("对话框") switch and its seconds in the server's ad config, fetched again. */
    fun alert(on: Boolean, seconds: Int) = ads {
        // Replaces native_screen inside alert_page. For example, alert(false, 600) stores status
        // false and times 600, then fetches the config again.
        JSONObject(it).apply { getJSONObject("alert_page").put("native_screen", JSONObject().put("status", on).put("times", seconds)) }.toString()
    }

    /**
     * setup takes the activity through create, start, post-create, resume and visible before
     * returning it.
     */
    fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(cls, intent).setup().get()

    /** The home screen's "我的" tab. */
    fun myTab(home: FragmentActivity): View {
        // Page 3 of the home pager holds the tab. Idling lets the fragment build its view before
        // it is looked up.
        home.findViewById<ViewPager>(R.id.homeViewPager).currentItem = 3
        Host.idleFor(100)
        // The last fragment with that simple name is taken, because the manager holds other
        // fragments too.
        return home.supportFragmentManager.fragments.last { it.javaClass.simpleName == "MyFragment" }.requireView()
    }

    fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()
    /**
     * performClick returns false when no listener ran, so check turns a dead row into a failure.
     */
    fun tap(root: View, id: Int) = check(root.findViewById<View>(id).performClick())
    fun toast(): String? = ShadowToast.getTextOfLatestToast()
    /**
     * Reading removes the intent from the shadow's queue. A second call returns the next intent,
     * or null.
     */
    fun started(from: Activity): Intent? = shadowOf(from).nextStartedActivity
    fun startedName(from: Activity) = started(from)?.component?.className

    /** The last shown dialog holding [id]. */
    fun dialog(id: Int): Dialog = ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(id) != null }

    /** The member page's plan rows, once the server's plans arrived. */
    fun plans(member: Activity): android.view.ViewGroup =
        member.findViewById<android.view.ViewGroup>(R.id.vipListView).also { rows -> check(Host.await { rows.childCount == 4 }) }

    /**
     * Buys plan [index] with Alipay on a member page: the test pays the order at the server, Alipay
     * answers paid, and the page shows its success (5.3's dialog, 3.7's 支付成功 panel).
     */
    fun buy(member: Activity, index: Int): String {
        plans(member)
        // The order keys and the dialog count are taken before the tap, so the new order and any
        // new dialog can be told apart.
        val before = server.orders.keys.toSet()
        val dialogs = ShadowDialog.getShownDialogs().size
        member.findViewById<android.view.ViewGroup>(R.id.vipListView).getChildAt(index).performClick()
        tap(member.window.decorView, R.id.alipay)
        // the main looper waits meanwhile: the app hears of its order only once it is paid
        repeat(1000) { if (server.orders.size == before.size) Thread.sleep(10) }
        // single fails if the tap made no order or more than one.
        val order = (server.orders.keys - before).single()
        server.markPaid(order)
        PayTask.nextResultStatus = "9000"
        // Either success form counts: the payOk panel shown, or a showing dialog with an ok button
        // among those that appeared after the count taken above.
        check(Host.await {
            member.findViewById<View>(R.id.payOk).isShown ||
                ShadowDialog.getShownDialogs().drop(dialogs).any { it.isShowing && it.findViewById<View>(R.id.ok) != null }
        })
        return order
    }
}
