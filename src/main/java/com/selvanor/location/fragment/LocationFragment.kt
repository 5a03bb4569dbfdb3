/*
 * Shows the user and their friends as labelled markers on a map, with a swipeable ViewPager2 of
 * member cards underneath. The member list comes from the activity-scoped HomeViewModel. Each
 * change to it rebinds the pager and redraws the markers. A redraw is deferred through a stored
 * action until the map reports ready, because markers can only be added once the map is ready.
 * Location updates from LocationUpdateService are cached as JSON by the companion object, center
 * the camera on the first fix and trigger a marker redraw. The map view is driven through the
 * fragment lifecycle callbacks, and onDestroyView resets the flags so the next view's map is drawn
 * again.
 */
package com.selvanor.location.fragment

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ViewSwitcher

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2

import com.google.gson.Gson
import com.hjq.permissions.IPermissionInterceptor
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.PermissionFragment
import com.hjq.permissions.XXPermissions
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.wayz.location.WzLocation
import com.selvanor.location.R
import com.selvanor.location.openVip
import com.selvanor.location.toSeeFriendTrack
import com.selvanor.location.vipFun
import com.renlalio.location.activity.AddFriendsActivity
import com.renlalio.location.activity.FriendTrackActivity
import com.renlalio.location.activity.FriendTrackActivity.FriendInfo
import com.selvanor.location.activity.HomeActivity
import com.selvanor.location.adapter.LocationPagerAdapter2
import com.selvanor.location.bean.MyLocation
import com.selvanor.location.dialog.PayTipDialog
import com.selvanor.location.model.HomeViewModel
import com.selvanor.location.service.LocationUpdateService
import com.wz.location.map.model.Marker
import com.wz.location.map.model.MarkerOptions
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.dp2Px
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.requestPermission
import com.renlalio.baselibrary.utils.toast
import com.renlalio.baselibrary.utils.SPUtil
import kotlinx.android.synthetic.main.fragment_location_new.*
import kotlin.math.abs

/**
 * Hosts the map and the member pager, wires their click actions, and forwards lifecycle events to
 * the map view.
 */
class LocationFragment : Fragment(R.layout.fragment_location_new) {

    /**
     * Scoped to the activity rather than the fragment, so the member list is shared with the
     * activity and any other fragment that asks the same provider.
     */
    private val homeViewModel: HomeViewModel by lazy {
        ViewModelProvider(requireActivity()).get(
            HomeViewModel::class.java
        )
    }

    /**
     * Starts empty and is filled by the userDataModel observer. Other code in the module can reach
     * it because it is internal.
     */
    internal val locationPagerAdapter2 = LocationPagerAdapter2(listOf())

    private var isFirst = true

    /**
     * Created on first show and reused afterwards. Its next button sends the user to the VIP flow
     * through openVip.
     */
    private val payTipDialog by lazy {
        PayTipDialog(requireContext(), PayTipDialog.PayTipType.suoding).apply {
            nextBtnAction = {
                activity?.let { it.openVip() }
            }
        }
    }

    private var currentLocationValue: WzLocation? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initMap(savedInstanceState)
        view.findViewById<ViewPager2>(R.id.locationViewPager2).adapter = locationPagerAdapter2

