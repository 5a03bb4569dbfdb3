/*
 * Helpers the UI tests share for driving the app under Robolectric. Work the app does on network
 * threads reaches the screens only when the main looper is idled, so await and settle alternate
 * idling with short real sleeps. idleFor instead advances Robolectric's clock past posted delays.
 * texts reads back what is visible, next and start walk from one started activity to the next, and
 * login runs the app's SMS login against a StubServer.
 */
package host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.test.core.app.ApplicationProvider
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.model.LoginViewModel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.io.File
import java.time.Duration

/**
 * The host's part of a run (Robolectric stands in for the device): a device id, time passing, and
 * reading back what a screen shows.
 */
object Host {

    /** Robolectric's device has no ANDROID_ID; a real one always has. */
    fun giveDeviceId(id: String = "device-1") {
        val resolver = ApplicationProvider.getApplicationContext<android.content.Context>().contentResolver
        Settings.System.putString(resolver, Settings.Secure.ANDROID_ID, id)
    }

    /** Runs the main looper until [done] or 10 s; network answers arrive on other threads. */
    fun await(done: () -> Boolean): Boolean {
        val deadline = System.nanoTime() + 10_000_000_000
        while (!done() && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // done() is checked once more, so an answer arriving right at the deadline still counts;
        // false is left to the caller's check or assert.
        return done()
    }

    /**
     * Moves Robolectric's clock forward and runs the delayed tasks that fall due, such as the
     * splash screen's two-second wait, with no real waiting.
     */
    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Lets about a second of network answers arrive. */
    fun settle() = repeat(50) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }

    /** The texts a person sees in [root]. */
    fun texts(root: View): List<String> = when {
        // A view that is not shown, or that has no visible area on screen, contributes nothing,
        // and neither does anything under it.
        !root.isShown || !root.getGlobalVisibleRect(Rect()) -> emptyList()
        // Buttons and edit fields are TextViews too; blank texts are dropped.
        root is TextView -> listOfNotNull(root.text?.toString()?.takeIf { it.isNotBlank() })
        // Children are walked depth-first in their own order, so the list follows the layout.
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    /** Logs [mobile] in through the app's own SMS login (LoginViewModel), with the code from the server's outbox. */
    fun login(server: StubServer, mobile: String): UserInfo2 {
        val model = LoginViewModel()
        var sent = false
        // An error reported by either call is thrown from its callback; a timeout fails check with
        // IllegalStateException.
        model.getVerifyCode("", mobile, { sent = true }, { error(it) })
        check(await { sent })
        var done = false
        // getValue throws if the server's outbox holds no code for this mobile.
        model.bindMobile(mobile, server.smsOutbox.getValue(mobile), null, { done = true }, { error(it) })
        check(await { done })
        return UserInfo2.userInfo!!
    }

    /** Starts the activity that [from] started last, as Android would. */
    fun next(from: Activity): Activity {
        // nextStartedActivity takes the intent off the shadow's queue, so each started activity is
        // taken only once; the intent must name its component.
        val intent: Intent = shadowOf(from).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Splash, agreement accepted, home: what a person sees at the app's start. */
    fun start(splash: Class<out Activity>, print: Boolean = false): Activity {
        val activity = Robolectric.buildActivity(splash).setup().get()
        // The last showing dialog that has a yes button is taken, so other dialogs open over the
        // splash are passed over.
        val agreement = ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(R.id.yes) != null }
        if (print) show("splash", activity.window.decorView, agreement.window!!.decorView)
        agreement.findViewById<View>(R.id.yes).performClick()
        // Two seconds of looper time cover the splash screen's wait after agreeing, the delay that
        // BaseSplashTest pins down.
        idleFor(2_000)
        return next(activity).also { home ->
            settle()
            if (print) show("home", home.window.decorView)
        }
    }

    fun show(screen: String, vararg roots: View) =
        println("== $screen: " + roots.flatMap { texts(it) }.joinToString(" | "))

    /** Writes what [activity] shows as a PNG under target/ (needs native graphics). */
    fun screenshot(activity: Activity, name: String): File {
        val decor = activity.window.decorView
        // The decor view must already be laid out; a zero width or height makes createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/$name.png")
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: ${file.absolutePath}")
        return file
    }
}

/**
 * Drops the observers that earlier tests' screens left on a static LiveData of the app (Robolectric
 * keeps static state and never destroys an earlier test's activities).
 */
fun <T> LiveData<T>.forgetEarlierScreens() {
    @Suppress("UNCHECKED_CAST")
    val observers = LiveData::class.java.getDeclaredField("mObservers").apply { isAccessible = true }
        .get(this) as Iterable<Map.Entry<Observer<in T>, *>>
    // The keys are copied into a list before any is removed, so the observer map is not changed
    // while it is being walked.
    observers.map { it.key }.forEach(::removeObserver)
}
