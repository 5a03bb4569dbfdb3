/*
 * Tracks whether the app is in front from activity start and stop callbacks, and tells registered
 * listeners of each start and of each return from the background. started counts activities
 * between start and stop, and backgroundSince holds the moment that count last fell to zero.
 */
package com.renlalio.baselibrary

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Counts the started activities: the app is in front while one is started. Listeners hear each
 * activity start and, when the app comes back to the front, how long it was in the background.
 */
class LifecycleCallbacks private constructor() : Application.ActivityLifecycleCallbacks {

    companion object {
        /**
         * getInstance() returns this same single object, for callers that prefer a method.
         */
        @get:JvmName("instance")
        val instance = LifecycleCallbacks()
        fun getInstance() = instance
    }

    interface AppEnterQuit {
        /** [time]: ms spent in the background */
        fun enterForeground(activity: Activity, time: Long)
        fun onActivityStarted(activity: Activity)
    }

    /**
     * A LinkedHashSet keeps one entry when the same listener is added twice, and tells listeners
     * in the order they were added.
     */
    private val listeners = LinkedHashSet<AppEnterQuit>()
    private var started = 0
    /**
     * Stays zero until the app first goes to the background, so the first launch reports no
     * enterForeground.
     */
    private var backgroundSince = 0L

    fun addEnterQuitListener(listener: AppEnterQuit) {
        listeners.add(listener)
    }

    fun isFront() = started > 0

    override fun onActivityStarted(activity: Activity) {
        // Example: the last activity stops at 10000 ms and one starts at 13000 ms, so listeners
        // get time 3000. Android starts the next activity before stopping the old one, so moving
        // between screens keeps started above zero.
        if (started++ == 0 && backgroundSince > 0) {
            val time = System.currentTimeMillis() - backgroundSince
            listeners.forEach { it.enterForeground(activity, time) }
        }
        listeners.forEach { it.onActivityStarted(activity) }
    }

    override fun onActivityStopped(activity: Activity) {
        // Only the stop that empties the count records the time.
        if (--started == 0) backgroundSince = System.currentTimeMillis()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
