/*
 * Provides the base class and helpers for the social tests. Before each test, a new StubServer
 * starts and the session is logged out. Every activity opened through open is remembered so that
 * off can destroy it before stopping the server. adConfig and trial go through the app's own
 * ad-config and trial calls to that server, while message writes straight into the server's store.
 * The top-level functions read the latest toast or dialog, click and type by view id, and stand in
 * for the system permission dialog and contact picker.
 */
package jobs.social

import android.app.Activity
import android.app.Dialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.View
import android.widget.EditText
import com.google.gson.JsonParser
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.AdUtil
import com.renlalio.baselibrary.bean.ad.PagerEnum
import host.Host
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

/**
 * Phone numbers of three test users, passed to Host.login and typed into phone fields.
 */
const val A = "13800000001"
const val B = "13800000002"
const val C = "13800000003"

/**
 * What the add friend, messages and urgent contacts tests share: a fresh stub server and no
 * session for each test; ad config and trial through the app's own calls.
 */
abstract class Social {
    /**
     * Set in on() before each test body; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var server: StubServer

    @Before
    fun on() {
        server = StubServer.start()
        // Clears any session the application's own start-up left, so every test begins logged out.
        UserInfo2.logOut()
        Host.giveDeviceId()
    }

    /**
     * Every controller opened through open, in opening order.
     */
    private val screens = mutableListOf<ActivityController<*>>()

    /** Robolectric destroys no activity between tests, and the app's session observers are static. */
    @After
    fun off() {
        // runCatching keeps one failing or already-destroyed screen from skipping the rest or the
        // server stop.
        screens.forEach { runCatching { it.pause().stop().destroy() } }
        server.stop()
    }

    /**
     * A null intent lets Robolectric build its default intent for cls.
     */
    fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(cls, intent).setup().also { screens += it }

    /** The ad config as the splash asks for it; [alert] is the pay-tip switch. */
    fun adConfig(alert: Boolean = true) {
        // The server's JSON is rewritten only when the switch is off, setting
        // alert_page.native_screen.status to false. Otherwise the config stays as the server holds
        // it.
        if (!alert) server.adConfig = JsonParser.parseString(server.adConfig).asJsonObject.apply {
            getAsJsonObject("alert_page").getAsJsonObject("native_screen").addProperty("status", false)
        }.toString()
        AdUtil.askADConfig()
        // check throws IllegalStateException if the config never arrives, so a failure shows up
        // here rather than in a later step.
        check(Host.await { PagerEnum.alert_page.getAdConfig() != null })
    }

    /** The logged-in user's one trial. */
    fun trial() {
        adConfig()
        // A refused trial fails with the callback's msg as its message.
        PagerEnum.tryTrial { ok, msg -> check(ok) { msg } }
    }

    /** A message in the server's store (the backend's part): type 1 friend request, 2 help, 3 system. */
    fun message(type: Int, from: UserInfo2, to: UserInfo2, status: Int = 1) {
        // Ids follow size + 1, so each message gets the next id. Both users need a user_mobile, or
        // !! throws.
        server.messages += StubServer.Message(
            server.messages.size + 1, type, from.user_id, to.user_id, from.user_mobile!!, to.user_mobile!!,
            "系统维护通知", status, server.now()
        )
    }
}

fun toast(): String? = ShadowToast.getTextOfLatestToast()

fun dialog(): Dialog = ShadowDialog.getLatestDialog()

/** What the dialog shows, once it is laid out. */
fun Dialog.texts(): List<String> {
    // The 50 ms idle lets posted layout and text updates run before the texts are read.
    Host.idleFor(50)
    return Host.texts(window!!.decorView)
}

fun View.click(id: Int) = findViewById<View>(id).performClick()

fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

fun Activity.click(id: Int) = window.decorView.click(id)

fun Activity.type(id: Int, text: String) = window.decorView.type(id, text)

/** The device's permission dialog: the user allows what [screen] asked for last; gives what was asked. */
fun allow(screen: Activity): List<String> {
    Host.idleFor(100)
    // If the screen asked for nothing, an empty list comes back.
    val asked = shadowOf(screen).lastRequestedPermission ?: return emptyList()
    // Grants first, then delivers all-zero results, which equal PERMISSION_GRANTED for each
    // permission.
    shadowOf(screen.application).grantPermissions(*asked.requestedPermissions)
    screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
    return asked.requestedPermissions.toList()
}

/** The device's contact picker: the phone row that it hands back, holding [number]. */
fun pickedContact(number: String): Intent {
    // Registers a provider for the contacts authority that answers every query with one row
    // holding number, whatever uri or selection is asked.
    ShadowContentResolver.registerProviderInternal("com.android.contacts", object : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER)).apply { addRow(arrayOf("B", number)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    })
    // The result carries a contacts data uri, as a picker's result would.
    return Intent().setData(Uri.parse("content://com.android.contacts/data/1"))
}
