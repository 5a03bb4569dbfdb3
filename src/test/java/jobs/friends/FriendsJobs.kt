/*
 * Shared fixture for the friends tests. The companion starts one stub server per test class and
 * sets the device id before any application exists. Each test then clears the server's friendships
 * and points and restores its first ad config. The data helpers write users, friendships and
 * points straight into server state. The UI helpers find views on home and drive clicks, pulls,
 * tabs and dialog buttons, idling so that results show before they are read.
 */
package jobs.friends

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.Gson
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.AdUtil
import com.renlalio.location.activity.FriendTrackActivity
import com.selvanor.location.R
import host.Host
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import standin.LocationFeed
import stubserver.StubServer
import java.util.Locale

/**
 * What the friends tests share: the stub server (started before the application, as on the device),
 * friends in its state, a logged-in user, and reading back what the home screen shows.
 */
abstract class FriendsJobs {
    companion object {
        lateinit var server: StubServer
        /**
         * The config as the server first served it; clean() and alertOff() start from it.
         */
        private lateinit var adConfig: String

        @JvmStatic @BeforeClass fun on() {
            server = StubServer.start()
            // ANDROID_ID is written once per class, before any test's application starts.
            Settings.System.putString(null, Settings.Secure.ANDROID_ID, "device-1")
            adConfig = server.adConfig
        }

        @JvmStatic @AfterClass fun off() = server.stop()
    }

    lateinit var home: Activity

    /** Each test begins with no friendships, no uploaded points and the server's first ad config. */
    @Before fun clean() {
        server.friendships.clear()
        server.points.clear()
        server.adConfig = adConfig
    }

    /** The visitor login of the application's start lands first; then [mobile] logs in by SMS. */
    fun login(mobile: String): UserInfo2 {
        // Logging out makes the app log in a visitor; waiting for that user keeps it from racing
        // the SMS login.
        UserInfo2.logOut()
        Host.await { UserInfo2.userInfo != null }
        return Host.login(server, mobile)
    }

    /** A user [mobile], [of]'s friend under [remark], with one uploaded point when [place] is given. */
    fun friend(of: Int, mobile: String, remark: String = "", place: String? = null, lat: Double = 39.9, lng: Double = 116.4): Int {
        // The new id is one above the largest existing user id, so server.users must not be empty;
        // ids 1 and 2 give 3.
        val user = StubServer.User(server.users.keys.maxOf { it } + 1, mobile).also { server.users[it.user_id] = it }
        // Friendship ids follow the list size, so clean() restarts them at 1.
        server.friendships += StubServer.Friendship(server.friendships.size + 1, of, user.user_id, host_remark_guest = remark)
        // The point is stamped with the server's current time, so it counts as recent.
        if (place != null) point(user.user_id, lat, lng, place, server.now())
        return user.user_id
    }

    fun point(user: Int, lat: Double, lng: Double, place: String?, time: String) {
        // Locale.US keeps the decimal mark a dot: 120.15 becomes "120.1500000".
        server.points += StubServer.Point(server.points.size + 1, user, "%.7f".format(Locale.US, lng), "%.7f".format(Locale.US, lat), place, time)
    }

    /** The ad server turns the alert switch off; the app fetches its config again. */
    fun alertOff() {
        server.adConfig = JSONObject(adConfig).apply {
            // Only the alert page's native screen status changes; the rest of the first config
            // stays.
            getJSONObject("alert_page").getJSONObject("native_screen").put("status", false)
        }.toString()
        // The app fetches its ad config again and picks up the change once settled.
        AdUtil.askADConfig()
        Host.settle()
    }

    /** A GPS fix, at a place the geocoder names [address]. */
    fun fix(context: Context, lat: Double, lng: Double, address: String) {
        // The geocoder answers with this one address. simulateLocation then delivers the GPS fix
        // to the location manager's listeners.
        shadowOf(LocationFeed.geocoder(context)).setFromLocation(listOf(Address(Locale.CHINA).apply { setAddressLine(0, address) }))
        shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat
                longitude = lng
                time = System.currentTimeMillis()
            })
    }

    fun <T : View> Activity.v(id: Int): T = findViewById(id)

    fun click(id: Int) = home.v<View>(id).performClick()

    fun View.click(id: Int) = findViewById<View>(id).performClick()

    /** The class of the activity that [activity] started last. */
    fun started(activity: Activity = home): String = shadowOf(activity).nextStartedActivity.component!!.className

    /** The friend whose track the home screen opened last. */
    fun track(): FriendTrackActivity.FriendInfo {
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(FriendTrackActivity::class.java.name, intent.component!!.className)
        // The friend travels as JSON under friend_key and is read back with Gson.
        return Gson().fromJson(intent.getStringExtra("friend_key"), FriendTrackActivity.FriendInfo::class.java)
    }

    /**
     * Only rows that are laid out have a view holder; for any other row the !! throws.
     */
    fun row(i: Int): View = home.v<RecyclerView>(R.id.friendRecyclerView).findViewHolderForAdapterPosition(i)!!.itemView

    /** The texts of each row the list shows. */
    fun rows(): List<List<String>> {
        Host.idleFor(500) // frames: the list lays its rows out, changes end their animations
        // Host.texts gives each row's texts, which the tests index by position.
        return (0 until home.v<RecyclerView>(R.id.friendRecyclerView).adapter!!.itemCount).map { Host.texts(row(it)) }
    }

    /** A pull on the list: what SwipeRefreshLayout calls at the end of the gesture. */
    fun pull() {
        val layout = home.v<SwipeRefreshLayout>(R.id.swipeRefresh)
        // Set first, as the layout does before it calls its listener; tests then check that the
        // app cleared it.
        layout.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        Host.settle()
    }

    /** The friend settings sheet of the list's second row. */
    fun sheet(): View {
        // friendItemPermission opens the sheet, found as the latest showing dialog that holds
        // exerciseTrack.
        row(1).click(R.id.friendItemPermission)
        return dialogWith(R.id.exerciseTrack)!!.window!!.decorView
    }

    /** The home tab (0) or the map tab (1) in front. */
    fun tab(i: Int) {
        // false skips the scroll animation, and the short idle lets the page attach.
        home.v<ViewPager>(R.id.homeViewPager).setCurrentItem(i, false)
        Host.idleFor(100)
    }

    /** The map tab's card [i]. */
    fun card(i: Int): View =
        (home.v<ViewPager2>(R.id.locationViewPager2).getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(i)!!.itemView

    /** Pages the map tab's cards with the card's previous or next button. */
    fun page(card: Int, button: Int): Int {
        card(card).click(button)
        // A full second lets the pager's smooth scroll finish before currentItem is read.
        Host.idleFor(1000)
        return home.v<ViewPager2>(R.id.locationViewPager2).currentItem
    }

    /** The positive button of the latest alert. */
    fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idleFor(10)
    }

    /** Whether a shown dialog shows [text]. */
    fun shown(text: String): Boolean {
        Host.idleFor(100)
        // Only dialogs still showing count, since getShownDialogs also keeps dismissed ones.
        return ShadowDialog.getShownDialogs().any { it.isShowing && text in Host.texts(it.window!!.decorView) }
    }

    /** The dialog on top that holds [id]. */
    fun dialogWith(id: Int): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }
}
