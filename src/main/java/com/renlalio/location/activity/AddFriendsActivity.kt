/*
 * Lets a signed-in user add a friend by phone number, typed in or picked from contacts, or by
 * sharing a link through the system share sheet. onCreate wires the three entry points. The
 * WeChat-tip bottom sheet is shared by both add paths: its confirm button runs whichever action
 * was queued last. The contact picker returns through onActivityResult, which only fills the input
 * field. A launch extra can start the link-sharing flow as soon as the screen opens.
 */
package com.renlalio.location.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.formatPhoneNum
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast
import com.renlalio.baselibrary.utils.OneClickLogin
import com.renlalio.location.R
import com.renlalio.location.model.AddFriendsViewModel
import com.selvanor.location.model.MyViewModel
import com.renlalio.location.vipFun

class AddFriendsActivity : AppCompatActivity(R.layout.activity_add_friends_new) {


    /**
     * False when the activity was started without the extra, so only getIntent(context, true)
     * triggers the automatic share flow.
     */
    private val isShowWechatDialog by lazy {
        intent?.getBooleanExtra(SHOW_WECHAT, false) ?: false
    }
    private val loadingDialog by lazy {
        LoadingDialog(this)
    }
    private val addFriendsViewModel by lazy {
        ViewModelProvider(this).get(AddFriendsViewModel::class.java)
    }
    private val myViewModel by lazy {
        ViewModelProvider(this).get(MyViewModel::class.java)
    }
    private val openWechatDialog by lazy {
        BottomSheetDialog(this).apply {
            setContentView(R.layout.dialog_open_wechat_tip)
            // Only this channel value gets the replacement third line of tip text; every other
            // channel keeps the layout's text.
            if (BaseConstant.channel == "_vivo") {
                findViewById<TextView>(R.id.wenan)?.text =
                    "3、对方需要下载授权本软件才可定位,若对方没有下载本软件,建议您邀请对方下载。"
            }
            findViewById<View>(R.id.cancel)?.setOnClickListener {
                dismiss()
            }
        }
    }
    /**
     * Holds a builder, not a dialog, so each show() builds a new dialog.
     */
    private val tipDialog by lazy {
        AlertDialog.Builder(this)
            .setMessage("手机号码格式不正确")
            .setPositiveButton("确定") { _, _ -> }
    }
    /**
     * Filled by the UserInfo2 observer; the add button refuses to proceed while it is null.
     */
    var userId: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<LinearLayout>(R.id.toContact).setOnClickListener {
            clickStatistics("21002_importaddressbook")
            when (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)) {
                PackageManager.PERMISSION_GRANTED -> {
                    val intent = Intent(Intent.ACTION_PICK)
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    intent.type = "vnd.android.cursor.dir/phone_v2"
                    startActivityForResult(intent, PICK_PHONE_CODE)
                }

                else -> {
                    AlertDialog.Builder(this)
                        .setTitle("申请权限")
                        .setMessage("从通讯导入需要先获得通讯录权限，是否允许应用申请通讯录权限？")
                        .setPositiveButton("允许") { _, _ ->
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // Only asks for the permission; nothing here reacts to the grant,
                                // so the picker opens on the next tap of the same button.
                                requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), 0)
                            }
                        }
                        .setNegativeButton("不允许") { _, _ -> }
                        .show()
                }
            }
        }
        // A null user or user id starts the login flow and closes this screen, so the rest of the
        // screen assumes a known user.
        UserInfo2.observe(this) {
            userId = it?.user_id
            if (userId == null) {
                OneClickLogin(this).getLoginToken()
                finish()
            }
        }
        findViewById<TextView>(R.id.addFriendBtn).setOnClickListener btn@{
            // let here runs on the activity itself, only to give the elvis branch a block that can
            // show the toast and leave the listener.
            val id = userId ?: let {
                toast("获取用户id失败")
                return@btn
            }
            val inputNum =
                findViewById<EditText>(R.id.inputPhoneNumber).text.toString()
            // 不能包含 非0到9以外的字符并且只能是11位
            inputNum.apply {
                if (isBlank()) {
                    toast("请输入手机号码")
                    return@btn
                }
                for (i in indices) {
                    // Rejects any non-digit, so "138-0013-8000" fails here before the length test
                    // is reached.
                    if (this[i].code in '0'.code..'9'.code) continue
                    toast("请输入正确的手机号")
                    return@btn
                }
                // After the digit check, only the count is tested, so "23800138000" passes here
                // even though picked contacts must start with 1.
                if (length != 11) {
                    toast("请输入11位手机号码")
                    return@btn
                }
            }
            clickStatistics("21001_location_addlocation")
            // Non-VIP users with the alert switch on never reach the request. They set the shared
            // companion flag and leave the screen instead.
            if (!UserInfo2.isVip && PagerEnum.alertSwitch.state) {
                // 显示添加好友弹窗
                showAddFriendDialog.value = true
                finish()
                return@btn
            }
            vipFun {
                addFriend {
                    loadingDialog.setTitleText("请稍后...").show()
                    // The loading dialog must be dismissed in both callbacks, or it stays on
                    // screen after the request ends.
                    addFriendsViewModel.requestAddFriends(id, inputNum, {
                        toast("好友申请信息发送成功")
                        loadingDialog.dismiss()
                    }, {
                        toast(it)
                        loadingDialog.dismiss()
                    })
                }
            }
        }
        findViewById<LinearLayout>(R.id.addWechatFriend).setOnClickListener {
            clickStatistics("21003_add_wxfriend")
            vipFun {
                loadingDialog.show()
                // 分享连接
                myViewModel.requestShareLink({
                    loadingDialog.dismiss()
                    addFriend {
                        Intent().apply {
                            action = Intent.ACTION_SEND
                            putExtra(Intent.EXTRA_TEXT, it)
                            type = "text/plain"
                            startActivity(this)
                        }
                    }
                },{
                    loadingDialog.dismiss()
                    toast(it)
                })
            }
        }
        // Reuses the click listener so the automatic launch takes exactly the same path as a
        // manual tap.
        if (isShowWechatDialog){
            findViewById<LinearLayout>(R.id.addWechatFriend).performClick()
        }
    }

    /**
     * Sets a new confirm listener each time, so only the most recent block runs. The block runs
     * before the sheet is dismissed.
     */
    private fun addFriend(block: () -> Unit) {
        openWechatDialog.show()
        openWechatDialog.findViewById<View>(R.id.confirm)?.setOnClickListener {
            block()
            openWechatDialog.dismiss()
        }
    }

    @SuppressLint("Range")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //获取选中的联系人
        if (requestCode == PICK_PHONE_CODE && resultCode == RESULT_OK) {
            //获取返回的数据
            val uri = data?.data
            // A missing data Uri yields a null cursor, and the method then returns without
            // touching the input field.
            val contactsCursor: Cursor? = uri?.let {
                contentResolver.query(it, null, null, null, null)
            }

            contactsCursor?.moveToFirst()
            //判空
            if (contactsCursor == null) return
            // A missing column or null number throws inside the try, shows the failure toast, and
            // still closes the cursor.
            try {
                val contactName =
                    contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                //获取联系人号码
                val contactPhoneNum =
                    contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                iLog("$contactName,$contactPhoneNum", "选择了联系人")

                // 这里防止有特殊符号
                val phone = contactPhoneNum.formatPhoneNum()
                // Only an 11-character result starting with 1 is accepted. "23800138000" clears
                // the field and shows the format dialog instead.
                if (phone.length != 11 || phone[0] != '1') {
                    findViewById<EditText>(R.id.inputPhoneNumber).setText("")
                    tipDialog.show()
                } else {
                    //将联系人号码添加到号码位置
                    findViewById<EditText>(R.id.inputPhoneNumber).setText(phone)
                }
            } catch (e: Exception) {
                toast("获取手机号失败")
            } finally {
                //关闭cursor，释放资源
                contactsCursor.close()
            }
        }
    }

    companion object {
        /**
         * Must match the request code sent with the picker intent, or onActivityResult ignores the
         * result.
         */
        private const val PICK_PHONE_CODE = 999
        private const val SHOW_WECHAT = "wechat_sss"
        /**
         * Lives in the companion, so it outlives any single activity instance and starts as false
         * on first access.
         */
        public val showAddFriendDialog: MutableLiveData<Boolean> by lazy {
            MutableLiveData(false)
        }

        /**
         * The only place that writes the SHOW_WECHAT extra read by isShowWechatDialog.
         */
        fun getIntent(context: Context, showWechatDialog: Boolean = false): Intent {
            return Intent(context, AddFriendsActivity::class.java).apply {
                putExtra(SHOW_WECHAT,showWechatDialog)
            }
        }
    }
}
