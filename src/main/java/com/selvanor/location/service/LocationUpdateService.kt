/*
 * The client is built lazily on the first start command, and its listener is attached in the same
 * step. Each fix updates the process-wide lastLocation before the upload, and the upload is
 * skipped when no user is logged in.
 */
package com.selvanor.location.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.wayz.location.WzLocation
import com.wayz.location.WzLocationClient

/**
 * Keeps locating while it runs: every fix becomes the last location that the screens observe, and
 * is uploaded for the logged-in user, so friends see it in their lists and tracks.
 */
class LocationUpdateService : Service() {

    private val locationClient by lazy {
        // apply attaches the listener exactly once, when the client is first built.
        WzLocationClient(this).apply {
            setLocationListener { location ->
                lastLocation.value = location
                upload(location)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // isStarted keeps repeated start commands from starting the client twice.
        if (!locationClient.isStarted) locationClient.start()
        // START_STICKY lets the system recreate the service after it is killed, and this path then
        // starts the client again.
        return START_STICKY
    }

    private fun upload(location: WzLocation) {
        // With no logged-in user the fix still reaches observers, but nothing is posted.
        val userId = UserInfo2.getUserInfo()?.user_id ?: return
        LocationNetworkUtil.sendPostSecret(
            "http://api.example/weilaixing/first/uploadLocation",
            mapOf(
                "user_id" to userId,
                "longitude" to location.longitude,
                "latitude" to location.latitude,
                "place_str" to location.address
            ),
            { iLog(it, "上传位置") },
            { eLog(it, "上传位置") }
        )
    }

    override fun onDestroy() {
        // Stopping ends the fixes, while lastLocation keeps its last value for later observers.
        locationClient.stop()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * Kept in the companion so it outlives the service, and a new observer gets the last fix
         * at once.
         */
        private val lastLocation = MutableLiveData<WzLocation>()

        fun startOneSelf(context: Context) {
            context.startService(Intent(context, LocationUpdateService::class.java))
        }

        /**
         * Delivery follows the owner's lifecycle: values arrive only while the owner is started.
         */
        fun observe(owner: LifecycleOwner, observer: Observer<WzLocation>) = lastLocation.observe(owner, observer)
    }
}
