/*
 * Exercises the session held by UserInfo2 and the ad and trial switches of PagerEnum against the
 * stub server. Each test starts a fresh StubServer, empties the session and gives the device an
 * id. Asynchronous answers are awaited by running the main looper while the network threads reply.
 * The session and switches are static, so every test depends on setUp having logged out.
 */
package com.renlalio.baselibrary

import android.os.Looper
import android.provider.Settings
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.AdUtil
import com.renlalio.baselibrary.bean.ad.PagerEnum
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start()
        UserInfo2.logOut() // the session outlives the per-test application
        // Robolectric's device has no ANDROID_ID
        Settings.System.putString(BaseConstant.context.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
    }

    @After
    fun tearDown() = server.stop()

    private fun await(done: () -> Boolean) {
        // Polls for at most 10 s (10_000_000_000 ns), idling the main looper and sleeping 20 ms
        // between checks; unlike Host.await it fails the test itself.
        val deadline = System.nanoTime() + 10_000_000_000
        while (!done() && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("no answer", done())
    }

    @Test
    fun visitorLoginGivesTheDeviceItsOwnUser() {
        UserInfo2.visitorLogin()
        await { UserInfo2.userInfo != null }
        val user = UserInfo2.userInfo!!
        assertNull(user.user_mobile)
        assertFalse(UserInfo2.isVip)

        // Logging out and in again from the same device id returns the same user_id, so the
        // visitor user is tied to the device.
        UserInfo2.logOut()
        UserInfo2.visitorLogin()
        await { UserInfo2.userInfo != null }
        assertEquals(user.user_id, UserInfo2.userInfo!!.user_id)
    }

    @Test
    fun trialNeedsAUser() {
        var result: Pair<Boolean, String>? = null
        PagerEnum.tryTrial { ok, msg -> result = ok to msg }
        assertEquals(false to "请先登录", result)
    }

    @Test
    fun oneTrialPerUserUntilItExpires() {
        UserInfo2.updateUserInfo("""{"user_id":7,"user_mobile":"13800138000"}""")
        PagerEnum.freetrial_page.putAdConfig("""{"native_screen":{"status":true,"times":2}}""")
        var result: Pair<Boolean, String>? = null
        PagerEnum.tryTrial { ok, msg -> result = ok to msg }
        assertEquals(true, result?.first)
        // The trial makes isVip() true while the stored user's own isVip flag stays false, so the
        // trial is kept apart from the user record.
        assertTrue(UserInfo2.isVip())
        assertFalse(UserInfo2.userInfo!!.isVip)

        PagerEnum.tryTrial { ok, msg -> result = ok to msg }
        assertEquals(false to "每个用户只能申请试用一次", result)

        // A real sleep, not looper time, so the trial ends by wall clock; 2100 ms passes the two
        // seconds that times 2 is taken to give.
        Thread.sleep(2100)
        assertFalse(UserInfo2.isVip())
    }

    @Test
    fun adConfigIsStoredAndKeepsFreeUseOff() {
        AdUtil.askADConfig()
        await { PagerEnum.start_page.getAdConfig() != null }
        assertFalse(PagerEnum.freeuseSwitch)
        // These expected values come from the ad config the stub server answers with.
        assertTrue(PagerEnum.alertSwitch.state)
        assertEquals(600, PagerEnum.tryUseSwitch.time)
    }
}
