/*
 * Base class for Robolectric tests of the base library's screens. Before each test, on() starts a
 * stub server, gives a device id and logs out. open() builds activities and records their
 * controllers, and off() closes them before stopping the server. splash() sets the server's ad
 * config and waits until the app reflects it.
 */
package jobs.baseui

import android.app.Activity
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.ui.SplashActivity
import host.Host
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.StubServer

/**
 * The base library's screens, on the 5.3 application: a fresh stub server for each test; the
 * session lives in statics that outlast the per-test application, and so would the observers of
 * screens left open, so each test closes the screens it opened.
 */
abstract class BaseUi {
    lateinit var server: StubServer
    /**
     * Filled only by open(), so activities built any other way are not closed in off().
     */
    private val opened = mutableListOf<ActivityController<*>>()

    @Before
    fun on() {
        server = StubServer.start()
        Host.giveDeviceId()
        UserInfo2.logOut()
    }

    @After
    fun off() {
        opened.forEach { it.close() }
        server.stop()
    }

    /**
     * The controller is recorded before setup(), so a screen whose create or resume throws is
     * still closed in off().
     */
    fun <T : Activity> open(cls: Class<T>): T = Robolectric.buildActivity(cls).also { opened += it }.setup().get()

    /** The build's channel (manifest meta-data CHANNEL). */
    fun channel(name: String) {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Changes the package info held by Robolectric's package manager, so later reads of the
        // manifest meta-data by the app see the new channel.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
            .applicationInfo!!.metaData.putString("CHANNEL", name)
    }

    /** The base splash with the ad server's start page switch at [enabled], until the app holds it. */
    fun splash(enabled: Boolean): SplashActivity {
        server.adConfig = """{"start_page":{"spread_screen":{"status":$enabled,"times":3}}}"""
        return open(SplashActivity::class.java).also {
            // check throws if Host.await reports false, so a splash that never picks up the config
            // fails here rather than in a later assertion.
            check(Host.await { BaseConstant.isEnableVip == enabled })
        }
    }
}
