/*
 * Shows one friend's recorded path on a Baidu map for a chosen time range. The friend arrives as
 * JSON in the launching Intent, built by getIntent and parsed lazily into FriendInfo. onCreate
 * sets up the map, sets a default range covering the last day and requests the track. Tapping a
 * time label runs a date picker then a time picker, and the result goes through the clamping start
 * or end setter; the button requests again. The view model's success callback filters the points
 * and passes them to drawTrack, which replaces the overlays with an animated line and start and
 * end markers. MapView lifecycle calls are forwarded from the matching activity callbacks.
 */
package com.renlalio.location.activity

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.animation.LinearInterpolator
import android.widget.HorizontalScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.InfoWindow
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.track.TraceAnimationListener
import com.baidu.mapapi.map.track.TraceOptions
import com.baidu.mapapi.model.LatLng
import com.google.gson.Gson
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.MyDialog
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.longToast
import com.renlalio.baselibrary.utils.toast
import com.renlalio.baselibrary.widget.ActionBar
import com.renlalio.location.R
import com.renlalio.location.bean.PathBean
import com.selvanor.location.fragment.DatePickerFragment
import com.renlalio.location.fragment.LocationFragment
import com.selvanor.location.fragment.TimePickerFragment
import com.renlalio.location.model.FriendTrackViewModel
import com.selvanor.location.model.MyViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * 显示好友在选定时间段内的轨迹
 */
class FriendTrackActivity : AppCompatActivity(R.layout.activity_friend_track_new) {


    /**
     * Set in onCreate before initMapSetting runs; every use goes through a safe call.
     */
    private var aMap: BaiduMap? = null

    /**
     * Decoded once, on first access, from the JSON that getIntent stores; a parse exception gives
     * null, and the later uses read it through safe calls.
     */
    private val friend by lazy {
        val stringExtra = intent.getStringExtra(FRIEND_INFO_KEY)
        val gson = Gson()
        try {
            gson.fromJson(stringExtra, FriendInfo::class.java)
        } catch (e: Exception) {
            null
        }
    }

    private val friendTrackViewModel by lazy {
        ViewModelProvider(this).get(FriendTrackViewModel::class.java)
    }

    /**
     * Epoch milliseconds of the range start, assigned only in setStartTimeValue.
     */
    private var startTimeValue = 0L
    /**
     * A write is replaced by the current time when it is not after startTimeValue or lies in the
     * future, and the result is shown in endTimeText. onCreate sets this before the start because
     * the start check reads it; at that point startTimeValue is still 0, so the first branch
     * cannot fire.
     */
    private var endTimeValue = 0L
        set(value) {
            field =
                if (value <= startTimeValue) {
                    longToast("选择的结束时间必须大于开始时间，已自动设为当前时间。")
                    System.currentTimeMillis()
                } else if (value > System.currentTimeMillis()) {
                    longToast("选择的结束时间必须小于等于当前时间，已自动设为当前时间。")
                    System.currentTimeMillis()
                } else value
            findViewById<TextView>(R.id.endTimeText)
                ?.text = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(field)
        }

