/*
 * Drives the base library's SignActivity: password login, registering and retrieving a password
 * through RegisterActivity with codes from the stub server's SMS outbox, and the WeChat and QQ
 * buttons on a device without those apps. After a password login the screen finishes and opens the
 * member page, unless the user has already paid. sign is opened lazily, once per test, and the
 * helpers type into it unless another screen is passed.
 */
package jobs.baseui

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.ui.OpenMemberActivity
import com.renlalio.baselibrary.ui.RegisterActivity
import com.renlalio.baselibrary.ui.SignActivity
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import stubserver.markPaid

@RunWith(RobolectricTestRunner::class)
class BaseSignTest : BaseUi() {
    private val mobile = "13900139000"
    private val sign by lazy { open(SignActivity::class.java) }

    private fun type(name: String, password: String, on: SignActivity = sign) {
        on.findViewById<EditText>(R.id.userNameEdit).setText(name)
        on.findViewById<EditText>(R.id.userPasswordEdit).setText(password)
    }

    private fun signIn(password: String, on: SignActivity = sign, name: String = mobile) {
        type(name, password, on)
        on.findViewById<View>(R.id.sign).performClick()
    }

    /** RegisterActivity opened by [button]: the mobile, the SMS code from the server's outbox, [password]. */
    private fun account(button: Int, password: String): String {
        // The button decides the page's mode, which is read back from registerTitle: signIn gives
        // 注册账号 and retrievePassword gives 找回密码.
        sign.findViewById<View>(button).performClick()
        val page = Host.next(sign)
        page.findViewById<EditText>(R.id.registerPhone).setText(mobile)
        page.findViewById<View>(R.id.registerGetCode).performClick()
        // The code is read only after the server has sent one for this mobile.
        check(Host.await { server.smsOutbox[mobile] != null })
        page.findViewById<EditText>(R.id.registerCode).setText(server.smsOutbox[mobile])
        page.findViewById<EditText>(R.id.registerPassword).setText(password)
        page.findViewById<View>(R.id.registerSubmit).performClick()
        assertTrue(Host.await { page.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        return page.findViewById<TextView>(R.id.registerTitle).text.toString()
    }

    @Test
    fun loginActsOnlyWithBothFieldsAndElevenDigits() {
        // Ten digits and an empty password: the click does nothing at all, not even a toast.
        type("1390013900", "")
        sign.findViewById<View>(R.id.sign).performClick()
        assertEquals(0, ShadowToast.shownToastCount())
        type("1390013900", "pw")
        // With both fields filled, the same ten digits get the eleven-digit warning.
        sign.findViewById<View>(R.id.sign).performClick()
        assertEquals("请输入11位的手机号", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun registerThenPasswordLoginOpensTheMemberPageAndCloses() {
        assertEquals("注册账号", account(R.id.signIn, "pw1"))
        signIn("pw1")
        assertTrue(Host.await { sign.isFinishing })
        assertEquals(mobile, UserInfo2.userInfo?.user_mobile)
        assertEquals(OpenMemberActivity::class.java.name, shadowOf(sign).nextStartedActivity.component?.className)

        // logged out, the sign-in screen opened again waits for a login of its own: a second account
        UserInfo2.logOut()
        val again = open(SignActivity::class.java)
        Host.settle()
        assertFalse(again.isFinishing)
        server.users[99] = StubServer.User(99, "13900139001")
        server.passwords["13900139001"] = "pw2"
        signIn("pw2", again, "13900139001")
        assertTrue(Host.await { again.isFinishing })
        assertEquals("13900139001", UserInfo2.userInfo?.user_mobile)
    }

    @Test
    fun retrievedPasswordReplacesTheOldOne() {
        account(R.id.signIn, "pw1")
        assertEquals("找回密码", account(R.id.retrievePassword, "pw2"))
        // The old password is rejected with the 手机号或密码错误 toast, and the screen stays open.
        signIn("pw1")
        assertTrue(Host.await { ShadowToast.getTextOfLatestToast() == "手机号或密码错误" })
        assertFalse(sign.isFinishing)
        signIn("pw2")
        assertTrue(Host.await { sign.isFinishing })
    }

    @Test
    fun aPaidMembersLoginClosesWithoutTheMemberPage() {
        account(R.id.signIn, "pw1")
        Host.login(server, mobile)
        val page = open(OpenMemberActivity::class.java)
        check(Host.await { page.findViewById<android.view.ViewGroup>(R.id.vipListView).childCount == 4 })
        page.findViewById<View>(R.id.alipay).performClick()
        check(Host.await { server.orders.isNotEmpty() })
        // The plan is paid at the server before the password login, so that login sees a paying
        // member.
        server.markPaid(server.orders.keys.single())

        signIn("pw1")
        assertTrue(Host.await { sign.isFinishing })
        // A paying member's login finishes the screen without starting the member page.
        assertNull(shadowOf(sign).nextStartedActivity)
    }

    @Test
    fun weChatAndQqWithoutTheirAppsLogNoOneIn() {
        sign.findViewById<View>(R.id.weIcon).performClick()
        // WeChat answers at once with a toast; QQ shows none but, given time, still logs no one
        // in.
        assertEquals("您的设备未安装微信客户端", ShadowToast.getTextOfLatestToast())
        sign.findViewById<View>(R.id.qqIcon).performClick()
        Host.settle()
        assertNull(UserInfo2.userInfo)
        assertFalse(sign.isFinishing)
    }
}
