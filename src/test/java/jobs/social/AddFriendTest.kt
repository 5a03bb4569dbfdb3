/*
 * Tests AddFriendsActivity against the stub server. The cases are phone validation, the
 * trial-gated invite, the member page for users without VIP or trial, contact import after the
 * permission, and the addWechatFriend share. Each test logs users into Social's StubServer, opens
 * the screen through its getIntent factory and checks toasts, dialogs, started intents and
 * server.messages. AlertInstead instead starts from each program's splash with the alert switch
 * left on. There, a non-VIP invite ends on the home screen's find-friend animation and pay tip,
 * and its two subclasses bind each program's splash and member classes.
 */
package jobs.social

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import com.renlalio.location.R
import com.renlalio.location.activity.AddFriendsActivity
import host.Host
import host.forgetEarlierScreens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** AddFriendsActivity (one class in both programs). */
@RunWith(RobolectricTestRunner::class)
class AddFriendTest : Social() {

    /**
     * Goes through Social.open so that off destroys it afterwards; share is passed straight to
     * getIntent.
     */
    private fun open(share: Boolean = false): Activity =
        open(AddFriendsActivity::class.java, AddFriendsActivity.getIntent(ApplicationProvider.getApplicationContext(), share)).get()

    @Test
    fun phoneChecksRunInOrder() {
        Host.login(server, A)
        val add = open()
        // Each input gets past the checks before its own: the blank fails first, the spaced one
        // fails format, and the ten digits fail length. The toasts therefore prove the order the
        // checks run in.
        for ((input, says) in listOf(" " to "请输入手机号码", "138 0000 00" to "请输入正确的手机号", "1380000000" to "请输入11位手机号码")) {
            add.type(R.id.inputPhoneNumber, input)
            add.click(R.id.addFriendBtn)
            assertEquals(says, toast())
        }
        // settle lets any queued request finish, so the empty message list shows that nothing was
        // sent.
        Host.settle()
        assertTrue(server.messages.isEmpty())
    }

    @Test
    fun behindTheTrialTheConfirmedInviteReachesTheFriend() {
        val b = Host.login(server, B)
        val a = Host.login(server, A)
        // trial() loads the ad config and claims the trial, which lets the invite past the VIP
        // gate.
        trial()
        val add = open()
        add.type(R.id.inputPhoneNumber, B)
        add.click(R.id.addFriendBtn)
        // Nothing reaches the server before the confirm dialog is accepted.
        assertTrue(server.messages.isEmpty())
        dialog().findViewById<View>(R.id.confirm).performClick()
        assertTrue(Host.await { toast() == "好友申请信息发送成功" })
        val invite = server.messages.single()
        // The stored invite must be type 1 (friend request) from A to B with status 1.
        assertEquals(listOf(1, a.user_id, b.user_id, 1), with(invite) { listOf(type, sendout_user_id, receive_user_id, status) })
    }

    @Test
    fun withoutVipOrTrialTheMemberPageOpensAndNoInviteGoes() {
        // With the pay-tip switch off, a user with neither VIP nor trial goes straight to the
        // member page instead of the home screen's alert flow.
        adConfig(alert = false)
        Host.login(server, B)
        Host.login(server, A)
        val add = open()
        add.type(R.id.inputPhoneNumber, B)
        add.click(R.id.addFriendBtn)
        assertEquals(com.renlalio.location.activity.OpenMemberActivity::class.java.name, shadowOf(add).nextStartedActivity.component!!.className)
        Host.settle()
        assertTrue(server.messages.isEmpty())
    }

