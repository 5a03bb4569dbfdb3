/*
 * Sends a friend invite from a user to a phone number and reports the result through two
 * callbacks. Only one request is held at a time: a new call cancels the pending one, and clearing
 * the view model cancels whatever is still in flight.
 */
package com.renlalio.location.model

import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import org.json.JSONObject

class AddFriendsViewModel : ViewModel() {
    private var addFriend: StringRequest? = null

    fun requestAddFriends(
        userId: Int,
        phoneNumber: String,
        successAction: () -> Unit,
        failAction: (String) -> Unit
    ) {
        addFriend?.cancel()
        // Failures all end in failAction: a code other than 200 passes the server's msg, a body
        // that can't be parsed gives a fixed message, and a network error appends its detail.
        addFriend = LocationNetworkUtil.sendPostSecret(
            "http://api.example/weilaixing/notice/sendInvite",
            mapOf("user_id" to userId, "user_type" to 4, "fred_phone" to phoneNumber),
            {
                iLog(it, "添加好友请求")
                try {
                    val jobj = JSONObject(it)
                    // msg is read before code is checked, so a body without msg fails with the
                    // fixed message even when code is 200.
                    val msg = jobj.getString("msg")
                    if (jobj.getInt("code") == 200) {
                        successAction()
                    } else {
                        failAction(msg)
                    }
                } catch (e: Exception) {
                    failAction("发送好友请求失败")
                    e.printStackTrace()
                }
            }) {
            failAction("发送好友请求失败,$it")
            eLog(it, "添加好友请求")
        }
    }

    override fun onCleared() {
        super.onCleared()
        addFriend?.cancel()
    }
}
