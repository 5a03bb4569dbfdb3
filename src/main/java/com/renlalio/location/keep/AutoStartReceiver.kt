/*
 * Restarts the location update service whenever this receiver gets any broadcast, and only logs an
 * exception if starting the service throws one.
 */
package com.renlalio.location.keep

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.location.service.LocationUpdateService

class AutoStartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            // A null context makes onReceive return at once without starting anything.
            LocationUpdateService.startOneSelf(context?:return)
        }catch (e:Exception){
            iLog(e.stackTraceToString())
        }
    }
}
