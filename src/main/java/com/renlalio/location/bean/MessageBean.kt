/*
 * Holds one message and derives its display text, its status label and whether the current user
 * sent it. Type 1 is a friend request, 2 an urgent alert and 3 a system message; status 1 is
 * pending, 2 agreed and 3 rejected. agree and reject change status only in memory.
 */
package com.renlalio.location.bean

import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.utils.iLog

import java.text.SimpleDateFormat

class MessageBean {
    companion object {
        /**
         * One lazily created formatter is shared by every instance through the companion.
         */
        private val simpleDateFormat by lazy {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        }
    }

    val id = 0
    val receive_user_id = 0
    val sendout_user_id = 0
    var status = 0
    val type = 0
    var receive_phone = ""
    var sendout_phone = ""
    val content = ""
    val create_time = ""
    val update_time = ""

    /**
     * Logs both time strings on every read and returns 0 when update_time is blank or fails to
     * parse.
     */
    val lastUpdateTime: Long get() {
        return try {
            iLog(update_time, "消息最后更新时间")
            iLog(create_time, "消息创建时间")
            simpleDateFormat.parse(update_time)?.time ?: 0L
        } catch (e: Exception) {
            0L
        }
    }

    fun isMySelfSend(): Boolean {
        // With no stored user info the right side is null, so this returns false.
        return sendout_user_id == UserInfo2.getUserInfo()?.user_id
    }

    /**
     * Sender-side friend texts name receive_phone and receiver-side texts name sendout_phone;
     * unknown types and statuses give an empty string.
     */
    fun getTextContent(): String {
        return when (type) {
            3 -> {
                content
            }
            2 -> {
                if (isMySelfSend()) {
                    "你已向紧急联系人发出了求助请求。"
                } else {
                    "好友 $sendout_phone 需要紧急协助,请尽快联系TA!"
                }
            }
            1 -> {
                if (isMySelfSend()) {
                    when (status) {
                        3 -> "用户 $receive_phone 已拒绝了您的好友请求"
                         2-> "用户 $receive_phone 已同意您的好友请求"
                        1 -> "已成功向用户 $receive_phone 发送好友请求，请等待对方同意"
                        else -> ""
                    }
                } else {
                    when (status) {
                         3-> "您已拒绝了用户 $sendout_phone 的添加好友请求。"
                         2-> "您已同意用户 $sendout_phone 的添加好友请求。"
                        1 -> "用户 $sendout_phone 希望添加你为好友，" +
                                "${if ((PagerEnum.tryUseSwitch.state) && BaseConstant.channel == "_vivo") "同意之后你的位置信息将被共享给对方。" else "是否同意？"}"
                        else -> ""
                    }
                }
            }
            else -> ""
        }
    }

    fun getStatusResult(): String? {
        // The adapter shows an empty string when this is null.
        return when (status) {
            3 -> "已拒绝"
            2 -> "已同意"
            1 -> "待处理"
            else -> null
        }
    }

    fun isAgree(): Boolean {
        return status == 2
    }

    fun agree() {
        // Moving status from 1 to 2 or 3 switches the adapter row from the pending layout to the
        // handled one once the row is refreshed.
        status = 2
    }

    fun reject() {
        status = 3
    }
}
