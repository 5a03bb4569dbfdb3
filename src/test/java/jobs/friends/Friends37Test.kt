/*
 * Runs the friends flows of AppApplication's home screen, started from its SplashActivity on a
 * 1200dp-high screen. Each test logs in a fresh mobile, seeds friends and points in the shared
 * stub server, and then reads rows, dialogs, started intents and Baidu map overlays through the
 * FriendsJobs helpers. The trial comes from PagerEnum.tryTrial, and the VIP alert switch from the
 * server's ad config. The permission test grants permissions by hand, builds LocationUpdateService
 * from the started intent and feeds it a simulated fix.
 */
package jobs.friends

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.platform.app.InstrumentationRegistry
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.model.LatLng
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.location.R
import com.renlalio.location.activity.FriendTrackActivity.FriendInfo
import com.renlalio.location.activity.OpenMemberActivity
import com.renlalio.location.fragment.LocationFragment
import com.renlalio.location.service.LocationUpdateService
import com.renlalio.location.view.ScanView
import com.renlalio.mybase.AppApplication
import com.renlalio.mybase.SplashActivity
import com.selvanor.location.activity.PreviewFriendTrackActivity
import com.selvanor.location.bean.MyLocation
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** 3.7: home tab friend list, friend settings, map tab, location updates (its own fragments, adapters, Baidu map and service). */
@RunWith(RobolectricTestRunner::class)
@Config(application = AppApplication::class, qualifiers = "h1200dp")
class Friends37Test : FriendsJobs() {
    /**
     * Compared with started() to recognise the VIP gate.
     */
    private val member = OpenMemberActivity::class.java.name
    /**
     * The home screen's location permission prompt, matched through shown().
     */
    private val ask = "使用过程中为了让您能够查看历史轨迹信息需要获取定位权限，是否去申请？"

    @Test
    fun friendListRefreshMaskingSwitchTryUseAndLogout() {
        val me = login("13700000001")
        friend(me.user_id, "13700000002", "老王", "北京市朝阳区")
        home = Host.start(SplashActivity::class.java)
        // Row 0 is always the user's own row; friends follow in server order.
        assertEquals(listOf("我", "试用"), rows()[0].take(2))
        // For a non-VIP user, the friend's last time comes from the server but the address is
        // masked.
        assertEquals(listOf("老王", "设置", server.points[0].create_time, "******"), rows()[1])

        friend(me.user_id, "13700000003")
        pull()
        // A friend with no remark is listed by mobile; with no point, its place shows as two
        // asterisks.
        assertEquals(listOf("13700000003", "设置", "**"), rows()[2])
        assertFalse(home.v<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing)
        // in the trial, friends' addresses show
        PagerEnum.tryTrial { ok, _ -> assertTrue(ok) }
        // Once the trial has started, the list shows the friend's address only after it reloads on
        // this pull.
        pull()
        assertEquals("北京市朝阳区", rows()[1][3])

        click(R.id.listSwitch)
        assertEquals(1, home.v<ViewSwitcher>(R.id.viewSwitcher).displayedChild)
        // ScanView is built directly, then hidden and shown; its angle changing after 500 ms shows
        // that it rotates again.
        val radar = ScanView(home).also { home.addContentView(it, ViewGroup.LayoutParams(300, 300)) }
        radar.visibility = View.GONE
        radar.visibility = View.VISIBLE
        val angle = radar.angle
        Host.idleFor(500)
        assertNotEquals(angle, radar.angle) // the radar turns again
        click(R.id.homeTryUse)
        // Try-use opens the preview track screen.
        assertEquals(PreviewFriendTrackActivity::class.java.name, started())

        // Logging out empties the list and ends any refresh.
        UserInfo2.logOut()
        Host.settle()
        assertEquals(0, home.v<RecyclerView>(R.id.friendRecyclerView).adapter!!.itemCount)
        assertFalse(home.v<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing)
    }

    @Test
    fun friendSettingsTrackRemarkLetSeeAndDelete() {
        val me = login("13700000011")
        val friend = friend(me.user_id, "13700000012", "老李", "上海市")
        home = Host.start(SplashActivity::class.java)
        // rows() lays the list out, so that sheet() can find the view holder of row 1.
        rows()
        // Without VIP the track item opens the member page. In the trial it opens the friend's
        // track with remark, mobile and place.
        sheet().click(R.id.exerciseTrack)
        assertEquals(member, started())
        PagerEnum.tryTrial { ok, _ -> assertTrue(ok) }
        sheet().click(R.id.exerciseTrack)
        assertEquals(FriendInfo(friend, "老李", "13700000012", "上海市"), track())

        sheet().click(R.id.modifyRemarks)
        val remark = dialogWith(R.id.inputRemark)!!
        // An empty remark is refused with a toast and the dialog stays open. A filled one reaches
        // row 1 after the server round trip.
        remark.findViewById<View>(R.id.tv_sure).performClick()
        assertEquals("请输入新昵称", ShadowToast.getTextOfLatestToast())
        remark.findViewById<EditText>(R.id.inputRemark).setText("小李")
        remark.findViewById<View>(R.id.tv_sure).performClick()
        Host.settle()
        assertEquals("小李", rows()[1][0])

        // notSee toggles guest_look_host on the friendship: 2 after the first click, 1 after the
        // second.
        sheet().click(R.id.notSee)
        Host.settle()
        assertEquals(2, server.friendships[0].guest_look_host)
        sheet().click(R.id.notSee)
        Host.settle()
        assertEquals(1, server.friendships[0].guest_look_host)

        // Releasing asks for confirmation; afterwards only the own row remains, and no friendship.
        sheet().click(R.id.releaseFriends)
        confirm()
        Host.settle()
        assertEquals(1, rows().size)
        assertTrue(server.friendships.isEmpty())
    }

