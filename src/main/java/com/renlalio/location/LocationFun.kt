/*
 * Gates paid features behind login and membership. vipFun checks three cases in order: with no
 * logged-in user it starts one-click login; when the free-use switch is on or the user is a VIP it
 * runs the given action; otherwise it opens the membership purchase screen. toSeeFriendTrack runs
 * inside vipFun, so the friend's permission check only happens for a logged-in user who passes the
 * membership gate. openVip repeats the login check and then sends everyone except permanent
 * members to the purchase screen.
 */
package com.renlalio.location

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import androidx.activity.ComponentActivity
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.selvanor.location.activity.PhoneLoginActivity
import com.renlalio.baselibrary.utils.OneClickLogin
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.activity.FriendTrackActivity
import com.renlalio.location.activity.OpenMemberActivity
import com.selvanor.location.bean.UserBean

fun ComponentActivity.toSeeFriendTrack(userBean: UserBean) {
    vipFun {
        // When seePermission is false, a dialog says the user may not view this friend's track and
        // should ask the friend to allow it; its confirm button only closes the dialog.
        if (userBean.seePermission()) {
            startActivity(
                FriendTrackActivity.getIntent(
                    this,
                    FriendTrackActivity.FriendInfo(
                        friendId = userBean.user_id,
                        remark = userBean.remark,
                        phone = userBean.user_mobile,
                        address = userBean.address
                    )
                )
            )
        } else {
            AlertDialog.Builder(this)
                .setMessage("抱歉，您没有权限查看对方的轨迹，请联系对方，允许您查看对方轨迹。")
                .setPositiveButton("确认") { dialog, which -> }
                .show()
        }
    }
}

/**
 * The login check comes first, so the free-use switch never runs the action without a user. In the
 * other two branches the action is dropped, not run later after login or purchase.
 */
fun ComponentActivity.vipFun(action: () -> Unit) {
    when {
        UserInfo2.getUserInfo() == null -> {
            OneClickLogin(this).getLoginToken()
        }
        PagerEnum.freeuseSwitch || UserInfo2.isVip() -> {
            action()
        }
        else -> {
            startActivity(Intent(this, OpenMemberActivity::class.java))
        }
    }
}

fun Activity.openVip() {
    val userInfo = UserInfo2.getUserInfo()
    when {
        userInfo == null -> {
            // OneClickLogin needs a ComponentActivity, so a plain Activity falls back to the phone
            // login screen.
            if (this is ComponentActivity) {
                OneClickLogin(this).getLoginToken()
            } else {
                startActivity(Intent(this,PhoneLoginActivity::class.java))
            }
        }
        // Only permanent members are stopped here; every other logged-in user, member or not,
        // reaches the purchase screen.
        userInfo.isPermanentVip() -> {
            toast("您已经是永久会员")
        }
        else -> {
            startActivity(Intent(this, OpenMemberActivity::class.java))
        }
    }
}
