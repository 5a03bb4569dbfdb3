/*
 * Drives the login flows against the test server. These are one-click login, which reads the SIM
 * line number; SMS login, with its validation, countdown and code check; and the login prompt on
 * the home pager. My.begin gives each test a fresh server and a visitor session, and My.end
 * settles pending requests before stopping the server. sim must run before the screen that reads
 * the number is opened. Results are read from toasts, UserInfo2's current user and the activity's
 * finishing state, with Host.await polling for answers that arrive asynchronously.
 */
package jobs.my

import android.Manifest
import android.content.Context
import android.telephony.TelephonyManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.renlalio.baselibrary.bean.UserInfo2
import com.selvanor.location.R
import com.selvanor.location.activity.PhoneLoginActivity
import host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** SMS login, one-click login and the login prompt (the 5.3 program; 3.7 calls the same classes). */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before fun on() = My.begin()
    @After fun off() = My.end()

    /** The device reports this SIM line number (the number-auth service reads it). */
    private fun sim(number: String) {
        val app = RuntimeEnvironment.getApplication()
        // Without this permission the line number cannot be read from TelephonyManager.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setLine1Number(number)
    }

    @Test
    fun oneClickLoginWithASimNumber() {
        // The visitor's id is kept so the last checks can show that one-click login adds the
        // mobile to the same user rather than making a new one.
        val visitor = UserInfo2.userInfo!!.user_id
        sim("13900139000")
        val home = My.open(P53.home)
        My.tap(My.myTab(home), R.id.loginInfo)
        assertTrue(Host.await { UserInfo2.userInfo?.user_mobile == "13900139000" })
        assertEquals("登录成功", My.toast())
        assertEquals(visitor, UserInfo2.userInfo!!.user_id)
        // No activity was started, so the login finished in place without opening the SMS screen.
        assertNull(My.started(home))
    }

    @Test
    fun smsLogin() {
        val login = My.open(PhoneLoginActivity::class.java)
        assertFalse(login.isFinishing) // the visitor stays to log in
        fun type(id: Int, text: String) = login.findViewById<EditText>(id).setText(text)
        fun tap(id: Int) = My.tap(login.window.decorView, id)
        val getCode = login.findViewById<TextView>(R.id.getVerifyCode)
        // No SIM number is set in this test, so one-click login fails and the toast sends the user
        // to code login.
        tap(R.id.oneLogin)
        Host.idleFor(100)
        assertEquals("一键登录失败，请使用验证码登录", My.toast())

        // Ten digits are refused locally by length, so no request is sent.
        type(R.id.inputPhoneNumber, "1380013800")
        tap(R.id.getVerifyCode)
        assertEquals("请输入11位的手机号", My.toast())
        // Eleven characters pass the length check, so a request goes out. The button is disabled
        // while it runs and enabled again once the server refuses the number.
        type(R.id.inputPhoneNumber, "2380013800x")
        tap(R.id.getVerifyCode)
        assertFalse(getCode.isEnabled)
        assertTrue(Host.await { getCode.isEnabled })
        assertEquals("验证码发送失败，手机号格式不正确", My.toast())
        type(R.id.inputPhoneNumber, "13800138000")
        tap(R.id.getVerifyCode)
        // A valid number starts the countdown. Awaiting the step from 60 to 59 shows that the
        // timer ticks while the button stays disabled.
        assertTrue(Host.await { getCode.text == "60s后重新获取" })
        assertEquals("验证码已成功发送到你的手机上", My.toast())
        assertTrue(Host.await { getCode.text == "59s后重新获取" })
        assertFalse(getCode.isEnabled)

        // Login is refused first until the protocol box is ticked, and then until a code has been
        // typed.
        tap(R.id.toLogin)
        assertEquals("请先同意用户协议", My.toast())
        tap(R.id.protocol)
        tap(R.id.toLogin)
        assertEquals("请输入验证码", My.toast())
        // The server keeps each sent code keyed by the number it went to. getValue fails if
        // nothing was sent to this number.
        val code = My.server.smsOutbox.getValue("13800138000")
        // A prefixed code is wrong, so the server refuses it and the screen stays open.
        type(R.id.inputVerifyCode, "x$code")
        tap(R.id.toLogin)
        assertTrue(Host.await { My.toast() == "验证码错误" })
        assertFalse(login.isFinishing)
        type(R.id.inputVerifyCode, code)
        tap(R.id.toLogin)
        assertTrue(Host.await { login.isFinishing })
        assertEquals("13800138000", UserInfo2.userInfo!!.user_mobile)
    }

    @Test
    fun loginPrompt() {
        UserInfo2.logOut()
        sim("13900139000")
        val home = My.open(P53.home)
        home.findViewById<ViewPager>(R.id.homeViewPager).currentItem = 2 // 紧急: asks a user that is not logged in
        Host.idleFor(100)
        // The prompt is taken as the latest showing dialog that has a confirm button.
        val prompt = My.dialog(R.id.confirm)
        assertTrue("请先登录" in Host.texts(prompt.window!!.decorView))
        prompt.findViewById<View>(R.id.confirm).performClick()
        assertFalse(prompt.isShowing)
        // Confirming logs in with the SIM number set above.
        assertTrue(Host.await { UserInfo2.userInfo?.user_mobile == "13900139000" })
    }
}
