/*
 * Holds one lazily built LocationClient for the life of the service. onCreate registers the
 * listener, each start command starts the client only when it is not running, and onDestroy stops
 * it. Every fix goes into a process-wide LiveData shared by all observers, and is posted to the
 * server when a user is logged in.
 */
package com.renlalio.location.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog

/**
 * 定位服务: keeps the Baidu location client running, keeps the last fix for the screens and
 * uploads each fix of the logged-in user to the server. Started again by the keep-alive job and
 * receivers; a start while running only logs who started it.
 */
class LocationUpdateService : Service() {

    companion object {
        /**
         * Lives in the companion, so the last fix outlives the service and a new observer receives
         * it at once.
         */
        private val lastLocation = MutableLiveData<BDLocation>()

        fun startOneSelf(context: Context) {
            context.startService(Intent(context, LocationUpdateService::class.java))
        }

        fun observe(owner: LifecycleOwner, observer: Observer<BDLocation>) {
            // Delivery follows the owner's lifecycle: values arrive only while the owner is
            // started, and the observer is removed when the owner is destroyed.
            lastLocation.observe(owner, observer)
        }
    }

    private val locationClient by lazy { LocationClient(applicationContext) }

    private val locationListener = object : BDAbstractLocationListener() {
        override fun onReceiveLocation(location: BDLocation) {
            // Set before upload, so the screens update even when no user is logged in and upload
            // returns early.
            lastLocation.value = location
            upload(location)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Registered once here rather than in onStartCommand, so repeated starts do not add more
        // listeners.
        locationClient.registerLocationListener(locationListener)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Both extras are read through null-safe calls, so a restart with a null intent logs null
        // values instead of crashing.
        iLog("${intent?.getStringExtra("msg")}, alarm:${intent?.getBooleanExtra("alarm_man", false)}", "启动定位服务")
        // isStarted keeps a start command that arrives while the service runs from starting the
        // client twice.
        if (!locationClient.isStarted) locationClient.start()
        // START_STICKY asks the system to recreate the service after it is killed, and that
        // restart comes with a null intent.
        return START_STICKY
    }

    private fun upload(location: BDLocation) {
        // With no logged-in user the fix still reaches observers, but nothing is sent.
        val userId = UserInfo2.getUserInfo()?.user_id ?: return
        LocationNetworkUtil.sendPostSecret(
            "http://api.example/weilaixing/first/uploadLocation",
            mapOf(
                "user_id" to userId,
                "longitude" to location.longitude,
                "latitude" to location.latitude,
                "place_str" to location.address?.address
            ),
            { iLog(it, "上传位置") }
        ) { eLog(it, "上传位置") }
    }

    override fun onDestroy() {
        locationClient.stop()
        super.onDestroy()
    }

    /**
     * Started only, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
