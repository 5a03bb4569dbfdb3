/*
 * Checks AgreementDialog.showDialog on bare Robolectric activities. The action passed in runs only
 * after the user agrees, and the agreement is remembered, so a later call runs the action with no
 * dialog. A refusal finishes the host and is not remembered. The runs counter counts calls of the
 * action; JUnit makes a fresh test object per test, so it starts at zero each time.
 */
package com.renlalio.baselibrary

import android.app.Activity
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import com.renlalio.baselibrary.dialog.AgreementDialog
import com.renlalio.baselibrary.ui.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AgreementDialogTest {
    private fun launch() = Robolectric.buildActivity(Activity::class.java).setup().get()
    private var runs = 0

    @Test
    fun agreeRunsTheActionOnceAndTheNextLaunchSkipsTheDialog() {
        val activity = launch()
        AgreementDialog.showDialog(activity) { runs++ }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(0, runs)

        // the 《隐私政策》 link opens the web page
        val text = dialog.findViewById<TextView>(R.id.agreementContent).text as Spanned
        // The last ClickableSpan in the agreement text is the one clicked; the test relies on it
        // being the privacy link.
        text.getSpans(0, text.length, ClickableSpan::class.java).last().onClick(dialog.findViewById(R.id.agreementContent))
        val web = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, web.component?.className)
        assertEquals("隐私政策", web.getStringExtra("title"))

        dialog.findViewById<TextView>(R.id.yes).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(1, runs)

        // A second host after agreeing: the action runs at once, runs goes from 1 to 2, and the
        // latest dialog is still the first one, so no new dialog was shown.
        AgreementDialog.showDialog(launch()) { runs++ }
        assertEquals(2, runs)
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun refuseClosesTheHostAndAsksAgainNextLaunch() {
        val activity = launch()
        AgreementDialog.showDialog(activity) { runs++ }
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<TextView>(R.id.no).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(0, runs)

        // After a refusal a new host gets a new showing dialog, and the action still has not run.
        AgreementDialog.showDialog(launch()) { runs++ }
        assertEquals(0, runs)
        assertTrue(ShadowDialog.getLatestDialog() !== dialog && ShadowDialog.getLatestDialog().isShowing)
    }
}