        initListener()
    }

    /**
     * Set to true by the map-ready listener. It is cleared in onDestroyView because each new view
     * gets a new map.
     */
    private var isReady = false
    /**
     * Holds only the most recent deferred draw. A later observer emission before the map is ready
     * replaces it rather than queueing another.
     */
    private var mapReadyOkAction: (() -> Unit)? = null
    private fun initMap(savedInstanceState: Bundle?) {
        wzMap.onCreate(savedInstanceState)
        wzMap.setMapReadyListener {
            isReady = true
            mapReadyOkAction?.invoke()
        }

        // Bound to viewLifecycleOwner, so the observer stops when the view is destroyed and a new
        // one is attached with the next view.
        homeViewModel.userDataModel.observe(viewLifecycleOwner) {
            locationPagerAdapter2.setData(it)

            if (isReady) {
                drawFriendsLocation()
            } else {
                mapReadyOkAction = { drawFriendsLocation() }
            }
        }
    }

    private fun initListener() {

        view?.findViewById<ImageView>(R.id.myLocation)?.setOnClickListener {
            if (ContextCompat.checkSelfPermission(requireContext(), ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // 需要进行申请
                activity?.let {
                    it.requestPermission(
                        arrayOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION),
                        "当前无定位权限，无法在地图上标记您的位置，是否允许应用申请定位权限？",
                        HomeActivity.REQUEST_LOCATION_CODE
                    )
                }
            } else {
                it.isSelected = true

                // Uses the cached position from updateLastLocation. When nothing usable is cached
                // (getLastLocation returned null), the code checks why instead of moving the
                // camera.
                val mLocation = getLastLocation()
                if (mLocation != null) {
                    wzMap.mapboxMap?.moveCamera(CameraUpdateFactory.newLatLng(LatLng(mLocation.latitude, mLocation.longitude)))
                } else {
                    (requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager)
                        .apply {
                            // A disabled GPS provider gets a dialog that offers the system
                            // location settings. If GPS is on but nothing is cached yet, only a
                            // failure toast is shown.
                            if (!isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                AlertDialog.Builder(requireContext()).apply {
                                    setTitle("提示")
                                    setMessage("定位服务未开启，无法定位，是否允许应用前往设置页面开启定位服务?")
                                    setPositiveButton("允许") { _, _ ->
                                        val intent =
                                            Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                        // The same request code as passed to requestPermission above.
                                        requireActivity().startActivityForResult(intent, HomeActivity.REQUEST_LOCATION_CODE)
                                    }
                                    setNegativeButton("不允许") { _, _ -> }
                                }.show()
                            } else {
                                this@LocationFragment.toast("获取位置信息失败，请稍后再试")
                            }

                        }
                }

            }
        }

        // 帮我看看 开通VIP
        view?.findViewById<ImageView>(R.id.openVipYindao)?.setOnClickListener {
            // 没开通VIP 并且 开启了地图提示VIP弹窗
            if (!UserInfo2.isVip() && PagerEnum.getAlertSwitch().state) {
                // Non-VIP users see the pay prompt only while the remote alert switch is on. With
                // the switch off they fall through to the normal path below.
                payTipDialog.show()
            } else {
                // Looks up the member on the currently visible pager page. Opening the user's own
                // track skips the VIP gate, while any other member's track goes through vipFun.
                val user_id = locationPagerAdapter2.getCurrentItem(locationViewPager2.currentItem).user_id

                if (UserInfo2.getUserInfo()?.user_id == user_id) { // 自己
                    with(locationPagerAdapter2.getCurrentItem(locationViewPager2.currentItem)) {
                        startActivity(
                            FriendTrackActivity.getIntent(
                                requireContext(),
                                FriendInfo(this.user_id, this.remark, this.user_mobile, this.address)
                            )
                        )
                    }
                } else {
                    activity?.vipFun {
                        with(locationPagerAdapter2.getCurrentItem(locationViewPager2.currentItem)) {
                            startActivity(
                                FriendTrackActivity.getIntent(
                                    requireContext(),
                                    FriendInfo(this.user_id, this.remark, this.user_mobile, this.address)
                                )
                            )
                        }
                    }
                }
            }
        }

        // Records a click statistic before opening the add-friends screen.
        addFriendEn.setOnClickListener {
            clickStatistics("40002_map_addfriend")
            startActivity(Intent(requireContext(), AddFriendsActivity::class.java))
        }

        // 观察位置的变化
        LocationUpdateService.observe(viewLifecycleOwner) {
            // 保存当前位置
            currentLocationValue = it
            // Persists every update so the my-location button has a position to fall back on
            // later.
            updateLastLocation(it)

            // The camera follows only the first fix. isFirstLocation is never set back to true in
            // this class, so a later view of the same fragment instance does not recenter.
            if (isFirstLocation) {
                wzMap.mapboxMap?.moveCamera(
                    CameraUpdateFactory.newLatLng(
                        LatLng(
                            it.latitude,
                            it.longitude
                        )
                    )
                )
                isFirstLocation = false
            }

            // 在地图上画成员位置
            drawFriendsLocation()
            // Only page 0 is rebound on each location update. The rest of the pager changes only
            // through setData.
            locationPagerAdapter2.notifyItemChanged(0)

            // A location arriving means the service is running, so the pager's no-permission
            // placeholder is flipped to its content view.
            if (notPermissionSwitcher?.currentView == notPermissionView) {
                notPermissionSwitcher?.showNext()
            }
        }

        // 查看成员位置
        locationPagerAdapter2.toSeeAction = {
            requireActivity().toSeeFriendTrack(it)
        }

        // 添加成员
        locationPagerAdapter2.addFriendsAction = {
            startActivity(
                Intent(requireContext(), AddFriendsActivity::class.java)
            )
        }

        // 未拥有定位权限
        locationPagerAdapter2.notPermissionAction = { it, v ->
            notPermissionSwitcher = it
            notPermissionView = v
            if (ContextCompat.checkSelfPermission(requireContext(), ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // 需要进行申请
                v.setOnClickListener {
                    // Requests both location permissions through XXPermissions. The location
                    // service starts only if every requested permission is granted.
                    XXPermissions.with(this@LocationFragment)
                        .permission(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
                        .interceptor(object : IPermissionInterceptor {
                            override fun launchPermissionRequest(activity: Activity, allPermissions: MutableList<String>, callback: OnPermissionCallback?) {
                                // If the permissions are already granted, the system request is
                                // launched straight away. Otherwise a rationale dialog asks first,
                                // and choosing the negative button leaves the request unsent.
                                if (XXPermissions.isGranted(activity, allPermissions)) {
                                    // 直接执行系统授权
                                    PermissionFragment.launch(activity, ArrayList(allPermissions), this, callback)
                                } else {
                                    // Captured so the positive-button lambda can pass this
                                    // interceptor to PermissionFragment.launch, because inside the
                                    // lambda this no longer refers to the interceptor.
                                    val interceptor = this
                                    AlertDialog.Builder(activity).apply {
                                        setTitle("提示")
                                        setMessage("显示位置信息，需要定位权限，是否允许应用申请定位权限？")
                                        setPositiveButton("允许") { _, _ ->
                                            PermissionFragment.launch(activity, ArrayList(allPermissions), interceptor, callback)
                                        }
                                        setNegativeButton("不允许") { _, _ ->
                                        }
                                    }.show()
                                }
                            }
                        })
                        .request { permissions, all ->
                            if (all) {
                                // 开启服务
                                LocationUpdateService.startOneSelf(requireContext())
                            }
                        }
                }
            }

            // 有权限时显示定位内容，无权限时显示提示页
            if ((it.currentView == v) xor
                (ContextCompat.checkSelfPermission(requireContext(), ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ) {
                // The switcher holds two children, so showNext toggles between them. The xor is
                // true exactly when the displayed child disagrees with the permission state. For
                // example, if the placeholder is shown but permission is granted, true xor false
                // triggers a switch; if the placeholder is shown and permission is missing, true
                // xor true leaves it as is.
                it.showNext()
            }
        }

        // The bounds checks keep the previous and next buttons from moving past page 0 or the last
        // page.
        locationPagerAdapter2.preAction = {
            if (locationViewPager2.currentItem > 0) {
                locationViewPager2.currentItem = locationViewPager2.currentItem - 1
            }
        }
        locationPagerAdapter2.nextAction = {
            if (locationViewPager2.currentItem < locationPagerAdapter2.itemCount - 1) {
                locationViewPager2.currentItem = locationViewPager2.currentItem + 1
            }
        }

        // Scales pages by distance from the center. Position 0 gives 1.0, position ±0.5 gives 0.85
        // + 0.15 × 0.5 = 0.925, and position ±1 gives 0.85.
        locationViewPager2.setPageTransformer { page, position ->
            val minScale = 0.85f
            val v = minScale + (1 - minScale) * (1 - abs(position))
            page.scaleX = v
            page.scaleY = v
        }

        // Keeps up to three pages on each side of the current one laid out, so neighbours are
        // already built while swiping.
        locationViewPager2.offscreenPageLimit = 3
    }

    /**
     * Holds the member addresses from the last drawn list and is used only to detect whether a
     * redraw is needed.
     */
    private val oldFriends = arrayListOf<String>()
    /**
     * The markers currently on the map. They are removed and rebuilt on every redraw rather than
     * updated in place.
     */
    private val markers = arrayListOf<Marker>()
    internal fun drawFriendsLocation() {
        val data = homeViewModel.userDataModel.value ?: listOf()

        // 判断需不需要更新
        val addresses = data.map { it.address }
        // Only addresses are compared. When the new addresses equal oldFriends, the redraw is
        // skipped, except on the first call for each view. isFirst forces that first draw even
        // for an empty list, which equals the empty oldFriends.
        if (oldFriends == addresses) {
            if (!isFirst) return
        } else {
            oldFriends.clear()
            oldFriends.addAll(addresses)
        }
        isFirst = false

        // Clears all previous markers before adding new ones, so members missing from the new list
        // disappear from the map.
        markers.forEach {
            it.remove()
        }
        markers.clear()

        val myBmp = BitmapFactory.decodeResource(
            resources,
            R.mipmap.ic_location_1
        )
        val friendBmp = BitmapFactory.decodeResource(
            resources,
            R.mipmap.ic_location_2
        )

        val mPaint = Paint().apply {
            color = Color.parseColor("#FF101010")
            textSize = dp2Px(9f).toFloat()
            textAlign = Paint.Align.CENTER
        }

        data.forEach {
            val latLng = com.wz.location.map.model.LatLng(it.latitude.toDouble(), it.longitude.toDouble())
            // The decoded resource bitmaps are copied into mutable ARGB_8888 bitmaps, because
            // Canvas cannot draw on an immutable bitmap. Each marker then gets its own label drawn
            // on its own copy.
            val bitmap = (if (it == HomeViewModel.myselfUserBean) myBmp else friendBmp).copy(Bitmap.Config.ARGB_8888, true)
            Canvas(bitmap).apply {
                // Places the text baseline at 47% of the icon height. For example, a 100 px tall
                // icon gets a baseline at y = 47.
                val baseY = bitmap.height * 47 / 100f

                val nameTxt = if (it == HomeViewModel.myselfUserBean) {
                    "我"
                } else if (it.remark.isEmpty()) {
                    ""
                } else {
                    // 备注以数字开头时最多取前三位数字
                    val codeStr = StringBuilder()
                    // Keeps the first character of the remark. If that character is a digit, up to
                    // two more digits are appended, stopping at the first non-digit. So "12345"
                    // becomes "123", "1a2" becomes "1", and "Tom" stays "T".
                    var ch = it.remark[0]
                    codeStr.append(ch)
                    var count = 0
                    while (codeStr.length < 3 && ch.code in '0'.code..'9'.code && count < it.remark.length - 1) {
                        count++
                        ch = it.remark[count]
                        if (ch.code in '0'.code..'9'.code) {
                            codeStr.append(ch)
                        }
                    }
                    codeStr.toString()
                }


                drawText(
                    nameTxt,
                    bitmap.width / 2f,
                    baseY,
                    mPaint
                )
            }

            // The remark becomes the marker title. Each info window is opened right away, so all
            // names show without tapping.
            val marker = wzMap.addMarker(
                MarkerOptions()
                    .title(it.remark)
                    .position(latLng)
                    .icon(bitmap)
            )
            marker.showInfoWindow()
            markers.add(marker)
        }


        // Reinstalled on every redraw, replacing the previous listener. Returning true consumes
        // the tap, so the only response is toggling the info window.
        wzMap.setOnMarkerClickListener {
            if (it?.isInfoWindowShown == true) {
                it.hideInfoWindow()
            } else {
                it?.showInfoWindow()
            }

            return@setOnMarkerClickListener true
        }
    }

    /**
     * These overrides forward the fragment lifecycle to the map view so it starts, resumes,
     * pauses, stops and releases along with the fragment.
     */
    override fun onStart() {
        super.onStart()
        wzMap?.onStart()
    }

    override fun onResume() {
        super.onResume()
        wzMap?.onResume()
    }

    override fun onPause() {
        super.onPause()
        wzMap?.onPause()
    }

    override fun onStop() {
        super.onStop()
        wzMap.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        wzMap.onLowMemory()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The map view is destroyed together with the fragment's view, since onViewCreated creates
        // a new one for the next view.
        wzMap.onDestroy()
        // A new view gets a new map: it is drawn once it is ready.
        isFirst = true
        isReady = false
    }

    companion object {
        private const val LAST_LOCATION_KEY = "last_location_k"
        private const val LAST_LOCATION_TIME_KEY = "last_location_time_k"
        private val gson by lazy { Gson() }

        /**
         * Stores the position as JSON, using a fixed placeholder when the address is null. It also
         * records the current wall-clock time in milliseconds as the update time.
         */
        fun updateLastLocation(location: WzLocation) {
            iLog(location.address, "更新地址")
            gson.toJson(
                MyLocation(location.latitude, location.longitude, location.address ?: "未知"),
            ).apply {
                SPUtil.getInstance().putString(LAST_LOCATION_KEY, this)
                SPUtil.getInstance().putLong(LAST_LOCATION_TIME_KEY, System.currentTimeMillis())
            }
        }

        /**
         * Any exception while reading or parsing is logged and turned into null, so callers must
         * handle a null result, as the my-location button does.
         */
        fun getLastLocation(): MyLocation? = try {
            gson.fromJson(
                SPUtil.getInstance().getString(LAST_LOCATION_KEY),
                MyLocation::class.java
            )
        } catch (e: Exception) {
            eLog("最后位置获取不到", "本地缓存")
            null
        }

        /**
         * Passes the current time as the default, so callers get "now" when no update time has
         * been stored.
         */
        fun getLastLocationTime() =
            SPUtil.getInstance().getLong(LAST_LOCATION_TIME_KEY, System.currentTimeMillis())
    }

    /**
     * Cleared after the first location update so the camera is only moved once.
     */
    private var isFirstLocation = true
    /**
     * Assigned by the adapter's notPermissionAction and read by the location observer to flip the
     * placeholder once a fix arrives.
     */
    private var notPermissionSwitcher: ViewSwitcher? = null
    private var notPermissionView: View? = null
}
