/*
 * Keeps the push consent and channel in SPUtil. Each call to init overwrites both values, so the
 * stored channel is the one current at the last call.
 */
package com.renlalio.baselibrary.utils

import android.content.Context
import com.renlalio.baselibrary.BaseConstant

/**
 * 推送初始化, only after the user agreed to the agreement. No push service can be had here, so
 * nothing is registered with one and nothing is sent: the consent and the channel it was given for
 * are kept (SPUtil "push_agree" / "push_channel").
 */
object PushHelper {
    private const val AGREE_KEY = "push_agree"
    private const val CHANNEL_KEY = "push_channel"

    fun init(context: Context) {
        iLog(context, "推送初始化, 渠道${BaseConstant.channel}")
        // Needs BaseConstant.context, both through SPUtil and for the channel.
        SPUtil.getInstance().putBoolean(AGREE_KEY, true)
        SPUtil.getInstance().putString(CHANNEL_KEY, BaseConstant.channel)
    }
}
