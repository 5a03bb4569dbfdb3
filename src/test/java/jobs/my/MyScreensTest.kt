/*
 * Walks the screens that the 我的 tab opens in the 5.3 program: questions and answers, feedback,
 * about and settings. fromTab opens the home screen, taps a row of the tab and returns the
 * activity that row started. Later steps tap inside that screen and read the intents it starts,
 * the clipboard, the toasts and the feedback the server recorded. Shadows shape the device for the
 * cases these screens branch on, such as no activity able to handle an intent, battery
 * optimisation already ignored, and the manufacturer. Each test gets its own server and visitor
 * session from My.begin.
 */
package jobs.my

import android.app.Activity
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import android.widget.EditText
import com.renlalio.baselibrary.AboutActivity
import com.renlalio.baselibrary.ui.AgreementContentActivity
import com.renlalio.baselibrary.ui.WebViewActivity
import com.renlalio.location.activity.SendFeedbackActivity
import com.selvanor.location.R
import com.selvanor.location.activity.AnswerActivity
import host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** The screens the "我的" tab opens that both programs share, reached from the 5.3 tab. */
@RunWith(RobolectricTestRunner::class)
class MyScreensTest {
    @Before fun on() = My.begin()
    @After fun off() = My.end()

    /** Opens the screen that the tab's row [id] starts. */
    private fun fromTab(id: Int): Activity {
        val home = My.open(P53.home)
        My.tap(My.myTab(home), id)
        return Host.next(home)
    }

    private fun Activity.tap(id: Int) = My.tap(window.decorView, id)

    @Test
    fun questionsAndAnswers() {
        val questions = fromTab(R.id.question)
        // Titles and answers are two string arrays whose indices match the seven question rows in
        // order.
        val titles = questions.resources.getStringArray(R.array.question_titles)
        val answers = questions.resources.getStringArray(R.array.question_answers)
        listOf(R.id.question1, R.id.question2, R.id.question3, R.id.question4, R.id.question5, R.id.question6, R.id.question7)
            .forEachIndexed { i, row ->
                questions.tap(row)
                val answer = Host.next(questions)
                assertTrue(answer is AnswerActivity)
                // Each row shows the title at its own index. The answer screen shows that title
                // together with the answer at the same index.
                assertEquals(My.text(questions.window.decorView, row), titles[i])
                assertEquals(listOf(titles[i], answers[i]), listOf(R.id.answerTitle, R.id.answerContent).map { My.text(answer.window.decorView, it) })
            }
    }

    @Test
    fun feedback() {
        val feedback = fromTab(R.id.feedback)
        val clipboard = feedback.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        feedback.tap(R.id.sendMail)
        // The mail row starts a SENDTO intent whose data is a mailto URI.
        assertEquals("mailto:support@mail.example", My.started(feedback)!!.also { assertEquals(Intent.ACTION_SENDTO, it.action) }.dataString)
        feedback.tap(R.id.endIcon2)
        // Each copy icon replaces the clipboard: first with the mail address, then with the
        // number.
        assertEquals("support@mail.example", clipboard.primaryClip!!.getItemAt(0).text)
        feedback.tap(R.id.endIcon3)
        assertEquals("123456789", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("复制成功", My.toast())
        feedback.tap(R.id.sendQQ)
        // The sendQQ row's VIEW intent is kept so its URI can be compared with the fallback below.
        val service = My.started(feedback)!!
        assertEquals(Intent.ACTION_VIEW, service.action)
        // a device with no mail app and no browser
        shadowOf(feedback.application).checkActivities(true)
        feedback.tap(R.id.sendMail)
        assertEquals("请先安装邮箱应用", My.toast())
        feedback.tap(R.id.sendQQ)
        val web = My.started(feedback)!!
        // The fallback for sendQQ opens WebViewActivity and passes the same URI as its url extra.
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        assertEquals(service.dataString, web.getStringExtra("url"))

        feedback.tap(R.id.sendFeedback)
        val send = Host.next(feedback) as SendFeedbackActivity
        send.tap(R.id.sendFeedbackBtn)
        // Empty content is refused locally, before any request.
        assertEquals("请输入反馈内容", My.toast())
        // The surrounding spaces are trimmed before sending, as the content recorded at the server
        // shows.
        send.findViewById<EditText>(R.id.feedbackContent).setText(" 好友位置不刷新 ")
        send.findViewById<EditText>(R.id.feedbackContact).setText("qq 10001")
        send.tap(R.id.sendFeedbackBtn)
        assertTrue(Host.await { send.isFinishing })
        assertEquals("反馈成功，感谢您的建议", My.toast())
        val sent = My.server.feedbacks.single()
        // The server holds exactly one feedback: trimmed content, the contact as typed, and user
        // id 1.
        assertEquals(listOf("好友位置不刷新", "qq 10001", "1"), listOf(sent.content, sent.contact, "${sent.user_id}"))
    }

    @Test
    fun about() {
        val about = fromTab(R.id.aboutUs)
        about.tap(R.id.privacy)
        val privacy = My.started(about)!!
        // The privacy row opens WebViewActivity with a title extra.
        assertEquals(listOf(WebViewActivity::class.java.name, "隐私政策"), listOf(privacy.component!!.className, privacy.getStringExtra("title")))
        about.tap(R.id.yonghu)
        assertEquals("用户服务协议", My.text(Host.next(about).also { assertTrue(it is AgreementContentActivity) }.window.decorView, R.id.agreementTitle))
        about.tap(R.id.aboutUs)
        val us = Host.next(about)
        assertTrue(us is AboutActivity)
        // The version line ends with this program's version.
        assertTrue(My.text(us.window.decorView, R.id.aboutVersion).endsWith(" v5.3"))
    }

    @Test
    fun settings() {
        val settings = fromTab(R.id.setting)
        settings.tap(R.id.batteryWhite)
        val request = My.started(settings)!!
        // While the package is not exempt, the row asks the system to exempt com.selvanor.location
        // from battery optimisation.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals("package:com.selvanor.location", request.dataString)
        shadowOf(settings.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations("com.selvanor.location", true)
        // Once the package is marked as ignoring optimisation, a tap only toasts and starts
        // nothing.
        settings.tap(R.id.batteryWhite)
        assertEquals("当前已处于白名单中无需设置", My.toast())
        assertEquals(null, My.started(settings))

        // the maker's own auto-start page, where this phone has it
        ShadowBuild.setManufacturer("Xiaomi")
        // Registering this activity makes it resolvable. With this manufacturer set, the
        // self-start row starts it by component.
        val autoStart = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        shadowOf(settings.packageManager).addActivityIfNotPresent(autoStart)
        settings.tap(R.id.selfStartingBtn)
        assertEquals(autoStart, My.started(settings)!!.component)

        settings.tap(R.id.seeCourse)
        // The tutorial row starts the renlalio UseTutorialsActivity even in this program, and the
        // settings screen stays open.
        assertEquals(com.renlalio.location.activity.UseTutorialsActivity::class.java.name, My.startedName(settings))
        assertFalse(settings.isFinishing)
    }
}
