/*
 * Runs each program's start through Host.start and checks the home screen it reaches: the expected
 * HomeActivity, four tabs in homeTabLayout, and 我 among the visible texts. The two classes differ
 * only in the splash screen and, for ProgramStart37Test, the application set with @Config; the
 * other class uses the manifest's application.
 */
package host

import com.google.android.material.tabs.TabLayout
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.selvanor.location.R

/** Each program's start: splash, agreement accepted, home with its four tabs and the visitor's own row. */
@RunWith(RobolectricTestRunner::class)
class ProgramStart53Test {
    companion object {
        /**
         * Device.on starts the stub server and sets the device id once for the class, before any
         * activity; off stops the server after the class's last test.
         */
        @JvmStatic @BeforeClass fun on() = Device.on()
        @JvmStatic @AfterClass fun off() = Device.off()
    }

    @Test
    fun splashAgreementHome() {
        val home = Host.start(com.selvanor.location.SplashActivity::class.java)
        assertTrue(home is com.selvanor.location.activity.HomeActivity)
        assertEquals(4, home.findViewById<TabLayout>(R.id.homeTabLayout).tabCount)
        assertTrue("我" in Host.texts(home.window.decorView))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = com.renlalio.mybase.AppApplication::class)
class ProgramStart37Test {
    companion object {
        @JvmStatic @BeforeClass fun on() = Device.on()
        @JvmStatic @AfterClass fun off() = Device.off()
    }

    @Test
    fun splashAgreementHome() {
        val home = Host.start(com.renlalio.mybase.SplashActivity::class.java)
        assertTrue(home is com.renlalio.location.activity.HomeActivity)
        assertEquals(4, home.findViewById<TabLayout>(R.id.homeTabLayout).tabCount)
        assertTrue("我" in Host.texts(home.window.decorView))
    }
}
