/*
 * Shows a Baidu map with one marker per user from the activity-wide HomeViewModel, alongside a
 * ViewPager2 carousel of cards for the same users. onViewCreated runs initMap, which binds the
 * map, feeds the user list to the adapter and redraws markers, then attaches the adapter and runs
 * initListener, which wires buttons, live fixes from LocationUpdateService and carousel callbacks.
 * oldFriends and isFirst decide when markers are redrawn, and isFirstLocation limits
 * auto-centering to the first fix. The companion object stores the last fix as JSON with a
 * timestamp in SPUtil and reads it back, so the map can be centered before a new fix arrives.
 */
package com.renlalio.location.fragment

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2

import com.baidu.location.BDLocation
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.InfoWindow
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.MyLocationData
import com.baidu.mapapi.map.Overlay
import com.baidu.mapapi.model.LatLng
import com.google.gson.Gson
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.location.R
import com.renlalio.location.activity.AddFriendsActivity
import com.renlalio.location.activity.FriendTrackActivity
import com.renlalio.location.adapter.LocationPagerAdapter2
import com.selvanor.location.bean.MyLocation
import com.selvanor.location.bean.UserBean
import com.renlalio.location.dialog.PayTipDialog
import com.selvanor.location.model.HomeViewModel
import com.renlalio.location.service.LocationUpdateService
import com.renlalio.location.toSeeFriendTrack
import com.renlalio.location.openVip
import com.renlalio.location.vipFun

class LocationFragment : Fragment(R.layout.fragment_location_new) {

