/*
 * Drives FriendTrackActivity under AppApplication. Points are seeded in the stub server, the
 * screen is built from getIntent, and the tests read its time labels, map traces, overlays, info
 * window, toasts and started intents. Times are parsed back from minute-precision labels, so "now"
 * is compared with slack. pick() steps through the date dialog and then the time dialog that a
 * time label opens.
 */
package jobs.friends

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.model.LatLng
import com.renlalio.location.R
import com.renlalio.location.activity.AddFriendsActivity
import com.renlalio.location.activity.FriendTrackActivity
import com.renlalio.location.activity.FriendTrackActivity.FriendInfo
import com.renlalio.mybase.AppApplication
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs

/** The friend track screen that both programs open (here with the 3.7 application). */
@RunWith(RobolectricTestRunner::class)
@Config(application = AppApplication::class)
class FriendTrackTest : FriendsJobs() {
    /**
     * Matches the screen's time labels, while seconds matches the server's create_time strings.
     */
    private val minutes = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
    private val seconds = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
    /**
     * Epoch millis the given hours before now; a negative value lies ahead, e.g. ago(-48.0) is two
     * days in the future.
     */
    private fun ago(hours: Double) = System.currentTimeMillis() - (hours * 3_600_000).toLong()

    private fun track(info: FriendInfo): Activity =
        Robolectric.buildActivity(FriendTrackActivity::class.java, FriendTrackActivity.getIntent(RuntimeEnvironment.getApplication(), info))
            .setup().get().also { Host.settle() }

    private fun text(activity: Activity, id: Int) = activity.v<TextView>(id).text.toString()
    /**
     * Parsing a label back to millis loses the seconds, which is why isNow allows two minutes.
     */
    private fun time(activity: Activity, id: Int) = minutes.parse(text(activity, id))!!.time
    /** Now, to the minute shown. */
    private fun isNow(millis: Long) = assertTrue(abs(millis - System.currentTimeMillis()) < 120_000)

    @Test
    fun friendsTrackOfTheLastDayWithStartAndEndMarkers() {
        val me = login("13600000001")
        val friend = friend(me.user_id, "13600000002", "老王")
        // Of these points, the trace keeps only 乙 then 丙. 甲 at 25 hours lies outside the default
        // day, and neither the point at 0,0 with no place nor the one with an empty longitude is
        // drawn.
        point(friend, 30.10, 120.10, "甲", seconds.format(ago(25.0)))
        point(friend, 30.20, 120.20, "乙", seconds.format(ago(2.0)))
        point(friend, 0.0, 0.0, null, seconds.format(ago(1.5)))
        point(friend, 30.30, 120.30, "丙", seconds.format(ago(1.0)))
        server.points += StubServer.Point(9, friend, "", "30.25", null, seconds.format(ago(1.2))) // dropped
        val screen = track(FriendInfo(friend, "老王", "13600000002", "乙"))

        assertEquals(listOf("13600000002", "最后位置:乙"), listOf(text(screen, R.id.friendName), text(screen, R.id.lastAddress)))
        isNow(time(screen, R.id.endTimeText))
        // The default range is exactly 24 hours ending now.
        assertEquals(24 * 3_600_000L, time(screen, R.id.endTimeText) - time(screen, R.id.startTimeText))
        val map = screen.v<MapView>(R.id.mapView).map
        assertEquals(listOf(LatLng(30.2, 120.2), LatLng(30.3, 120.3)), map.traces.single().points)
        // Before the trace animates, the start marker is the only overlay; the end marker is added
        // once the animation has run.
        val start = map.overlays.single() as Marker
        assertEquals(LatLng(30.2, 120.2), start.position)
        Host.idleFor(5_000) // the trace's animation
        val end = map.overlays.last() as Marker
        assertEquals(LatLng(30.3, 120.3), end.position)

        map.clickMarker(start)
        // drop(5) removes the "yyyy-" part of the label, so the info window shows month, day and
        // time after its prefix.
        assertEquals("起点 " + text(screen, R.id.startTimeText).drop(5), map.infoWindow.view.findViewById<TextView>(R.id.telephone).text)
        map.clickMarker(end)
        assertEquals("终点 " + text(screen, R.id.endTimeText).drop(5), map.infoWindow.view.findViewById<TextView>(R.id.telephone).text)
        assertEquals(LatLng(30.3, 120.3), map.infoWindow.position)

        pick(screen, R.id.startTimeText, at(ago(1.1))) // a later start: only 丙's point is drawn
        // A new range applies only through the get-track button. The redraw has one point and only
        // its start marker.
        screen.v<TextView>(R.id.getTrackBtn).performClick()
        Host.settle()
        assertEquals(listOf(LatLng(30.3, 120.3)), map.traces.single().points)
        assertEquals(1, map.overlays.size)
    }

