/*
 * Tests each program's MessageActivity list and the unread mark on its home screen against the
 * stub server. Tests seed server messages through Social.message, open the list, settle pending
 * requests and compare the recycler's visible texts in order. rows drops the date stamps so that
 * comparisons depend only on content. Messages53Test also leaves its home screen while the server
 * hangs, then lets the request fail, and passes if nothing throws.
 */
package jobs.social

import android.app.Activity
import android.content.ContextWrapper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.location.R
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.ServerSocket

/** Each program's MessageActivity, and its home tab's new-message mark. */
abstract class Messages(private val list: Class<out Activity>, private val home: Class<out Activity>) : Social() {

    /**
     * The regex matches a stamp made of digits and dashes, a space, then digits and colons; only
     * those texts are dropped.
     */
    private fun rows(screen: Activity) =
        Host.texts(screen.findViewById(R.id.messageRecycler)).filterNot { it.matches(Regex("[-\\d]+ [:\\d]+")) }

    /**
     * settle after setup lets the list request finish before texts are read.
     */
    private fun read(): Activity = open(list).get().also { Host.settle() }

    @Test
    @Config(qualifiers = "h1200dp")
    fun theListShowsEachKindFromEachSide() {
        val b = Host.login(server, B)
        val c = Host.login(server, C)
        val a = Host.login(server, A)
        message(1, a, b); message(1, b, a)
        message(1, a, c, 2); message(1, c, a, 2)
        message(1, a, b, 3); message(1, b, a, 3)
        // Nine messages go in: requests in statuses 1, 2 and 3 from both sides, then help both
        // ways and one system message.
        message(2, b, a); message(2, a, b); message(3, b, a)
        val screen = read()
        // The expected order is the reverse of insertion. The system message (ninth) comes first
        // and A's first request to B comes last.
        assertEquals(listOf(
            "系统消息", "系统维护通知",
            "紧急求助", "你已向紧急联系人发出了求助请求。",
            "紧急求助", "好友 $B 需要紧急协助,请尽快联系TA!",
            "您已拒绝了用户 $B 的添加好友请求。", "已拒绝",
            "用户 $B 已拒绝了您的好友请求", "已拒绝",
            "您已同意用户 $C 的添加好友请求。", "已同意",
            "用户 $C 已同意您的好友请求", "已同意",
            "用户 $B 希望添加你为好友，是否同意？", "拒绝", "同意",
            "已成功向用户 $B 发送好友请求，请等待对方同意",
        ), rows(screen))
        // Only the six friend requests carry a stamp; help and system rows have none.
        assertEquals(6, Host.texts(screen.findViewById(R.id.messageRecycler)).size - rows(screen).size) // each request's date
    }

    @Test
    fun agreeMakesTheFriendshipAndRefuseDoesNot() {
        val b = Host.login(server, B)
        val c = Host.login(server, C)
        val a = Host.login(server, A)
        message(1, b, a); message(1, c, a)
        val screen = read()
        val rows = screen.findViewById<RecyclerView>(R.id.messageRecycler)
        // Rows are newest first, so child 0 is C's request (refused) and child 1 is B's (agreed).
        rows.getChildAt(1).findViewById<View>(R.id.agreeBtn).performClick()
        rows.getChildAt(0).findViewById<View>(R.id.rejectBtn).performClick()
        assertTrue(Host.await {
            rows(screen) == listOf("您已拒绝了用户 $C 的添加好友请求。", "已拒绝", "您已同意用户 $B 的添加好友请求。", "已同意")
        })
        // Only the agreed request yields a friendship, with requester B as host.
        val friends = server.friendships.single()
        assertEquals(b.user_id to a.user_id, friends.host_user_id to friends.guest_user_id)
        // Statuses follow insertion order: B's agreed request becomes 2 and C's refused one
        // becomes 3.
        assertEquals(listOf(2, 3), server.messages.map { it.status })
    }

    @Test
    fun noMessagesShowTheEmptyView() {
        Host.login(server, A)
        // With no messages, only the title and the empty text remain in the whole window.
        assertEquals(listOf("消息", "暂无消息"), Host.texts(read().window.decorView))
    }

    @Test
    fun withoutAUserTheLoginPromptAndTheEmptyViewShow() {
        Host.settle()
        UserInfo2.logOut() // the application's own visitor login may have reached this server
        val screen = read()
        // The list still opens, and a dialog asks the user to log in.
        assertTrue("请先登录" in dialog().texts())
        assertEquals(listOf("消息", "暂无消息"), Host.texts(screen.window.decorView))
    }

    @Test
    fun theMarkLightsForANewerMessageAndReadingTheListClearsIt() {
        val b = Host.login(server, B)
        val a = Host.login(server, A)
        message(1, b, a)
        // The controller is kept so the home screen can be paused and resumed later.
        val screen = open(home)
        val mark = screen.get().findViewById<View>(R.id.message)
        assertTrue(Host.await { mark.isSelected })
        mark.performClick()
        val intent = shadowOf(screen.get()).nextStartedActivity
        assertEquals(list.name, intent.component!!.className)
        // The list is opened from the home screen's own intent; the mark is rechecked after the
        // home screen resumes.
        open(list, intent)
        Host.settle()
        screen.pause().resume()
        assertTrue(Host.await { !mark.isSelected })
    }

    @Test
    fun aTurnedScreenShowsItsOwnLoginPrompt() {
        Host.settle()
        UserInfo2.logOut()
        // recreate() replaces the activity, so the latest dialog must belong to the new instance
        // and not the destroyed one.
        val screen = open(list).recreate()
        assertSame(screen.get(), (dialog().context as ContextWrapper).baseContext)
    }
}

@RunWith(RobolectricTestRunner::class)
class Messages53Test : Messages(com.selvanor.location.activity.MessageActivity::class.java, com.selvanor.location.activity.HomeActivity::class.java) {
    @Test
    fun theHomeScreenLeftBeforeTheMarkArrives() {
        Host.login(server, A)
        // Port 0 takes a free port; connections are accepted but never answered, which keeps the
        // request pending.
        val late = ServerSocket(0) // answers nothing until it closes
        System.setProperty("location.server", "http://127.0.0.1:${late.localPort}")
        // The home screen is destroyed while its request hangs. Closing the socket then ends the
        // request, and settle runs what follows against the destroyed screen.
        open(com.selvanor.location.activity.HomeActivity::class.java).pause().stop().destroy()
        late.close()
        Host.settle()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = com.renlalio.mybase.AppApplication::class)
class Messages37Test : Messages(com.renlalio.location.activity.MessageActivity::class.java, com.renlalio.location.activity.HomeActivity::class.java)