    private val timePickerDialog: TimePickerFragment by lazy { TimePickerFragment() }
    internal val myViewModel by lazy {
        ViewModelProvider(this).get(MyViewModel::class.java)
    }
    internal val loadingDialog by lazy {
        LoadingDialog(this).apply {
            setTitleText("请稍后...")
        }
    }
    /**
     * Shared by every pick. Only year, month, day, hour and minute are set, so seconds and
     * milliseconds keep the values from when it was first created.
     */
    private val cal: Calendar by lazy { Calendar.getInstance() }
    /**
     * Built on first show, with the share action wrapped in NotTrackDialogShareLambda; drawTrack
     * shows it when no point is left to draw.
     */
    private val notTrackDialog: MyDialog by lazy { createNotTrackDialog(NotTrackDialogShareLambda(this)) }
    private val smoothMarker by lazy(SmoothMarkerAction)
    /**
     * Pulls a start that falls within one hour of the end back to exactly one hour before it, then
     * shows it in startTimeText. For example, with the end at 12:00, picking 11:30 gives 11:00.
     */
    fun setStartTimeValue(value: Long) {
        startTimeValue = if (value > endTimeValue - TimeUnit.HOURS.toMillis(1)) {
            longToast("选择的开始时间必须小于结束时间一小时，已自动设为结束时间前一小时。")
            endTimeValue - TimeUnit.HOURS.toMillis(1)
        } else
            value


        findViewById<TextView>(R.id.startTimeText)
            ?.text = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(startTimeValue)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Baidu MapView gets this lifecycle call before its map is used; onResume, onPause,
        // onDestroy and onSaveInstanceState forward the rest.
        findViewById<MapView>(R.id.mapView).onCreate(this, savedInstanceState)
        // Assigned here because chooseDate reads this lateinit field when a time label is tapped.
        datePickerDialog = DatePickerFragment()
        if (friend?.friendId == UserInfo2.userInfo?.user_id)
            findViewById<ActionBar>(R.id.myActionBar).setTitle("自己的轨迹")
        findViewById<TextView>(R.id.friendName)?.text = friend?.phone
        findViewById<TextView>(R.id.lastAddress).text =
            friend?.address?.let { "最后位置:$it" }

        // 地址过长时循环滚动显示
        findViewById<TextView>(R.id.lastAddress).post {
            // Runs after layout through post, so both widths are measured; the marquee starts only
            // when the address text is wider than its scroll container.
            if (findViewById<HorizontalScrollView>(R.id.scrollView).width < findViewById<TextView>(
                    R.id.lastAddress
                ).width
            ) {
                // Scrolls from 50 px before the start to 50 px past the overflow. For example,
                // text 800 wide in a 500 wide view animates offsets from -50 to 350, restarting
                // every 6 seconds.
                valueAnimator =
                    ValueAnimator.ofInt(
                        -50,
                        findViewById<TextView>(R.id.lastAddress).width - findViewById<HorizontalScrollView>(
                            R.id.scrollView
                        ).width + 50
                    )
                valueAnimator?.run {
                    interpolator = LinearInterpolator()
                    duration = 6000
                    repeatCount =
                        ValueAnimator.INFINITE
                    repeatMode =
                        ValueAnimator.RESTART
                    addUpdateListener { animation ->
                        (animation.animatedValue as? Int)?.also {
                            findViewById<HorizontalScrollView>(R.id.scrollView).scrollTo(it, 0)
                        }
                    }
                    start()
                }
            }
        }
        aMap = findViewById<MapView>(R.id.mapView).map
        // initMapSetting reads aMap, so aMap is assigned first.
        initMapSetting()
        initListener()
        endTimeValue = System.currentTimeMillis()
        setStartTimeValue(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1))
        // Loads the default last-24-hours range right away.
        updateTrack()
    }

    private fun initListener() {
        findViewById<TextView>(R.id.startTimeText).setOnClickListener {
            // Failures while scheduling the picker are only logged.
            runCatching {
                chooseDate(this::setStartTimeValue)
            }.onFailure { it.printStackTrace() }
        }
        findViewById<TextView>(R.id.endTimeText).setOnClickListener {
            runCatching {
                // The assignment goes through endTimeValue's clamping setter.
                chooseDate { endTimeValue = it }
            }.onFailure {
                it.printStackTrace()
            }
        }
        // Requests again with whatever range the labels currently hold.
        findViewById<TextView>(R.id.getTrackBtn).setOnClickListener { updateTrack() }
    }

    private fun updateTrack() {
        val userInfo = UserInfo2.userInfo
        // No request is made without a logged-in user.
        if (userInfo == null) {
            toast("未登录，请先登录。")
            return
        }
        val userId = userInfo.user_id

        arrayOf(
            findViewById<TextView>(R.id.startTimeText),
            findViewById<TextView>(R.id.endTimeText)
        ).forEach { it.isEnabled = false }
        // The time labels stay disabled until the success or failure callback re-enables them. A
        // point is dropped when a coordinate does not parse, or when both parse to exactly 0.0.
        friendTrackViewModel.requestFriendTrack(
            userId,
            friend?.friendId ?: return,
            startTimeValue,
            endTimeValue,
            {
                arrayOf(
                    findViewById<TextView>(R.id.startTimeText),
                    findViewById<TextView>(R.id.endTimeText)
                ).forEach { it.isEnabled = true }
                // 过滤掉经纬度都为0的点
                drawTrack(it.filter { bean ->
                    val lat = bean.latitude.toDoubleOrNull()
                    val lng = bean.longitude.toDoubleOrNull()
                    lat != null && lng != null && (lat != 0.0 || lng != 0.0)
                })
            }
        ) {
            // On failure only the labels are re-enabled; the map keeps whatever was drawn before.
            arrayOf(
                findViewById<TextView>(R.id.startTimeText),
                findViewById<TextView>(R.id.endTimeText)
            ).forEach { it.isEnabled = true }
        }
    }

    /**
     * Chains a date picker into a time picker and passes the combined epoch milliseconds to
     * timeCall; showing is deferred to the main handler.
     */
    private fun chooseDate(timeCall: (Long) -> Unit) {
        BaseConstant.mainHandler.post {
            // A tap while the date picker is already added does nothing, so two pickers cannot
            // stack.
            if (!datePickerDialog.isAdded) {
                datePickerDialog.show(supportFragmentManager, null)
                // The listeners are reassigned on every open, so the latest timeCall, for start or
                // end, receives the result.
                datePickerDialog.onDateSetListener = { y, m, d ->
                    timePickerDialog.show(supportFragmentManager, null)
                    timePickerDialog.onTimeSetListener = { h, min ->
                        cal.set(Calendar.YEAR, y)
                        cal.set(Calendar.MONTH, m)
                        cal.set(Calendar.DAY_OF_MONTH, d)
                        cal.set(Calendar.HOUR_OF_DAY, h)
                        cal.set(Calendar.MINUTE, min)
                        timeCall(cal.timeInMillis)
                    }
                }
            }
        }
    }

    private fun initMapSetting() {
//        关闭我的位置图层
        aMap?.run {
            isMyLocationEnabled = false
            val builder = MapStatus.Builder()
            builder.zoom(18.0f)
            // When a last fix exists, the map is centred on it first; the zoom-18 status is
            // applied afterwards in either case.
            val value = LocationFragment.getLastLocation()
            if (value != null) {
                val newLatLng = MapStatusUpdateFactory.newLatLng(
                    LatLng(
                        value.latitude,
                        value.longitude
                    )
                )
                aMap?.setMapStatus(newLatLng)
            }
            setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()))
        }
    }

    private fun drawTrack(pathBeans: List<PathBean>) {
        // The route and markers of an earlier request go first.
        aMap?.clear()
        // An empty list, including one where every point was filtered out, leaves the map cleared
        // and shows the no-track dialog.
        if (pathBeans.isEmpty()) {
            notTrackDialog.show()
            return
        }

        aMap?.run {
            val options = TraceOptions()
            // The line draws itself over 5 seconds at a constant rate, in partially transparent
            // red, 10 px wide.
            options.animationTime(5000)
            options.animate(true)
            options.animationType(TraceOptions.TraceAnimateType.TraceOverlayAnimationEasingCurveLinear)
            options.color(0xAAFF0000.toInt())
            options.width(10)
            options.points(ArrayList<LatLng>(pathBeans.size).apply {
                pathBeans.forEach {
                    add(
                        LatLng(
                            it.latitude.toDouble(),
                            it.longitude.toDouble()
                        )
                    )
                }
            })
            // The start and end markers use the first and last points in list order.
            val firstPoint = pathBeans.first().let {
                LatLng(
                    it.latitude.toDouble(),
                    it.longitude.toDouble()
                )
            }
            val lastPoint =
                pathBeans.last().let {
                    LatLng(
                        it.latitude.toDouble(),
                        it.longitude.toDouble()
                    )
                }
            addTraceOverlay(
                options, object : TraceAnimationListener {
                    override fun onTraceAnimationUpdate(p0: Int) {
                    }

                    // The end marker is added only when the animation finishes, so it appears once
                    // the line reaches it.
                    override fun onTraceAnimationFinish() {
                        addOverlay(
                            MarkerOptions()
                                .icon(
                                    BitmapDescriptorFactory
                                        .fromBitmap(
                                            BitmapFactory.decodeResource(
                                                resources,
                                                R.mipmap.ic_location_2
                                            )
                                        )
                                )
                                .extraInfo(Bundle().apply { putBoolean("is_start", false) })
                                .position(lastPoint)
                        )
                    }

                    override fun onTraceUpdatePosition(p0: LatLng?) {
                    }
                }
            )
            // The start marker appears at once. Both markers carry an is_start flag that the click
            // listener reads.
            addOverlay(
                MarkerOptions()
                    .icon(
                        BitmapDescriptorFactory
                            .fromBitmap(
                                BitmapFactory.decodeResource(
                                    resources,
                                    R.mipmap.ic_location_1
                                )
                            )
                    )
                    .extraInfo(Bundle().apply { putBoolean("is_start", true) })
                    .position(firstPoint)
            )

            // Set again on each draw. The label shows the requested range bounds as read at click
            // time, not times stored with the points, so changing a label after drawing changes
            // what the markers show.
            setOnMarkerClickListener {
                it.extraInfo?.run {
                    val isStart = getBoolean("is_start")
                    val sdf =
                        SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
                    val mMarkerLay =
                        LayoutInflater.from(this@FriendTrackActivity)
                            .inflate(R.layout.item_user_location, null)

                    lateinit var latLng: LatLng
                    if (isStart) {
                        mMarkerLay
                            .findViewById<TextView>(R.id.telephone)
                            .let { textView ->
                                textView.text =
                                    "起点 ${runCatching { sdf.format(startTimeValue) }.getOrElse { "" }}"
                                textView.setBackgroundResource(R.drawable.ic_label_1)
                            }
                        latLng = firstPoint
                    } else {
                        mMarkerLay
                            .findViewById<TextView>(R.id.telephone)
                            .let { textView ->
                                textView.text =
                                    "终点 ${runCatching { sdf.format(endTimeValue) }.getOrElse { "" }}"
                                textView.setBackgroundResource(R.drawable.ic_label_2)
                            }
                        latLng = lastPoint
                    }

                    // Uses a y offset of -140 so the window sits above the icon.
                    val info = InfoWindow(
                        mMarkerLay,
                        latLng,
                        -140
                    )
                    showInfoWindow(info)
                }

                // Reports the click as handled only for markers that carry extraInfo, which both
                // markers added here do.
                return@setOnMarkerClickListener it.extraInfo != null
            }
        }
    }


    override fun onResume() {
        super.onResume()
        findViewById<MapView>(R.id.mapView)?.onResume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<MapView>(R.id.mapView)?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the infinite marquee animation before the views go away.
        valueAnimator?.cancel()
        findViewById<MapView>(R.id.mapView)?.onDestroy()
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        findViewById<MapView>(R.id.mapView)?.onSaveInstanceState(outState)
    }

    /**
     * Travels through the Intent as Gson JSON, so getIntent and the friend parser share this
     * shape.
     */
    data class FriendInfo(
        val friendId: Int,
        val remark: String,
        val phone: String,
        val address: String
    )

    companion object {

        private const val FRIEND_INFO_KEY = "friend_key"

        /**
         * Launch the screen with this; it writes the extra that friend parses.
         */
        fun getIntent(context: Context, info: FriendInfo): Intent {
            return Intent(context, FriendTrackActivity::class.java).apply {
                putExtra(FRIEND_INFO_KEY, Gson().toJson(info))
            }
        }
    }

    /**
     * Created in onCreate and reused for every pick.
     */
    internal lateinit var datePickerDialog: DatePickerFragment

    /**
     * Non-null only when the address overflows its scroll view.
     */
    internal var valueAnimator: ValueAnimator? = null

}
