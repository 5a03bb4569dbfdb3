/*
 * Four postForResult calls keyed by the user id. Add and delete send a phone number as fred_phone,
 * the list is parsed into UrgentBean rows, and the help request sends only the user id. No request
 * or other state is kept, so each result reaches only the callbacks passed in.
 */
package com.selvanor.location.model

import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.selvanor.location.bean.UrgentBean

/**
 * The user's urgent contacts (phone numbers) and the help request sent to them.
 */
class UrgentViewModel : ViewModel() {

    /**
     * One Gson instance is reused for every list parse.
     */
    private val gson = Gson()

    fun requestAddUrgent(userId: Int, phone: String, success: () -> Unit, fail: (String) -> Unit) {
        // read returns Unit and success ignores it, so only a code 200 answer matters.
        postForResult(
            "http://api.example/weilaixing/urgent/addUrgent",
            mapOf("user_id" to userId, "fred_phone" to phone),
            "添加紧急联系人",
            {},
            { success() },
            fail
        )
    }

    fun requestGetUrgentList(userId: Int, success: (List<UrgentBean>) -> Unit, fail: (String) -> Unit) {
        postForResult(
            "http://api.example/weilaixing/urgent/urgentList",
            mapOf("user_id" to userId),
            "获取紧急联系人",
            { json ->
                val array = json.getJSONArray("data")
                (0 until array.length()).map { gson.fromJson(array.getString(it), UrgentBean::class.java) }
            },
            success,
            fail
        )
    }

    /** Every urgent contact who uses the app gets a help message. */
    fun requestSendHelp(userId: Int, success: () -> Unit, fail: (String) -> Unit) {
        postForResult(
            "http://api.example/weilaixing/urgent/sendHelp",
            mapOf("user_id" to userId),
            "发送求助",
            {},
            { success() },
            fail
        )
    }

    fun requestDeleteUrgent(userId: Int, phone: String, success: () -> Unit, fail: (String) -> Unit) {
        // A contact is identified by the same phone number that was sent when it was added.
        postForResult(
            "http://api.example/weilaixing/urgent/deleteUrgent",
            mapOf("user_id" to userId, "fred_phone" to phone),
            "删除紧急联系人",
            {},
            { success() },
            fail
        )
    }
}
