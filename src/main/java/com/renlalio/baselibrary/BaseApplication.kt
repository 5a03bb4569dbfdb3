/*
 * Hands the application to BaseConstant.context on start, for the library's shared helpers.
 */
package com.renlalio.baselibrary

import android.app.Application

open class BaseApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        BaseConstant.context = this
    }
}