    @Test
    fun mapTabMarkersCardsAndVipGuide() {
        val me = login("13700000021")
        friend(me.user_id, "13700000022", "老张", "广州市", 23.1, 113.3)
        home = Host.start(SplashActivity::class.java)
        // On the map tab there are two markers, the user's and then the friend's at the seeded
        // coordinates.
        tab(1)
        val map = home.v<MapView>(R.id.mapView).map
        val markers = map.overlays.map { it as Marker }
        assertEquals(2, markers.size)
        assertEquals(LatLng(23.1, 113.3), markers[1].position)
        // clickMarker returns true when the click is handled; the info window then shows the
        // friend's remark.
        assertTrue(map.clickMarker(markers[1]))
        assertEquals("老张", map.infoWindow.view.findViewById<TextView>(R.id.telephone).text)
        // its view destroyed while the state is saved, then built again: the new map gets the markers
        val fragments = (home as FragmentActivity).supportFragmentManager
        val location = fragments.fragments.single { it is LocationFragment }
        fragments.beginTransaction().detach(location).commitNow()
        // After a state save, attach must use commitNowAllowingStateLoss; a plain commit would
        // throw IllegalStateException.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(home, Bundle())
        fragments.beginTransaction().attach(location).commitNowAllowingStateLoss()
        Host.idleFor(100)
        // The rebuilt MapView's map has both markers again.
        assertEquals(2, home.v<MapView>(R.id.mapView).map.overlays.size)

        // Each card shows a name, its one-based index and the total.
        assertEquals(listOf("我", "1", "/2"), Host.texts(card(0)).take(3))
        // Previous on the first card stays on page 0; next moves to page 1.
        assertEquals(0, page(0, R.id.startBtn))
        assertEquals(1, page(0, R.id.endBtn))
        assertEquals(listOf("老张", "2", "/2"), Host.texts(card(1)).take(3))
        assertEquals(1, page(1, R.id.endBtn))

        // With the alert switch on, a non-VIP user gets the pay tip, and its next button opens the
        // member page.
        click(R.id.openVipYindao)
        assertTrue(shown("您关心的人已经锁定"))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.payTipNext).performClick() // 去解锁
        assertEquals(member, started())
        // Once the config has been fetched again with the switch off, another's card goes straight
        // to the member page, while the own card opens the user's own track.
        alertOff()
        click(R.id.openVipYindao)
        assertEquals(member, started())
        page(1, R.id.startBtn)
        click(R.id.openVipYindao)
        assertEquals(me.user_id to "我", track().let { it.friendId to it.remark })
    }

    @Test
    fun locationPermissionAskedThenFixesReachRowMapStoreAndServer() {
        val me = login("13700000031")
        home = Host.start(SplashActivity::class.java)
        // On first start without permission the prompt shows; confirming requests coarse and fine
        // location together.
        assertTrue(shown(ask))
        confirm()
        val asked = shadowOf(home).lastRequestedPermission
        assertEquals(listOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        val app = RuntimeEnvironment.getApplication()
        // The grant and the result callback are delivered by hand, and the callback starts the
        // service.
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_GRANTED })
        val service = shadowOf(app).nextStartedService
        assertEquals(LocationUpdateService::class.java.name, service.component!!.className)
        // The service is built from the started intent and run, so it is running when fix()
        // simulates a location.
        Robolectric.buildService(LocationUpdateService::class.java, service).create().startCommand(0, 1)
        fix(home, 30.27, 120.15, "杭州市西湖区")
        Host.settle()

        // One fix reaches the own row, the stored last location, the map's location data and
        // centre, the own card, and a single uploaded point.
        assertEquals(listOf("我", "试用"), rows()[0].take(2))
        assertEquals("杭州市西湖区", rows()[0].last())
        assertEquals(MyLocation(30.27, 120.15, "杭州市西湖区"), LocationFragment.getLastLocation())
        tab(1)
        val map = home.v<MapView>(R.id.mapView).map
        assertEquals(30.27 to 120.15, map.locationData.latitude to map.locationData.longitude)
        assertEquals(LatLng(30.27, 120.15), map.mapStatus.target)
        assertTrue("杭州市西湖区" in Host.texts(card(0)))
        val uploaded = server.points.single()
        // Coordinates upload as strings with seven decimals, longitude before latitude, in the
        // same format point() uses.
        assertEquals(listOf(me.user_id, "120.1500000", "30.2700000", "杭州市西湖区"),
            listOf(uploaded.user_id, uploaded.longitude, uploaded.latitude, uploaded.place_str))

        // my location: the map goes back to the stored location
        map.setMapStatus(MapStatusUpdateFactory.newLatLng(LatLng(0.0, 0.0)))
        click(R.id.myLocation)
        assertEquals(LatLng(30.27, 120.15), map.mapStatus.target)
    }

    @Test
    fun huaweiChannelAsksNoPermissionAndHasNoTryUse() {
        val app = RuntimeEnvironment.getApplication()
        // The channel is set before start, so the home screen reads it when it decides on the
        // prompt and the try-use button.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData.putString("CHANNEL", "_huawei")
        login("13700000041")
        home = Host.start(SplashActivity::class.java)
        // With this channel there is no permission prompt and no try-use button.
        assertFalse(shown(ask))
        assertEquals(View.GONE, home.v<View>(R.id.homeTryUse).visibility)
    }
}
