/*
 * Tests the urgent contacts tab on each program's home screen against the stub server. open starts
 * the home activity, jumps the pager to the third page, settles and stores the UrgentFragment's
 * view in page. shown and click then work on that view, so open must run before them. Tests seed
 * server.urgent by user id, drive the add, import, delete, help and usage dialogs, and check both
 * the view switcher's texts and what the server stored.
 */
package jobs.social

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.renlalio.location.R
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

private const val EMPTY = "还没有紧急联系人。添加后，遇到危险时可一键向他们求助。"

/** Each program's UrgentFragment, the home screen's third tab. */
abstract class Urgent(private val home: Class<out Activity>) : Social() {
    /**
     * Reassigned on every open, so a test that opens twice reads the newer screen.
     */
    private lateinit var page: View

    private fun open(): Activity = open(home).get().also {
        // Without the false flag the page change would animate, and no frames run here to finish
        // it.
        it.findViewById<ViewPager>(R.id.homeViewPager).setCurrentItem(2, false) // no frames run to end a smooth scroll
        Host.settle()
        // Found by simple class name because each program has its own UrgentFragment class; single
        // fails if none or several exist.
        page = (it as FragmentActivity).supportFragmentManager.fragments
            .single { f -> f.javaClass.simpleName == "UrgentFragment" }.requireView()
    }

    private fun shown() = Host.texts(page.findViewById(R.id.urgentViewSwitcher))

    /**
     * Clicks a view inside the latest dialog.
     */
    private fun tap(id: Int) = dialog().window!!.decorView.click(id)

    @Test
    fun theListComesFromTheServerOrTheEmptyViewShows() {
        val a = Host.login(server, A)
        open()
        assertEquals(listOf(EMPTY), shown())
        server.urgent[a.user_id] = mutableListOf(B, C)
        open()
        // The second open re-reads the server after seeding: a header, then each number followed
        // by its delete text.
        assertEquals(listOf("我的紧急联系人", B, "删除", C, "删除"), shown())
    }

    @Test
    fun addTakesElevenDigitsBehindTheTrialAndRefreshesTheList() {
        val a = Host.login(server, A)
        trial()
        open()
        page.click(R.id.addUrgent)
        val add = dialog().window!!.decorView
        add.type(R.id.urgentEditText, "1380000000")
        add.click(R.id.urgentAddBtn)
        // Ten digits raise the length toast; B's eleven then pass, get stored and refresh the
        // list.
        assertEquals("请输入11位手机号码", toast())
        add.type(R.id.urgentEditText, B)
        add.click(R.id.urgentAddBtn)
        assertTrue(Host.await { shown() == listOf("我的紧急联系人", B, "删除") })
        assertEquals(listOf(B), server.urgent[a.user_id])
    }

    @Test
    fun aNonVipSeesThePayTipFirstAndThenTheMemberPage() {
        // The pay-tip switch is on, but the user has neither VIP nor trial.
        adConfig()
        Host.login(server, A)
        val screen = open()
        page.click(R.id.addUrgent)
        assertTrue("已帮您定位到ta的位置" in dialog().texts())
        tap(R.id.payTipNext)
        if (dialog().isShowing) { // 3.7 gates the add button, 5.3 the add dialog
            dialog().window!!.decorView.type(R.id.urgentEditText, B)
            tap(R.id.urgentAddBtn)
        }
        // Compared by the last segment of the class name because each program's member activity
        // lives in its own package.
        assertEquals("OpenMemberActivity", shadowOf(screen).nextStartedActivity.component!!.shortClassName.substringAfterLast('.'))
        Host.settle()
        // No urgent contact was stored for anyone.
        assertTrue(server.urgent.values.all { it.isEmpty() })
    }

    @Test
    fun aContactIsImportedAfterThePermission() {
        val a = Host.login(server, A)
        trial()
        val screen = open()
        page.click(R.id.addUrgent)
        val add = dialog().window!!.decorView
        add.click(R.id.phoneFriends)
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), allow(screen))
        add.click(R.id.phoneFriends)
        val pick = shadowOf(screen).nextStartedActivityForResult.intent
        // The spaced number is cleaned to B, and the 100 ms idle lets the result reach the edit
        // text.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, pickedContact("+86 138 0000 0002"))
        Host.idleFor(100)
        assertEquals(B, add.findViewById<EditText>(R.id.urgentEditText).text.toString())
        add.click(R.id.urgentAddBtn)
        assertTrue(Host.await { server.urgent[a.user_id] == listOf(B) })
    }

    @Test
    fun deleteAsksFirstThenTheListRefreshes() {
        val a = Host.login(server, A)
        server.urgent[a.user_id] = mutableListOf(B)
        open()
        page.click(R.id.urgentDelete)
        assertTrue("点击确认后将删除该联系人，是否删除？" in dialog().texts())
        tap(R.id.confirm)
        assertTrue(Host.await { shown() == listOf(EMPTY) })
        // An empty list remains under A's key rather than the key vanishing.
        assertEquals(emptyList<String>(), server.urgent[a.user_id])
    }

    @Test
    fun helpNeedsAContact() {
        Host.login(server, A)
        open()
        page.click(R.id.sendHelp)
        // No trial was claimed, yet the toast concerns contacts, so the contact check runs before
        // any VIP gate.
        assertEquals("请先添加紧急联系人", toast())
    }

    @Test
    fun confirmedHelpReachesEachContactWhoIsAUser() {
        val b = Host.login(server, B)
        val a = Host.login(server, A)
        trial()
        server.urgent[a.user_id] = mutableListOf(B, C) // C does not use the app
        open()
        page.click(R.id.sendHelp)
        assertTrue("是否对所有紧急联系人发出求助信息" in dialog().texts())
        tap(R.id.confirm)
        assertTrue(Host.await { toast() == "发送成功" })
        val help = server.messages.single()
        // Only B, a logged-in user, receives a type 2 help message from A; C never logged in and
        // gets none.
        assertEquals(listOf(2, a.user_id, b.user_id), listOf(help.type, help.sendout_user_id, help.receive_user_id))
    }

    @Test
    fun theUsageDialog() {
        open()
        page.click(R.id.urgentQuestion)
        // No login is needed; the dialog lists its title, usage text and both buttons in order.
        assertEquals(listOf("使用方式", "1.预先添加紧急联系人。\n\n2.紧急状态下，点击'紧急求助'发起求助。", "取消", "确定"), dialog().texts())
    }
}

@RunWith(RobolectricTestRunner::class)
class Urgent53Test : Urgent(com.selvanor.location.activity.HomeActivity::class.java)

@RunWith(RobolectricTestRunner::class)
@Config(application = com.renlalio.mybase.AppApplication::class)
class Urgent37Test : Urgent(com.renlalio.location.activity.HomeActivity::class.java)