    @Test
    fun aContactIsPickedAfterThePermissionAndItsNumberCleaned() {
        Host.login(server, A)
        val add = open()
        add.click(R.id.toContact)
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), allow(add))
        // Only after the grant does a second tap launch the picker;
        // vnd.android.cursor.dir/phone_v2 is the phone-rows MIME type from ContactsContract.
        add.click(R.id.toContact)
        val pick = shadowOf(add).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK to "vnd.android.cursor.dir/phone_v2", pick.action to pick.type)
        val field = add.findViewById<EditText>(R.id.inputPhoneNumber)

        // The country code, spaces and dashes are stripped, leaving B's eleven digits.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, pickedContact("+86 138-0000-0002"))
        assertEquals(B, field.text.toString())

        // Although its digits also number eleven, this number is rejected: the field ends empty
        // and a dialog shows the format error.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, pickedContact("0755-2345678"))
        assertEquals("", field.text.toString())
        assertTrue("手机号码格式不正确" in dialog().texts())
    }

    @Test
    fun theWechatEntrySharesTheAppsLink() {
        val a = Host.login(server, A)
        trial()
        val add = open()
        add.click(R.id.addWechatFriend)
        // The share dialog comes up after an asynchronous step, hence await; the wenan view tells
        // it apart from other dialogs.
        assertTrue(Host.await { dialog().isShowing && dialog().findViewById<View>(R.id.wenan) != null })
        dialog().findViewById<View>(R.id.confirm).performClick()
        val send = shadowOf(add).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text must end in the download link with A's user_id as the inviter.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/weilaixing/share/download?inviter=${a.user_id}"))
    }

    @Test
    fun theShareFlagStartsTheShareAtOnce() {
        Host.login(server, A)
        trial()
        val add = open(share = true)
        // With share set, the dialog opens without any tap, and nothing is started until confirm
        // is pressed.
        assertTrue(Host.await { dialog().isShowing && dialog().findViewById<View>(R.id.wenan) != null })
        assertEquals(null, shadowOf(add).nextStartedActivity)
    }
}

/** A non-VIP's invite with the alert switch on: the home screen finds the friend and asks to pay; each program's home. */
abstract class AlertInstead(private val splash: Class<out Activity>, private val member: Class<out Activity>) : Social() {
    @Test
    fun nonVipWithTheAlertSwitchGetsTheMapTheAnimationAndThePayTip() {
        Host.login(server, A)
        // The flag lives on the activity class and outlives earlier tests, so it is prepared
        // before the home screen starts.
        AddFriendsActivity.showAddFriendDialog.forgetEarlierScreens()
        val home = Host.start(splash)
        home.click(R.id.addFriendEn)
        val add = Host.next(home)
        add.type(R.id.inputPhoneNumber, B)
        add.click(R.id.addFriendBtn)
        // The invite is not sent. Instead the add screen finishes, the home pager moves to page 1,
        // and the find-friend view is visible.
        assertTrue(add.isFinishing)
        assertEquals(1, home.findViewById<ViewPager>(R.id.homeViewPager).currentItem)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.findFriendView).visibility)
        // After 2_500 ms the animation view is gone and the pay tip is showing.
        Host.idleFor(2_500)
        assertEquals(View.GONE, home.findViewById<View>(R.id.findFriendView).visibility)
        assertTrue(dialog().isShowing)
        assertTrue("已帮您定位到ta的位置" in dialog().texts())
        Host.settle()
        assertTrue(server.messages.isEmpty())
        // The flag ends false once handled, and the server received no message.
        assertFalse(AddFriendsActivity.showAddFriendDialog.value!!)
        dialog().findViewById<View>(R.id.payTipNext).performClick() // 去解锁
        // The tip's button starts the member class given to the constructor.
        assertEquals(member.name, shadowOf(home).nextStartedActivity.component?.className)
    }
}

@RunWith(RobolectricTestRunner::class)
class AlertInstead53Test : AlertInstead(com.selvanor.location.SplashActivity::class.java, com.selvanor.location.activity.OpenMemberActivity::class.java)

@RunWith(RobolectricTestRunner::class)
@Config(application = com.renlalio.mybase.AppApplication::class)
class AlertInstead37Test : AlertInstead(com.renlalio.mybase.SplashActivity::class.java, com.renlalio.location.activity.OpenMemberActivity::class.java)
