/*
 * Logs the stack trace of each uncaught exception, then hands the exception to the handler that
 * was the default before, if there was one.
 */
package com.renlalio.mybase

import com.renlalio.baselibrary.utils.eLog

internal class CrashLogHandler(private val application: AppApplication, private val def: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, e: Throwable) {
        application.eLog(e.stackTraceToString(), "闪退")
        def?.uncaughtException(thread, e)
    }


}
