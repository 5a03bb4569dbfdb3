/*
 * Fetches a friend's recorded path between two times and returns the points as PathBean objects.
 * Like the invite model, it holds one request: a new call cancels the previous one, and onCleared
 * cancels the last one.
 */
package com.renlalio.location.model

import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.location.bean.PathBean
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

class FriendTrackViewModel : ViewModel() {
    private var seeTrack: StringRequest? = null
    private val gson = Gson()

    fun requestFriendTrack(
        userId: Int,
        fred_id: Int,
        start_time: Long,
        end_time: Long,
        successAction: (List<PathBean>) -> Unit,
        failAction: (String) -> Unit
    ) {
        seeTrack?.cancel()
        // The times are epoch milliseconds turned into wall-clock strings in the device's default
        // time zone; for example, 0 in a UTC+8 zone becomes 1970-01-01 08:00:00.
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        seeTrack = LocationNetworkUtil.sendPostSecret(
            "http://api.example/weilaixing/first/checkTrack",
            mapOf(
                "user_id" to userId,
                "fred_id" to fred_id,
                "start_time" to formatter.format(start_time), "end_time" to formatter.format(end_time)
            ),
            {
                iLog(it, "查看好友轨迹")
                try {
                    val jobj = JSONObject(it)
                    val msg = jobj.getString("msg")
                    if (jobj.getInt("code") == 200) {
                        val jarr = jobj.getJSONArray("data")
                        val pathList = arrayListOf<PathBean>()
                        for (i in 0 until jarr.length()){
                            // Each array element is read as its JSON text and then parsed by Gson,
                            // so elements must be objects shaped like PathBean.
                            val pb = gson.fromJson(jarr.getString(i), PathBean::class.java)
                            // A point is dropped when either coordinate is exactly the string
                            // 0.0000000; since the test compares text, a value written as 0.0
                            // still passes.
                            if (pb.latitude != "0.0000000" && pb.longitude != "0.0000000"){
                                pathList.add(pb)
                            }
                        }
                        successAction(pathList)
                    } else {
                        failAction(msg)
                    }
                } catch (e: Exception) {
                    failAction("服务异常")
                    e.printStackTrace()
                }
            }) {
            failAction("服务异常")
            eLog(it, "查看好友轨迹")
        }
    }

    override fun onCleared() {
        super.onCleared()
        seeTrack?.cancel()
    }
}
