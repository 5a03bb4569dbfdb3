/*
 * Carries the member flag of a finished account login, plus a shared LiveData through which open
 * screens hear of it.
 */
package com.renlalio.baselibrary.bean

import androidx.lifecycle.MutableLiveData

/**
 * 账号登录结果 (password or QQ login on SignActivity); vip 0: not a member.
 */
class LoginBean(val vip: Int) {
    companion object {
        /** Set by RegisterLogin after each successful login, then null again. */
        val liveData = MutableLiveData<LoginBean?>()
    }
}
