/*
 * Starts each program from its splash screen on Robolectric and prints the texts of every screen
 * it passes; for the two programs it also writes a PNG of the home screen. Device holds the one
 * StubServer a class uses. NATIVE graphics mode lets the screenshot draw real pixels. StartBase
 * opens the library's sign-in and member screens directly after its start and prints them.
 */
package host

import android.app.Activity
import android.provider.Settings
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.ui.OpenMemberActivity
import com.renlalio.baselibrary.ui.SignActivity
import com.renlalio.baselibrary.ui.SplashActivity
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer

/**
 * The start of each program on the Robolectric host (README: "Start"); not part of the test run.
 * Before the application is created, the host starts the stub server and gives the device its id;
 * then the program runs from its splash screen. Prints what each screen shows and writes a
 * screenshot of the home screen.
 */
object Device {
    private var server: StubServer? = null

    fun on() {
        server = StubServer.start()
        Settings.System.putString(null, Settings.Secure.ANDROID_ID, "device-1")
    }

    fun off() {
        server?.stop()
    }

    fun start(splash: Class<out Activity>, name: String) {
        // print = true makes Host.start print the splash, agreement and home screens before the
        // screenshot is taken.
        Host.screenshot(Host.start(splash, print = true), name)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start53 {
    companion object {
        @JvmStatic @BeforeClass fun on() = Device.on()
        @JvmStatic @AfterClass fun off() = Device.off()
    }

    @Test
    fun start() = Device.start(com.selvanor.location.SplashActivity::class.java, "start-5.3")
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = com.renlalio.mybase.AppApplication::class)
class Start37 {
    companion object {
        @JvmStatic @BeforeClass fun on() = Device.on()
        @JvmStatic @AfterClass fun off() = Device.off()
    }

    @Test
    fun start() = Device.start(com.renlalio.mybase.SplashActivity::class.java, "start-3.7")
}

/**
 * The base library's own screens, opened as a program that uses the library opens them: its splash
 * (agreement, ad config, then the home screen that the 5.3 application sets), the sign-in screen and
 * the member page.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartBase {
    companion object {
        @JvmStatic @BeforeClass fun on() = Device.on()
        @JvmStatic @AfterClass fun off() = Device.off()
    }

    @Test
    fun start() {
        Host.start(SplashActivity::class.java, print = true)
        // Prints the VIP flag that the ad config set during the start.
        println("== ad config: vip ${BaseConstant.isEnableVip}")
        for ((name, screen) in listOf("sign-in" to SignActivity::class.java, "member" to OpenMemberActivity::class.java)) {
            // Each screen is built directly rather than reached through navigation, then given
            // about a second for its network answers before its texts are printed.
            val activity = Robolectric.buildActivity(screen).setup().get()
            Host.settle()
            Host.show(name, activity.window.decorView)
        }
    }
}
