/*
 * Fetches a user's message list, sends accept or refuse answers to friend invites, and reads the
 * newest message's update time, all through LocationNetworkUtil.sendPostSecret. Each request kind
 * keeps its own handle, so calling a method again cancels that kind's pending request, and
 * onCleared cancels all four. Each response is parsed as JSON with code and msg fields. Code 200
 * calls the success callback, any other code passes the server's msg to the fail callback, and
 * parse or network errors pass a fixed text. The companion uses a shared instance to compare the
 * server's last update time with one stored per user in SPUtil, telling callers whether a new
 * message exists.
 */
package com.selvanor.location.model

import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import com.renlalio.location.bean.MessageBean
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import org.json.JSONObject

class MessageViewModel : ViewModel() {

    /**
     * There is one handle per request kind, and only the latest request of each kind stays live
     * because the next call cancels the earlier one.
     */
    private var getMessageList: StringRequest? = null
    private var agree: StringRequest? = null
    private var reject: StringRequest? = null
    private var lastTimeR: StringRequest? = null

    private val gson = Gson()

    fun requestGetMessage(
        userId: Int,
        successAction: (List<MessageBean>) -> Unit,
        failAction: (String) -> Unit
    ) {
        // Cancelling first means rapid repeated calls deliver only the newest list, since a
        // cancelled Volley request does not deliver its response.
        getMessageList?.cancel()
        getMessageList = LocationNetworkUtil.sendPostSecret(
            "http://api.example/app/notice/messageList",
            mapOf("user_id" to userId),
            {
                iLog(it, "获得消息列表")
                try {
                    val j = JSONObject(it)
                    // msg is read before code is checked, so a response without msg falls into the
                    // catch even when code is 200.
                    val msg = j.getString("msg")
                    if (j.getInt("code") == 200) {
                        val list = arrayListOf<MessageBean>()
                        // The items sit under data.lists. Each element is taken as a string and
                        // parsed by Gson, so an empty array gives an empty list to successAction,
                        // while a missing data or lists key throws into the catch.
                        val jsonArray = j.getJSONObject("data").getJSONArray("lists")
                        for (i in 0 until jsonArray.length()) {
                            val bean = gson.fromJson(jsonArray.getString(i), MessageBean::class.java)
                            list.add(bean)
                        }
                        successAction(list)
                    } else {
                        failAction(msg)
                    }
                } catch (e: Exception) {
                    failAction("获得消息列表失败")
                    e.printStackTrace()
                }
            }, {
                failAction("获得消息列表失败")
                eLog(it, "获得消息列表")
            })
    }

    fun requestAgree(
        userId: Int,
        messageId: Int,
        sendout_user_id: Int,
        successAction: () -> Unit,
        failAction: (String) -> Unit
    ) {
        agree?.cancel()
        agree =
            LocationNetworkUtil.sendPostSecret("http://api.example/app/notice/allowInvite", mapOf("user_id" to userId,"fred_id" to sendout_user_id,"message_id" to messageId), {
                iLog(it, "同意添加好友")
                try {
                    val j = JSONObject(it)
                    val msg = j.getString("msg")
                    if (j.getInt("code") == 200) {
                        successAction()
                    } else {
                        failAction(msg)
                    }
                } catch (e: Exception) {
                    failAction("发送失败")
                    e.printStackTrace()
                }
            }, {
                failAction("发送失败")
                eLog(it, "同意添加好友")
            })
    }

    fun requestReject(
        userId: Int,
        messageId: Int,
        successAction: () -> Unit,
        failAction: (String) -> Unit
    ) {
        reject?.cancel()
        // This takes the same path as requestAgree but sends no inviter id.
        reject = LocationNetworkUtil.sendPostSecret(
            "http://api.example/app/notice/refuseInvite",
            mapOf("user_id" to userId,"message_id" to messageId),
            {
                iLog(it, "拒绝添加好友")
                try {
                    val j = JSONObject(it)
                    val msg = j.getString("msg")
                    if (j.getInt("code") == 200) {
                        successAction()
                    } else {
                        failAction(msg)
                    }
                } catch (e: Exception) {
                    failAction("发送失败")
                    e.printStackTrace()
                }
            },
            {
                failAction("发送失败")
                eLog(it, "拒绝添加好友")
            })
    }

    fun getLastMsgLastTime(
        userId: Int,
        successAction: (MessageBean) -> Unit,
        failAction: (String) -> Unit
    ) {
        lastTimeR?.cancel()
        lastTimeR = LocationNetworkUtil.sendPostSecret("http://api.example/app/notice/lastMessage", mapOf("user_id" to userId), {
            iLog(it, "获得最后消息时间")
            try {
                val j = JSONObject(it)
                val msg = j.getString("msg")
                val code = j.getInt("code")
                // data is read as a string before code is checked, so a non-200 reply without data
                // reaches the catch and reports the parse text instead of the server's msg.
                val data = j.getString("data")
                if (code == 200) {
                    val bean = gson.fromJson(data, MessageBean::class.java)
                    successAction(bean)
                } else {
                    failAction(msg)
                }
            } catch (e: Exception) {
                failAction("解析失败")
                e.printStackTrace()
            }
        }, {
            failAction("服务器错误")
        })
    }

    /**
     * Cancelling the pending requests keeps their callbacks from running after the ViewModel is
     * cleared.
     */
    override fun onCleared() {
        super.onCleared()
        getMessageList?.cancel()
        agree?.cancel()
        reject?.cancel()
        lastTimeR?.cancel()
    }

    companion object {
        private const val LAST_MESSAGE_TIME_KEY = "last_message_id"

        /**
         * This instance is created directly rather than through a ViewModelProvider, so the
         * framework never calls its onCleared, and its requests are cancelled only by later calls.
         */
        private val viewModel by lazy { MessageViewModel() }

        fun getNewMessageShow(userId: Int, call: (Boolean) -> Unit) {
            viewModel.getLastMsgLastTime(userId, {
                // For example, a stored time of 0 (nothing saved yet) and a server time of 500
                // gives true, and any failure reports false.
                call(it.lastUpdateTime > getOldMsgLastTime())
            }, { call(false) })
        }

        // Stored per user under "last_message_id_<user id>"
        fun getOldMsgLastTime(): Long =
            SPUtil.getInstance().getLong("${LAST_MESSAGE_TIME_KEY}_${UserInfo2.getUserInfo()?.user_id}", 0L)
        /**
         * This writes the key that getOldMsgLastTime reads. With no user info, the key ends in
         * "null", so both methods then share that one slot.
         */
        fun updateOldMsgLastTime(lastTime: Long){
            SPUtil.getInstance().putLong("${LAST_MESSAGE_TIME_KEY}_${UserInfo2.getUserInfo()?.user_id}", lastTime)
        }
    }
}
