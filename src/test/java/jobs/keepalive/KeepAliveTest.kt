/*
 * Checks that the app brings its location service back. A boot broadcast starts the service
 * directly, while screen-on and user-present broadcasts schedule a job that the test then runs by
 * hand. Each test sends a broadcast and drains the main looper so the receivers run. It then reads
 * Robolectric's record of the last started service. runScheduledJob must come after a broadcast
 * that scheduled the job, because it fetches that pending job before running it. Device is
 * switched on once before the class and off once after it.
 */
package jobs.keepalive

import android.app.Application
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.renlalio.baselibrary.AboutActivity
import com.renlalio.baselibrary.LifecycleCallbacks
import com.renlalio.location.keep.JobSchedulerService
import com.renlalio.location.service.LocationUpdateService
import host.Device
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** 3.7 keep-alive: the boot receiver, the screen receiver the application registers, and the job they lead to. */
@RunWith(RobolectricTestRunner::class)
@Config(application = com.renlalio.mybase.AppApplication::class)
class KeepAliveTest {
    companion object {
        @JvmStatic @BeforeClass fun on() = Device.on()
        @JvmStatic @AfterClass fun off() = Device.off()
    }

    /**
     * The per-test application. Its shadow records started services and holds the package's
     * meta-data that the last test edits.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** The service the app asked Android to start last, or null. */
    private fun startedService(): String? = shadowOf(app).nextStartedService?.component?.className

    /** Runs the job the screen broadcast scheduled, as Android's job scheduler would. */
    private fun runScheduledJob() {
        // The !! makes a job that no broadcast scheduled fail the test instead of passing quietly.
        // The assert then pins which service class the job targets.
        val job = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).getPendingJob(12)!!
        assertEquals(JobSchedulerService::class.java.name, job.service.className)
        // The job is run by building and creating the service, then calling onStartJob directly
        // with no JobParameters.
        Robolectric.buildService(JobSchedulerService::class.java).create().get().onStartJob(null)
    }

    @Test
    fun bootStartsTheLocationService() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Broadcast receivers run on the main looper, so nothing is started until it is idled.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(LocationUpdateService::class.java.name, startedService())
    }

    @Test
    fun screenOnSchedulesTheJobThatStartsTheLocationService() {
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        runScheduledJob()
        assertEquals(LocationUpdateService::class.java.name, startedService())
    }

    @Test
    fun onHuaweiTheJobStartsTheServiceOnlyWhileTheAppIsInFront() {
        // Sets the CHANNEL meta-data in the package info, so the app takes that channel's branch
        // when the job runs.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo!!.metaData.putString("CHANNEL", "_huawei")
        // each test's application stands for a new process, but screens that earlier tests left
        // started still count in the process-wide singleton
        LifecycleCallbacks::class.java.getDeclaredField("started").apply { isAccessible = true }
            .setInt(LifecycleCallbacks.getInstance(), 0)
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        runScheduledJob()
        // No screen is started, so on this channel the job starts no service.
        assertNull(startedService())

        // setup takes the activity to the started state, so the counter reset above becomes
        // non-zero for the block. use closes the activity when the block ends.
        Robolectric.buildActivity(AboutActivity::class.java).setup().use {
            runScheduledJob()
            assertEquals(LocationUpdateService::class.java.name, startedService())
        }
    }
}
