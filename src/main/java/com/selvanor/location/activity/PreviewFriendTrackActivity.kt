/*
 * Shows a preview of a friend's track: a fixed list of points is drawn as a polyline with start
 * and end markers, and the camera is framed around it. A one-day time window, clamped by the two
 * setters, is shown in text views and in the marker titles. An overflowing address label is
 * scrolled sideways by a repeating animator. Map setup and drawing run once in onCreate and again
 * when the map reports ready, and each lifecycle callback is forwarded to the map view.
 */
package com.selvanor.location.activity

import android.animation.ValueAnimator
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.animation.LinearInterpolator
import androidx.appcompat.app.AppCompatActivity
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.selvanor.location.R
import com.wz.location.map.model.LatLng
import com.wz.location.map.model.Marker
import com.wz.location.map.model.MarkerOptions
import com.wz.location.map.model.PolylineOptions
import com.renlalio.baselibrary.utils.longToast
import kotlinx.android.synthetic.main.activity_friend_track_new.*
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

class PreviewFriendTrackActivity : AppCompatActivity(R.layout.activity_friend_track_new) {

    companion object {
        /**
         * Fixed seven-point track, built once on first use and shared by every instance; it feeds
         * the drawn track, the bounds framing and the initial camera centre.
         */
        private val locationList by lazy {
            arrayOf(
                LatLng(39.871659, 116.363224),
                LatLng(39.871659, 116.364126),
                LatLng(39.873883, 116.364169),
                LatLng(39.878032, 116.363868),
                LatLng(39.878230, 116.367688),
                LatLng(39.878493, 116.368160),
                LatLng(39.879456, 116.367962)
            )
        }
    }

    /**
     * Keeps the endless marquee animator so onDestroy can cancel it; it stays null when the
     * address fits.
     */
    private var valueAnimator: ValueAnimator? = null

    private var startTimeValue = 0L

    private var endTimeValue = 0L

    /**
     * Null until the map-ready callback sets it, so every camera call before then does nothing.
     */
    private var mapboxMap: MapboxMap? = null

    /**
     * Holds the start and end markers so the next drawTrack can remove them before adding new
     * ones.
     */
    private val markers = arrayListOf<Marker>()

    private fun setStartTimeValue(time: Long) {
        // Keeps the start at least one hour before the current end, so endTimeValue must already
        // be set. Example: end 12:00 and a requested 11:30 is replaced by 11:00.
        if (time <= (endTimeValue - TimeUnit.HOURS.toMillis(1))) {
            startTimeValue = time
        } else {
            startTimeValue = endTimeValue - TimeUnit.HOURS.toMillis(1)
            longToast("选择的开始时间必须小于结束时间一小时，已自动设为结束时间前一小时。")
        }
        startTimeText?.text =
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(startTimeValue)
    }

    private fun setEndTimeValue(time: Long) {
        // Falls back to the current time when the end is not after the start or lies in the
        // future. With startTimeValue still 0, any present time passes this check.
        if (time <= startTimeValue) {
            endTimeValue = System.currentTimeMillis()
            longToast("选择的结束时间必须大于开始时间，已自动设为当前时间。")
        } else if (time > System.currentTimeMillis()) {
            endTimeValue = System.currentTimeMillis()
            longToast("选择的结束时间必须小于等于当前时间，已自动设为当前时间。")
        } else {
            endTimeValue = time
        }
        endTimeText?.text =
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(endTimeValue)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        wzMap.onCreate(savedInstanceState)

        // The map is only usable here, so setup and drawing run again now that mapboxMap is no
        // longer null.
        wzMap.setMapReadyListener {
            this.mapboxMap = wzMap.mapboxMap
            initMapSetting()
            drawTrack(locationList.toList())
        }

        lastAddress.text = "最后位置:北京市宣武区白纸坊东街路北万寿公园"
        // Posted so the label and scroll view are measured first; before layout both widths are
        // zero.
        lastAddress.post {
            if (scrollView.width < lastAddress.width) {
                // Scrolls from 50 px before the text start to 50 px past the overflow. Example:
                // label 800 px, view 500 px gives -50 to 350, repeated every 6 seconds.
                valueAnimator = ValueAnimator.ofInt(
                    -50, lastAddress.width - scrollView.width + 50
                )
                valueAnimator?.interpolator = LinearInterpolator()
                valueAnimator?.duration = 6000L
                valueAnimator?.repeatCount = ValueAnimator.INFINITE
                valueAnimator?.repeatMode = ValueAnimator.RESTART
                valueAnimator?.addUpdateListener {
                    val x = it.animatedValue
                    if (x is Int) {
                        scrollView.scrollTo(x, 0)
                    }
                }
                valueAnimator?.start()
            }
        }

        initMapSetting()

        // The end is set before the start because the start clamp reads endTimeValue. Here start
        // becomes now minus 24 hours, well past the one-hour limit, so it is accepted.
        setEndTimeValue(System.currentTimeMillis())

        setStartTimeValue(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1))

        drawTrack(locationList.toList())
    }

    private fun initMapSetting() {
        // Centres on the first track point at zoom 13; does nothing while the map is not ready.
        mapboxMap?.moveCamera(
            CameraUpdateFactory.newLatLngZoom(
                com.mapbox.mapboxsdk.geometry.LatLng(
                    locationList.first().lat, locationList.first().lon
                ), 13.0
            )
        )
    }

    /**
     * trackList must not be empty: first() and last() below throw on an empty list.
     */
    private fun drawTrack(trackList: List<LatLng>) {
        // 清除轨迹和标点
        markers.forEach { it.remove() }
        markers.clear()

        // 画轨迹线
        val polylineOptions = PolylineOptions().addAll(trackList)
            .color(-0x55010000)
            .width(15f)
        wzMap.addPolyline(polylineOptions)


        // 设置地图范围
        mapboxMap?.moveCamera(
            CameraUpdateFactory.newLatLngBounds(
                LatLngBounds.Builder().includes(
                    trackList.map {
                        com.mapbox.mapboxsdk.geometry.LatLng(it .lat, it .lon)
                    }).build(), 100
            )
        )


        val simpleDateFormat = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)

        var markerOptions = MarkerOptions()
            .position(trackList.last())
            .icon(BitmapFactory.decodeResource(resources,R.mipmap.ic_location_2))
            .title("终点 ${simpleDateFormat.format(endTimeValue)}")
        // Only a marker the map actually created is shown and tracked for later removal.
        wzMap.addMarker(markerOptions)?.let {
            it.showInfoWindow()
            markers.add(it)
        }

        markerOptions = MarkerOptions().position(trackList.first())
            .icon(BitmapFactory.decodeResource(resources,R.mipmap.ic_location_1))
            .title("起点 ${simpleDateFormat.format(startTimeValue)}")
        wzMap.addMarker(markerOptions)?.let {
            it.showInfoWindow()
            markers.add(it)
        }

        // Returning true consumes the click, so the default handling is skipped and the info
        // window just toggles.
        wzMap?.setOnMarkerClickListener {
            if (it?.isInfoWindowShown == true) {
                it.hideInfoWindow()
            } else {
                it?.showInfoWindow()
            }
            true
        }
    }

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
        wzMap?.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The animator repeats forever, so it is cancelled here to stop scroll updates after the
        // screen is gone.
        valueAnimator?.cancel()
        wzMap?.onDestroy()
    }

}