    /** Picks a date, then a time, for the range's start or end. */
    private fun pick(screen: Activity, id: Int, at: Calendar) {
        screen.v<TextView>(id).performClick()
        // Idles so the dialog opened by the click is showing before shown() looks for it.
        Host.idleFor(10)
        // The newest showing DialogFragment is the one the last click opened; last() throws if
        // none is showing.
        fun shown() = (screen as AppCompatActivity).supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last { it.dialog?.isShowing == true }.dialog!!
        (shown() as DatePickerDialog).apply { updateDate(at[Calendar.YEAR], at[Calendar.MONTH], at[Calendar.DAY_OF_MONTH]) }
            .getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The date's positive button opens the time dialog, which must be showing before it is
        // looked up.
        Host.idleFor(10)
        (shown() as TimePickerDialog).apply { updateTime(at[Calendar.HOUR_OF_DAY], at[Calendar.MINUTE]) }
            .getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idleFor(10)
    }

    /**
     * A Calendar in the default time zone, the zone the pickers' fields are read in.
     */
    private fun at(millis: Long) = Calendar.getInstance().apply { timeInMillis = millis }

    @Test
    fun pickedTimesAreClampedWithTheirToasts() {
        val me = login("13600000011")
        // Passing one's own user id as the friend gives the own-track title.
        val screen = track(FriendInfo(me.user_id, "我自己", "13600000011", ""))
        assertEquals("自己的轨迹", text(screen, R.id.actionBarTitle))

        // A start at now is not an hour before the end, so it is moved to one hour before the end,
        // as the 3_600_000 difference shows.
        pick(screen, R.id.startTimeText, at(ago(0.0)))
        assertEquals("选择的开始时间必须小于结束时间一小时，已自动设为结束时间前一小时。", ShadowToast.getTextOfLatestToast())
        assertEquals(3_600_000L, time(screen, R.id.endTimeText) - time(screen, R.id.startTimeText))

        // An end three hours ago falls before the start, which is one hour ago, so the end resets
        // to now.
        pick(screen, R.id.endTimeText, at(ago(3.0)))
        assertEquals("选择的结束时间必须大于开始时间，已自动设为当前时间。", ShadowToast.getTextOfLatestToast())
        isNow(time(screen, R.id.endTimeText))

        // An end 48 hours ahead is in the future and also resets to now.
        pick(screen, R.id.endTimeText, at(ago(-48.0)))
        assertEquals("选择的结束时间必须小于等于当前时间，已自动设为当前时间。", ShadowToast.getTextOfLatestToast())
        isNow(time(screen, R.id.endTimeText))

        // A start 50 hours ago, before the end, is kept as picked. The toast count shows that no
        // toast was added, which the latest toast text alone could not show.
        val toasts = ShadowToast.shownToastCount()
        val earlier = at(ago(50.0))
        pick(screen, R.id.startTimeText, earlier)
        assertEquals(minutes.format(earlier.time), text(screen, R.id.startTimeText))
        assertEquals(toasts, ShadowToast.shownToastCount())
    }

    @Test
    fun anEmptyRangeOffersToShareTheAppLink() {
        val me = login("13600000021")
        val screen = track(FriendInfo(me.user_id, "我自己", "13600000021", ""))
        // With no points in the range, a dialog offers sharing; the shared text carries the user
        // id as inviter.
        dialogWith(R.id.notTrackShare)!!.findViewById<TextView>(R.id.notTrackShare).performClick()
        Host.settle()
        // Robolectric resolves any intent by default, so the share goes straight to the chat app's
        // package.
        val wechat = shadowOf(screen).nextStartedActivity
        assertEquals("com.tencent.mm", wechat.component!!.packageName)
        assertEquals(Intent.ACTION_SEND, wechat.action)
        assertTrue(wechat.getStringExtra(Intent.EXTRA_TEXT)!!.contains("/weilaixing/share/download?inviter=${me.user_id}"))

        // WeChat missing: the add-friends screen with its share sheet
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // checkActivities(true) makes an unresolvable start throw, so the chat app now counts as
        // missing. Asking for the track again brings the empty-range dialog back.
        screen.v<TextView>(R.id.getTrackBtn).performClick()
        Host.settle()
        dialogWith(R.id.notTrackShare)!!.findViewById<TextView>(R.id.notTrackShare).performClick()
        Host.settle()
        val addFriends = shadowOf(screen).nextStartedActivity
        assertEquals(AddFriendsActivity::class.java.name, addFriends.component!!.className)
        // The fallback screen is told by the wechat_sss extra to open its share sheet.
        assertTrue(addFriends.getBooleanExtra("wechat_sss", false))
    }
}
