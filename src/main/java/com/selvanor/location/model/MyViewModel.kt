/*
 * Posts the current user id and passes the answer's "data" string to succeed. A non-200 code or a
 * missing data field goes to failed instead.
 */
package com.selvanor.location.model

import androidx.lifecycle.ViewModel
import com.renlalio.baselibrary.bean.UserInfo2

/**
 * The text the user shares to invite friends; the server writes it, with the download link.
 */
class MyViewModel : ViewModel() {

    fun requestShareLink(succeed: (String) -> Unit, failed: (String) -> Unit) {
        postForResult(
            "http://api.example/weilaixing/first/shareLink",
            mapOf("user_id" to UserInfo2.getUserInfo()?.user_id),
            "获取分享链接",
            { it.getString("data") },
            succeed,
            failed
        )
    }
}