    /**
     * Scoped to the activity, so every fragment of that activity using this provider gets the same
     * instance and the same user list.
     */
    private val homeViewModel: HomeViewModel by lazy {
        ViewModelProvider(requireActivity()).get(HomeViewModel::class.java)
    }
    /**
     * Starts empty and is filled by the userDataModel observer in initMap.
     */
    val locationPagerAdapter2 = LocationPagerAdapter2(emptyList())
    /**
     * Stays null until initMap; every use is a safe call, so map calls made before then do
     * nothing.
     */
    private var aMap: BaiduMap? = null
    /**
     * Handed over by the adapter through myLocationView and stays null until then, so fixes
     * received earlier do not update any label.
     */
    private var currentLocation: TextView? = null
    /**
     * Is a fragment field and is not reset in initMap, so after the view is recreated a fix no
     * longer re-centers the map.
     */
    private var isFirstLocation = true
    private var currentLocationValue: BDLocation? = null
    /**
     * Lazy, so requireContext runs only on first use, from a click while the fragment is attached.
     */
    private val payTipDialog by lazy {
        PayTipDialog(requireContext(), PayTipDialog.PayTipType.suoding).apply { nextBtnAction = { activity?.openVip() } }
    }
    /**
     * Snapshot of the list the markers were last drawn from, compared against in
     * drawFriendsLocation.
     */
    private val oldFriends = ArrayList<UserBean>()
    private var isFirst = true


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initMap must run before initListener because the location observer registered there
        // writes to aMap.
        initMap(savedInstanceState)
        requireView().findViewById<ViewPager2>(R.id.locationViewPager2).adapter =
            locationPagerAdapter2
        initListener()
    }

    private fun initMap(savedInstanceState: Bundle?) {
        // MapView does not follow the fragment lifecycle by itself; this onCreate is paired with
        // the onResume, onPause and onDestroy forwards below.
        requireView().findViewById<MapView>(R.id.mapView)?.onCreate(context, savedInstanceState)
        aMap = requireView().findViewById<MapView>(R.id.mapView)?.map
        // A new view has a new, empty map, so the friends are drawn on it once more.
        isFirst = true
        initMapSetting()
        // Bound to viewLifecycleOwner, so the observer is dropped with the view and registered
        // again on the next one.
        homeViewModel.userDataModel.observe(viewLifecycleOwner, {
            locationPagerAdapter2.setData(it)
            drawFriendsLocation()
        })
    }

    private fun initListener() {
        requireView().findViewById<ImageView>(R.id.myLocation).setOnClickListener {
            //移动到当前位置
            getLastLocation()?.let {
                val update = MapStatusUpdateFactory.newLatLng(
                    LatLng(
                        it.latitude,
                        it.longitude
                    )
                )
                aMap?.setMapStatus(update)
            }
        }
        requireView().findViewById<ImageView>(R.id.openVipYindao).setOnClickListener {
            // Non-VIP users get the pay dialog while the alert switch is on; everyone else goes on
            // to open a track screen for the card shown.
            if (!UserInfo2.isVip() && PagerEnum.alertSwitch.state) {
                payTipDialog.show()
            } else {
                val item = locationPagerAdapter2.getCurrentItem(
                    (requireView().findViewById<ViewPager2>(R.id.locationViewPager2)).currentItem
                )
                // The user's own card opens FriendTrackActivity directly, while any other card
                // goes through vipFun with the same launch as its block.
                if (UserInfo2.getUserInfo()?.user_id == item.user_id) {
                    locationPagerAdapter2.getCurrentItem(
                        (requireView().findViewById<ViewPager2>(R.id.locationViewPager2)).currentItem
                    ).run {
                        FriendTrackActivity.getIntent(
                            requireContext(), FriendTrackActivity.FriendInfo(
                                user_id,
                                remark,
                                user_mobile,
                                address
                            )
                        ).run {
                            startActivity(this)
                        }
                    }
                } else {
                    activity?.let { activity ->
                        activity.vipFun {
                            locationPagerAdapter2.getCurrentItem(
                                (requireView().findViewById<ViewPager2>(R.id.locationViewPager2)).currentItem
                            ).run {
                                FriendTrackActivity.getIntent(
                                    requireContext(), FriendTrackActivity.FriendInfo(
                                        user_id,
                                        remark,
                                        user_mobile,
                                        address
                                    )
                                ).run {
                                    startActivity(this)
                                }
                            }
                        }
                    }
                }
            }
        }
        requireView().findViewById<LinearLayout>(R.id.addFriendEn).setOnClickListener {
            // Logs the click event before opening the add-friends screen.
            clickStatistics("40002_map_addfriend")
            startActivity(Intent(requireContext(), AddFriendsActivity::class.java))
        }
        // For each fix: cache it, update the label and location data, center once, then try a
        // marker redraw.
        LocationUpdateService.observe(viewLifecycleOwner, {
            //刷新定位信息
            this.currentLocationValue = it
            updateLastLocation(it)
            // A missing address shows the literal fallback text.
            currentLocation?.text = it.address?.address ?: "未知"
            val locData = MyLocationData.Builder()
                .accuracy(it.radius)
                .direction(it.direction)
                .latitude(it.latitude)
                .longitude(it.longitude)
                .build()
            aMap?.setMyLocationData(locData)
            if (isFirstLocation) {
                val update = MapStatusUpdateFactory.newLatLng(
                    LatLng(
                        it.latitude,
                        it.longitude
                    )
                )
                aMap?.setMapStatus(update)
                isFirstLocation = false
            }
            // drawFriendsLocation returns early unless the list changed or the map is new, so most
            // fixes do not redraw markers.
            drawFriendsLocation()
        })

        locationPagerAdapter2.run {
            // These lambdas let the adapter's card views trigger navigation and paging, and hand
            // back the address label.
            toSeeAction = {
                requireActivity().toSeeFriendTrack(it)
            }
            addFriendsAction = {
                startActivity(Intent(requireContext(), AddFriendsActivity::class.java))
            }
            myLocationView = {
                currentLocation = it
            }
            // Both stop at the ends: with three pages, preAction on page 0 and nextAction on page
            // 2 leave the page unchanged.
            preAction = {
                if ((requireView().findViewById<ViewPager2>(R.id.locationViewPager2)).currentItem > 0) {
                    (requireView().findViewById<ViewPager2>(R.id.locationViewPager2)).currentItem =
                        (requireView().findViewById<ViewPager2>(R.id.locationViewPager2)).currentItem - 1
                }
            }
            nextAction = {
                if ((requireView().findViewById<ViewPager2>(R.id.locationViewPager2)).currentItem < itemCount - 1) {
                    (requireView().findViewById<ViewPager2>(R.id.locationViewPager2)).currentItem =
                        (requireView().findViewById<ViewPager2>(R.id.locationViewPager2)).currentItem + 1
                }
            }
        }

        //配置viewPager2
        val MIN_SCALE = 0.85f
        (requireView().findViewById<ViewPager2>(R.id.locationViewPager2)).setPageTransformer { page, position ->
            val scaleFactor =
                1 - kotlin.math.abs(position) * (1 - MIN_SCALE)
            // Scale falls linearly with distance from center: position 0 gives 1.0, ±0.5 gives
            // 0.925 and ±1 gives 0.85.
            page.scaleX = scaleFactor
            page.scaleY = scaleFactor
        }
        (requireView().findViewById<ViewPager2>(R.id.locationViewPager2)).offscreenPageLimit = 3
    }


    private fun drawFriendsLocation() {
        // Reads the ViewModel's current value instead of a parameter, so calls from the user
        // observer and from the location observer draw the same data.
        val friends = (homeViewModel.userDataModel.value ?: emptyList())
        // Redraw only when the friend list changed, or on the first draw
        if (oldFriends.containsAll(friends) && oldFriends.size == friends.size) {
            // containsAll plus equal size ignores order, so a reordered list does not trigger a
            // redraw. When the list is unchanged, only the first call per map gets past this check.
            if (!isFirst) return
        } else {
            oldFriends.clear()
            oldFriends.addAll(friends)
        }
        // Cleared after any pass that gets this far, so later calls with an unchanged list return
        // early until initMap sets it again.
        isFirst = false
        // Removes the markers from the previous draw before all of them are added again.
        aMap?.clear()
        //添加指定覆盖物
        val overlays = ArrayList<Overlay>()
        friends.forEach {
            val latLng = LatLng(it.latitude.toDouble(), it.longitude.toDouble())
            // Decoded again for each friend on every redraw; the user's own marker uses
            // ic_location_1 and all others ic_location_2.
            val bitmap = BitmapFactory.decodeResource(
                resources,
                if (it.isOneSelf()) R.mipmap.ic_location_1 else R.mipmap.ic_location_2
            )
            val options = MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                .position(latLng)
            val overlay: Overlay? = aMap?.addOverlay(options)
            overlay?.let {
                overlays.add(it)
            }
        }
        // The listener is replaced on every redraw and captures this call's friends and overlays,
        // so taps always resolve against the markers currently on the map.
        aMap?.setOnMarkerClickListener(object : BaiduMap.OnMarkerClickListener {
            override fun onMarkerClick(marker: Marker?): Boolean {
                // A marker's position in overlays is used as the index into friends, so both
                // lists must be filled in the same order. indexOf gives -1 for a marker this
                // redraw did not add.
                val index = overlays.indexOf<Overlay?>(marker)
                val size = friends.size
                // Only an index inside friends is looked up, so markers not added by this redraw
                // fall through to false.
                if (index >= 0 && size > index) {
                    val bean = friends.get(index)
                    val view =
                        LayoutInflater.from(requireContext())
                            .inflate(R.layout.item_user_location, null)
                    val textView = view.findViewById<TextView>(R.id.telephone)
                    // The bubble shows the friend's remark, with the label background picked by
                    // isOneSelf as for the marker icon.
                    textView.text = bean.remark
                    textView.setBackgroundResource(
                        if (bean.isOneSelf()) R.drawable.ic_label_1 else R.drawable.ic_label_2
                    )
                    val mInfoWindow = InfoWindow(
                        view,
                        LatLng(
                            bean.latitude.toDouble(),
                            bean.longitude.toDouble()
                        ),
                        -140
                    )
                    // Showing a new info window through aMap replaces whichever one is open.
                    aMap?.showInfoWindow(mInfoWindow)
                    // True marks the click as handled; false leaves it to the map's default
                    // handling.
                    return true
                }
                return false
            }
        })
    }

    private fun initMapSetting() {
        aMap?.setMyLocationEnabled(false)//先隐藏当前位置蓝点,
        //设置地图的缩放级别
        val builder = MapStatus.Builder()
        // The zoom is applied by the second setMapStatus, after the cached-position centering.
        builder.zoom(18.0f)
        //移动到当前位置
        getLastLocation()?.let {
            val update = MapStatusUpdateFactory.newLatLng(
                LatLng(
                    it.latitude,
                    it.longitude
                )
            )
            aMap?.setMapStatus(update)
        }
        aMap?.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()))
    }


    override fun onResume() {
        super.onResume()
        // Forwarded so the MapView pauses and resumes together with the fragment.
        requireView().findViewById<MapView>(R.id.mapView)?.onResume()
    }

    override fun onPause() {
        super.onPause()
        requireView().findViewById<MapView>(R.id.mapView)?.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        requireView().findViewById<MapView>(R.id.mapView)?.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Uses view? because this can run when the fragment has no view.
        view?.findViewById<MapView>(R.id.mapView)?.onSaveInstanceState(outState)
    }

    companion object {
        /**
         * Both keys are written together by updateLastLocation, so the stored time belongs to the
         * stored position.
         */
        private const val LAST_LOCATION_TIME_KEY = "last_location_time_k"
        private const val LAST_LOCATION_KEY = "last_location_k"
        /**
         * One Gson instance shared by the companion functions, created on first use.
         */
        private val gson: Gson by lazy { Gson() }

        /**
         * 更新上次的位置信息
         *
         * @param bdLocation
         */
        fun updateLastLocation(bdLocation: BDLocation) {
            iLog(bdLocation.address.address, "更新地址")
            // Only latitude, longitude and address are kept; a null address is stored as the
            // fallback text, and the time saved is the time of writing.
            val location = MyLocation(
                latitude = bdLocation.latitude,
                longitude = bdLocation.longitude,
                address = bdLocation.address.address ?: "未知"
            )
            SPUtil.getInstance().putString(LAST_LOCATION_KEY, gson.toJson(location))
            SPUtil.getInstance().putLong(LAST_LOCATION_TIME_KEY, System.currentTimeMillis())
        }

        /**
         * 获取上次的位置信息
         */
        fun getLastLocation(): MyLocation? {
            // JSON that cannot be parsed throws inside Gson, is logged and gives null; callers
            // take null as no cached position.
            return try {
                gson.fromJson(
                    SPUtil.getInstance().getString(LAST_LOCATION_KEY),
                    MyLocation::class.java
                )
            } catch (e: Exception) {
                eLog("最后位置获取不到", "本地缓存")
                null
            }
        }

        /**
         * 获取上次的时间信息
         */
        fun getLastLocationTime(): Long {
            // With no stored time this returns the current time, so a caller measuring age gets
            // about zero.
            return SPUtil.getInstance().getLong(LAST_LOCATION_TIME_KEY, System.currentTimeMillis())
        }
    }
}
