/*
 * Holds the friend rows as LiveData and changes them through postForResult calls. A fetch replaces
 * the list, a delete filters one row out, and a permission change updates the given bean in place.
 * Only the fetch request is kept, so it alone is cancelled on reset, on refetch and when the model
 * is cleared.
 */
package com.selvanor.location.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import com.selvanor.location.bean.UserBean

/**
 * The friend list of the home and map tabs (one instance per activity, shared by its fragments):
 * the user's own row [myselfUserBean] first, then the friends the server lists, with the last
 * location each one lets the user see.
 */
class HomeViewModel : ViewModel() {

    /**
     * Holds whatever the last fetch, reset or delete produced. An empty list left by reset
     * survives a failed fetch, because only a null value is replaced there.
     */
    val userDataModel = MutableLiveData<List<UserBean>>()

    private var friendRequest: StringRequest? = null
    private val gson = Gson()

    fun requestFriendData(userId: Int) {
        // Cancelling the previous fetch keeps an older, slower answer from overwriting a newer
        // list.
        friendRequest?.cancel()
        friendRequest = postForResult(
            "http://api.example/weilaixing/first/friendList",
            mapOf("user_id" to userId),
            "获取好友列表",
            { json ->
                val array = json.getJSONArray("data")
                (0 until array.length()).map { gson.fromJson(array.getString(it), UserBean::class.java) }
            },
            { friends ->
                myselfUserBean.user_id = userId
                // The shared own row gets the current user id and goes first. For example, userId
                // 42 with two friends gives three rows, with 我 at index 0.
                userDataModel.value = listOf(myselfUserBean) + friends
            }
        ) {
            // The list stays as it was; observers still hear back, so a spinner stops.
            userDataModel.value = userDataModel.value ?: listOf(myselfUserBean)
        }
    }

    /** Logged out: no rows. */
    fun resetData() {
        friendRequest?.cancel()
        // An empty list rather than null, so observers are told about the change.
        userDataModel.value = emptyList()
    }

    /**
     * Shortcut that takes the friend's id from the bean.
     */
    fun requestDeleteFriends(user_id: Int, userBean: UserBean, success: () -> Unit, failure: (String) -> Unit) =
        requestDeleteFriends(user_id, userBean.user_id, success, failure)

    /** Ends the friendship on both sides; the friend's row leaves [userDataModel]. */
    fun requestDeleteFriends(user_id: Int, friendUserId: Int, success: () -> Unit, failure: (String) -> Unit) {
        postForResult(
            "http://api.example/weilaixing/first/deleteFriend",
            mapOf("user_id" to user_id, "fred_id" to friendUserId),
            "删除好友",
            {},
            {
                // Every row with that id is dropped, and a null list stays null.
                userDataModel.value = userDataModel.value?.filter { it.user_id != friendUserId }
                success()
            },
            failure
        )
    }

    /** Toggles whether the friend may see the user ("不让TA看" / "让TA看"); the bean follows. */
    fun requestNotSeeFriends(user_id: Int, userBean: UserBean, success: () -> Unit, failure: (String) -> Unit) {
        // The new value is the opposite of the bean's current permission and is sent as the int
        // the bean maps it to. The bean itself changes only after the server accepts.
        val have = !userBean.friendHavePermission()
        postForResult(
            "http://api.example/weilaixing/first/lookPermission",
            mapOf("user_id" to user_id, "fred_id" to userBean.user_id, "look" to userBean.permissionToInt(have)),
            "设置",
            {},
            {
                userBean.setPermission(have)
                success()
            },
            failure
        )
    }

    /** The user's own remark for the friend; the caller sets it on its bean on success. */
    fun requestModifyRemarks(
        user_id: Int,
        friendUserId: Int,
        remarks: String,
        success: () -> Unit,
        failure: (String) -> Unit
    ) {
        postForResult(
            "http://api.example/weilaixing/first/modifyRemark",
            mapOf("user_id" to user_id, "fred_id" to friendUserId, "remark" to remarks),
            "修改备注",
            {},
            { success() },
            failure
        )
    }

    override fun onCleared() {
        super.onCleared()
        // Only the fetch is cancelled. Delete, permission and remark requests are not kept, and
        // they still finish.
        friendRequest?.cancel()
    }

    companion object {
        /** The user's own row, "我"; the location service's fixes are written into it. */
        val myselfUserBean = UserBean.create2("我")
    }
}
