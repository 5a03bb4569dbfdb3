/*
 * Checks, for the default application and for AppApplication, that an uncaught exception is logged
 * under a tag and passed on to the default handler installed earlier. Crash.on() runs in
 * @BeforeClass and installs a recording handler before the test's application exists, so the
 * application finds it as the current one. crash() calls whatever default handler is current and
 * asserts on the log and on handedOn. off() puts back the handler from before.
 */
package jobs.crash

import org.junit.AfterClass
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * Each program's application logs an uncaught exception ("闪退") and hands it on to the handler
 * that was in place before it was created (set here before the application exists).
 */
object Crash {
    private var before: Thread.UncaughtExceptionHandler? = null
    var handedOn: Throwable? = null

    fun on() {
        handedOn = null
        before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
    }

    /**
     * Restores the handler saved by on(), so later test classes see the usual default again.
     */
    fun off() = Thread.setDefaultUncaughtExceptionHandler(before)

    fun crash() {
        val e = IllegalStateException("boom")
        // The handler is called directly rather than by throwing, so the test thread survives.
        // assertSame below proves the application handed on the very same exception object.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), e)
        assertTrue(ShadowLog.getLogsForTag("闪退").any { "IllegalStateException: boom" in it.msg })
        assertSame(e, handedOn)
    }
}

@RunWith(RobolectricTestRunner::class)
class CrashLog53Test {
    companion object {
        @JvmStatic @BeforeClass fun on() = Crash.on()
        @JvmStatic @AfterClass fun off() = Crash.off()
    }

    @Test
    fun logsAndHandsOn() = Crash.crash()
}

@RunWith(RobolectricTestRunner::class)
@Config(application = com.renlalio.mybase.AppApplication::class)
class CrashLog37Test {
    companion object {
        @JvmStatic @BeforeClass fun on() = Crash.on()
        @JvmStatic @AfterClass fun off() = Crash.off()
    }

    @Test
    fun logsAndHandsOn() = Crash.crash()
}
