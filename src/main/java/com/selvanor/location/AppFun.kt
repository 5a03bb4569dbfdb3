/*
 * Extension helpers that gate features behind login and membership, plus a cached OAID lookup.
 * vipFun is the shared gate: logged-out users go to one-click login, and the action runs only when
 * the free-use switch is on or the user is VIP, otherwise the membership page opens.
 * toSeeFriendTrack runs inside that gate and also checks the friend's permission. getOaid caches
 * its result in a file-level variable, tries AutoServiceManager on the "_honor" channel first,
 * then waits for the UMConfigure callback, and falls back to "unknown".
 */
package com.selvanor.location

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import com.umeng.commonsdk.UMConfigure
import com.renlalio.location.activity.FriendTrackActivity
import com.selvanor.location.activity.OpenMemberActivity
import com.selvanor.location.activity.PhoneLoginActivity
import com.selvanor.location.bean.UserBean
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.utils.OneClickLogin
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import lib.comment.AutoServiceManager

fun ComponentActivity.vipFun(action: () -> Unit) {
    val userBean = UserInfo2.getUserInfo()
    if (userBean == null) {
        // The action is dropped here; nothing reruns it after login finishes.
        OneClickLogin(this).getLoginToken()
        return
    }

    // The free-use switch bypasses the VIP check entirely.
    if (PagerEnum.freeuseSwitch || UserInfo2.isVip()) {
        action.invoke()
    } else {
        startActivity(Intent(this, OpenMemberActivity::class.java))
    }
}

/**
 * Unlike vipFun, a non-ComponentActivity falls back to PhoneLoginActivity, and permanent members
 * get a toast instead of the purchase page.
 */
fun Activity.openVip() {
    val user = UserInfo2.getUserInfo()
    if (user == null) {
        if (this is ComponentActivity) {
            OneClickLogin(this).getLoginToken()
        } else {
            startActivity(Intent(this, PhoneLoginActivity::class.java))
        }
    } else if (user.isPermanentVip()) {
        toast("您已经是永久会员")
    } else {
        startActivity(Intent(this, OpenMemberActivity::class.java))
    }
}

fun ComponentActivity.toSeeFriendTrack(userBean: UserBean) {
    vipFun {
        // Reached only after vipFun lets the call through, so a non-VIP never sees this permission
        // dialog.
        if (userBean.seePermission()) {
            val friendInfo = FriendTrackActivity.FriendInfo(userBean.user_id, userBean.remark, userBean.user_mobile, userBean.address)
            val intent = FriendTrackActivity.getIntent(this, friendInfo)
            startActivity(intent)
        } else {
            AlertDialog.Builder(this)
                .setMessage("抱歉，您没有权限查看对方的轨迹，请联系对方，允许您查看对方轨迹。")
                .setPositiveButton("确认") { dialog, which ->

                }.show()
        }
    }
}

/**
 * Shared by every Context; once non-null, every later call returns it at once.
 */
private var oaid: String? = null

suspend fun Context.getOaid(): String {
    if (oaid != null) {
        return oaid!!
    }
    // A null here, whether the service is absent or returns no id, falls through to the
    // UMConfigure lookup.
    if (BaseConstant.channel == "_honor") {
        oaid = AutoServiceManager.geXinTongtIdentification()?.getOaid(this)
    }
    if (oaid != null) {
        return oaid!!
    }
    suspendCoroutine<String?> { cont ->
        // Only the first callback resumes the coroutine
        var continuation: Continuation<String?>? = cont
        // The callback stores the id in oaid before resuming, so the code after suspendCoroutine
        // reads the cached value.
        UMConfigure.getOaid(BaseConstant.context) { id ->
            iLog("oaid:$id")
            oaid = id
            continuation?.resume(id)
            continuation = null
        }
    }
    if (BaseConstant.channel == "_honor") {
        iLog("信通院oaid获取失败，使用友盟的:$oaid")
    }
    // A null id is not cached, so the next call queries again.
    return oaid ?: "unknown"
}
