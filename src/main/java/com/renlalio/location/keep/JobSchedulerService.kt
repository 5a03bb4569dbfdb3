/*
 * Schedules a one-shot job that needs any network connection, and when the system runs that job,
 * starts the location update service with extras that mark the start as coming from a job. Other
 * code calls startJobScheduler, and onStartJob does the real work and then finishes at once. All
 * system access goes through BaseConstant.context, so that context must be set before anything
 * schedules the job.
 */
package com.renlalio.location.keep

import android.annotation.SuppressLint
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.LifecycleCallbacks
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.location.service.LocationUpdateService

class JobSchedulerService : JobService() {
    companion object {
        @SuppressLint("NewApi")
        fun startJobScheduler() {
            val jobScheduler =
                BaseConstant.context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val componentName = ComponentName(BaseConstant.context.packageName,JobSchedulerService::class.java.name)
            // Job id 12 is fixed, so each call replaces a pending job with the same id rather than
            // queueing another one.
            val jobInfoBuilder = JobInfo.Builder(12, componentName).apply {
                setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            }
            try {
                jobScheduler.schedule(jobInfoBuilder.build())
                iLog("已发出JobService")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @SuppressLint("NewApi")
    override fun onStartJob(params: JobParameters?): Boolean {
        iLog("启动JobService")
        try {
            //华为渠道仅在应用处于前台时启动定位服务
            if (BaseConstant.channel != "_huawei" || LifecycleCallbacks.getInstance().isFront()) {
                startService(Intent(this, LocationUpdateService::class.java).apply {
                    putExtra("alarm_man", true)
                    putExtra("msg", "job")
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Returning false tells the system the work is already done, so no jobFinished call
        // follows and the job does not keep running.
        return false
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return JobService.START_STICKY
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        // False means a job stopped by the system is not rescheduled.
        return false
    }

}
