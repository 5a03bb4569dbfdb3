/*
 * Runs the same friends flows on the default application's SplashActivity, where the map is a
 * WzMapView built on Mapbox types. Tests seed the shared stub server through FriendsJobs, start
 * the home screen, and read rows, sheets, markers, cards, dialogs and started intents. The let-see
 * test also logs in as the friend and loads a HomeViewModel to check the change from the other
 * side. The location test walks the my-location button through missing permission and disabled GPS
 * before a fix arrives through LocationUpdateService.
 */
package jobs.friends

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import android.widget.ViewSwitcher
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.selvanor.location.R
import com.selvanor.location.SplashActivity
import com.selvanor.location.activity.OpenMemberActivity
import com.selvanor.location.activity.PreviewFriendTrackActivity
import com.selvanor.location.bean.MyLocation
import com.selvanor.location.fragment.LocationFragment
import com.selvanor.location.model.HomeViewModel
import com.selvanor.location.service.LocationUpdateService
import com.wz.location.map.WzMapView
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** 5.3: home tab friend list, friend settings, map tab, location updates. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class Friends53Test : FriendsJobs() {
    /**
     * Compared with started() to recognise the VIP gate.
     */
    private val member = OpenMemberActivity::class.java.name

    @Test
    fun friendListRefreshSwitchTryUseAndLogout() {
        val me = login("13900000001")
        friend(me.user_id, "13900000002", "老王", "北京市朝阳区")
        home = Host.start(SplashActivity::class.java)
        // Row 0 is the own row. In row 1 below, the mask has one asterisk per character of the
        // prefixed address: 4 + 1 + 6 = 11 here.
        assertEquals(listOf("我", "试用"), rows()[0].take(2))
        // the friend's address is masked for a non-VIP user
        assertEquals(listOf("老王", "设置", server.points[0].create_time, "*".repeat("最后位置:北京市朝阳区".length)), rows()[1])

        friend(me.user_id, "13900000003")
        pull()
        // A friend without a remark is listed by mobile.
        assertEquals("13900000003", rows()[2][0])
        assertFalse(home.v<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing)

        // listSwitch shows the switcher's second child and mapSwitch the first.
        click(R.id.listSwitch)
        assertEquals(1, home.v<ViewSwitcher>(R.id.viewSwitcher).displayedChild)
        click(R.id.mapSwitch)
        assertEquals(0, home.v<ViewSwitcher>(R.id.viewSwitcher).displayedChild)

        click(R.id.homeTryUse)
        // The preview started from home draws a sample line of seven points, with start and end
        // markers whose info windows are showing.
        val preview = Host.next(home) as PreviewFriendTrackActivity
        Host.settle()
        val map = preview.v<WzMapView>(R.id.wzMap)
        val line = map.polylines.last().points
        assertEquals(7, line.size)
        // take(2) keeps only the start or end label at the front of each title.
        val ends = map.markers.filter { it.isInfoWindowShown }.map { it.title.take(2) to it.position }
        assertEquals(setOf("终点" to line.last(), "起点" to line.first()), ends.toSet())
        // The camera fits the line: each bound equals the extreme latitude or longitude of its
        // points.
        val bounds = map.mapboxMap!!.bounds
        assertEquals(listOf(line.maxOf { it.lat }, line.minOf { it.lat }, line.maxOf { it.lon }, line.minOf { it.lon }),
            listOf(bounds.latNorth, bounds.latSouth, bounds.lonEast, bounds.lonWest))

        // Logging out empties the list, stops refreshing and hides try-use.
        UserInfo2.logOut()
        Host.settle()
        assertEquals(0, home.v<RecyclerView>(R.id.friendRecyclerView).adapter!!.itemCount)
        assertFalse(home.v<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing)
        assertEquals(View.GONE, home.v<View>(R.id.homeTryUse).visibility)
    }

    @Test
    fun friendSettingsTrackRemarkLetSeeAndDelete() {
        val me = login("13900000011")
        val friend = friend(me.user_id, "13900000012", "老李", "上海市")
        home = Host.start(SplashActivity::class.java)
        rows()
        // see track: the member page for a non-VIP user, the track in the trial
        sheet().click(R.id.exerciseTrack)
        assertEquals(member, started())
        PagerEnum.tryTrial { ok, _ -> assertTrue(ok) }
        sheet().click(R.id.exerciseTrack)
        assertEquals(com.renlalio.location.activity.FriendTrackActivity.FriendInfo(friend, "老李", "13900000012", "上海市"), track())

        sheet().click(R.id.modifyRemarks)
        val remark = dialogWith(R.id.inputRemark)!!
        // A remark of spaces only is refused like an empty one.
        remark.findViewById<EditText>(R.id.inputRemark).setText("  ")
        remark.findViewById<View>(R.id.tv_sure).performClick()
        assertEquals("请输入新昵称", ShadowToast.getTextOfLatestToast())
        remark.findViewById<EditText>(R.id.inputRemark).setText("小李")
        remark.findViewById<View>(R.id.tv_sure).performClick()
        Host.settle()
        assertEquals("小李", rows()[1][0])
        // The new remark is stored on the friendship as host_remark_guest.
        assertEquals("小李", server.friendships[0].host_remark_guest)

        sheet()
        // The sheet labels the let-see toggle by its current state, and the label changes after
        // notSee.
        assertTrue(shown("不让TA看"))
        sheet().click(R.id.notSee)
        Host.settle()
        sheet()
        assertTrue(shown("让TA看"))
        // as the friend sees it: no longer allowed to see me
        Host.login(server, "13900000012")
        val theirs = HomeViewModel()
        theirs.requestFriendData(friend)
        Host.await { theirs.userDataModel.value != null }
        assertFalse(theirs.userDataModel.value!![1].seePermission())
        // Back to the first user, settling before the sheet is used again.
        Host.login(server, "13900000011")
        Host.settle()

        sheet().click(R.id.releaseFriends)
        confirm()
        Host.settle()
        assertEquals(1, rows().size)
        assertTrue(server.friendships.isEmpty())
    }

    @Test
    fun mapMarkersFollowTheListAndANewMapView() {
        val me = login("13900000041")
        friend(me.user_id, "13900000042", "老赵")
        // An empty mobile and no remark give a marker with an empty title.
        friend(me.user_id, "") // no remark and no mobile
        home = Host.start(SplashActivity::class.java)
        rows()
        // Releasing row 1's friend leaves markers for the user and the blank friend, in list
        // order.
        sheet().click(R.id.releaseFriends)
        confirm()
        Host.settle()
        assertEquals(listOf("我", ""), home.v<WzMapView>(R.id.wzMap).markers.map { it.title })
        // the pager takes the map tab's view down and makes it again
        val pages = (home as FragmentActivity).supportFragmentManager
        val tab = pages.fragments.single { it is LocationFragment }
        pages.beginTransaction().detach(tab).commitNow()
        // Detaching and attaching rebuild the tab's view without a state save; the new map must
        // get the same markers.
        pages.beginTransaction().attach(tab).commitNow()
        Host.idleFor(100)
        assertEquals(listOf("我", ""), home.v<WzMapView>(R.id.wzMap).markers.map { it.title })
    }

    @Test
    fun mapTabMarkersCardsAndVipGuide() {
        val me = login("13900000021")
        // A remark is used as the title even when it looks like a mobile.
        friend(me.user_id, "13900000022", "138abc", "广州市", 23.1, 113.3)
        home = Host.start(SplashActivity::class.java)
        tab(1)
        val markers = home.v<WzMapView>(R.id.wzMap).markers
        assertEquals(listOf("我", "138abc"), markers.map { it.title })
        // WzMapView positions are compared field by field, latitude then longitude.
        assertEquals(23.1 to 113.3, markers[1].position.lat to markers[1].position.lon)

        assertEquals(listOf("我", "1", "/2"), Host.texts(card(0)).take(3))
        assertEquals(0, page(0, R.id.startBtn))
        assertEquals(1, page(0, R.id.endBtn))
        assertEquals(listOf("138abc", "2", "/2"), Host.texts(card(1)).take(3))
        assertEquals(1, page(1, R.id.endBtn))

        // non-VIP with the alert switch on: the pay tip
        click(R.id.openVipYindao)
        // The pay tip appears because the first ad config has the alert switch on.
        assertTrue(shown("您关心的人已经锁定"))
        // the alert switch off: another's card goes through the VIP gate, one's own card to one's own track
        alertOff()
        click(R.id.openVipYindao)
        assertEquals(member, started())
        page(1, R.id.startBtn)
        click(R.id.openVipYindao)
        assertEquals(me.user_id to "我", track().let { it.friendId to it.remark })
    }

    @Test
    fun locationUpdatesAndTheMyLocationButton() {
        val me = login("13900000031")
        home = Host.start(SplashActivity::class.java)
        tab(1)
        // my location without permission: asked for
        click(R.id.myLocation)
        assertTrue(shown("当前无定位权限，无法在地图上标记您的位置，是否允许应用申请定位权限？"))
        confirm()
        // Only the first permission requested is checked here: coarse location.
        assertEquals(ACCESS_COARSE_LOCATION, shadowOf(home).lastRequestedPermission.requestedPermissions[0])
        // granted, nothing located yet and GPS off: the settings prompt
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
        // With GPS disabled and no fix yet, the button prompts for the location settings instead.
        val gps = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        click(R.id.myLocation)
        assertTrue(shown("定位服务未开启，无法定位，是否允许应用前往设置页面开启定位服务?"))

        // GPS on; the own row's "点击开启" starts the location service now that the permission is there
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        tab(0)
        // row(0) is the own row; with permission now granted, its notPermission view starts the
        // service directly.
        row(0).click(R.id.notPermission)
        val service = shadowOf(app).nextStartedService
        assertEquals(LocationUpdateService::class.java.name, service.component!!.className)
        Robolectric.buildService(LocationUpdateService::class.java, service).create().startCommand(0, 1)
        fix(home, 22.54, 114.05, "深圳市南山区")
        Host.settle()

        assertEquals(listOf("我", "试用"), rows()[0].take(2))
        // The own row shows the fix's address behind the "最后位置:" prefix.
        assertEquals("最后位置:深圳市南山区", rows()[0].last())
        assertEquals(MyLocation(22.54, 114.05, "深圳市南山区"), LocationFragment.getLastLocation())
        val map = home.v<WzMapView>(R.id.wzMap)
        // The camera centres on the fix, and the own marker moves there.
        assertEquals(LatLng(22.54, 114.05), map.mapboxMap!!.target)
        assertEquals(22.54, map.markers.single { it.title == "我" }.position.lat, 0.0)
        val uploaded = server.points.single()
        // Seven decimals, longitude before latitude.
        assertEquals(listOf(me.user_id, "114.0500000", "22.5400000", "深圳市南山区"),
            listOf(uploaded.user_id, uploaded.longitude, uploaded.latitude, uploaded.place_str))

        // the map moved away, the button brings the stored location back
        map.mapboxMap!!.moveCamera(CameraUpdateFactory.newLatLng(LatLng(0.0, 0.0)))
        click(R.id.myLocation)
        assertEquals(LatLng(22.54, 114.05), map.mapboxMap!!.target)
    }
}
