/*
 * Shows the signed-in user's list of emergency phone numbers and lets them add, delete and send a
 * help request to those numbers through the activity-scoped UrgentViewModel. Each UserInfo2
 * emission fetches the list, and initUrgentList rebuilds the rows from it. A successful add or
 * delete goes through updateUrgentList, which fetches the list again and rebuilds it the same way.
 * A number can be typed into the add dialog or picked from contacts. Picking starts an activity
 * for a result and stores a callback in phoneCall, which onActivityResult later calls with the
 * chosen number.
 */
package com.selvanor.location.fragment

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.selvanor.location.R
import com.renlalio.location.activity.AddFriendsActivity
import com.selvanor.location.bean.UrgentBean
import com.selvanor.location.dialog.AskConfirmDialog
import com.selvanor.location.dialog.PayTipDialog
import com.renlalio.location.model.HomeActivityViewModel
import com.selvanor.location.model.UrgentViewModel
import com.selvanor.location.vipFun
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.formatPhoneNum
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast

class UrgentFragment : Fragment(R.layout.fragment_urgent_new) {

    // 读取联系人
    companion object {
        /**
         * Request code passed to startActivityForResult and matched in onActivityResult, so only
         * the contact picker's result is handled there.
         */
        private const val TO_CONTACTS_CODE = 12
    }

    /**
     * Callback set when the picker is launched and called from onActivityResult with the checked
     * number, or with "" when the number fails the check; it is cleared when the pick is
     * cancelled.
     */
    private var phoneCall: ((String) ->Unit)? = null

    /**
     * Scoped to the activity, so this is the same UrgentViewModel instance as in other fragments
     * of that activity; lazy so requireActivity runs only after attach.
     */
    private val urgentViewModel : UrgentViewModel by lazy {
        ViewModelProvider(requireActivity()).get(UrgentViewModel::class.java)
    }

    /**
     * One LoadingDialog is reused for every request, with its title replaced before each show.
     */
    private val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(requireContext())
    }

    /**
     * Built on first use, so listeners are bound once and later shows reuse the same EditText,
     * whose text is never cleared here.
     */
    private val addUrgentDialog by lazy {
        val dialog = Dialog(requireContext())

        // Transparent background, zero padding and full width make the custom layout fill the
        // screen width.
        dialog.window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        dialog.window?.decorView?.setPadding(0, 0, 0, 0)
        dialog.window?.setLayout(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        dialog.setContentView(R.layout.dialog_add_urgent_new)

        val text = dialog.findViewById<EditText>(R.id.urgentEditText)

        dialog.findViewById<View>(R.id.urgentAddBtn).setOnClickListener {
            clickStatistics("50002_urgent_add")
            activity?.vipFun {
                val userId = getUserId()
                userId?.let {
                    val urgentText = text.text.toString()
                    // Every character must be an ASCII digit and the length exactly 11:
                    // "138-1234-567" fails on '-', a 10-digit entry fails the length check, and ""
                    // skips the loop but fails on length 0.
                    var isNumError = false
                    for (c in urgentText) {
                        if (c !in '0'..'9') {
                            isNumError = true
                            break
                        }
                    }
                    if (!isNumError && urgentText.length == 11) {
                        // The input dialog closes before the request so that only the loading
                        // dialog is visible while it runs.
                        dialog.dismiss()
                        loadingDialog.setTitleText("添加中...").show()
                        urgentViewModel.requestAddUrgent(it, urgentText, {
                            loadingDialog.dismiss()
                            toast("添加成功")
                            updateUrgentList()
                        }, {
                            loadingDialog.dismiss()
                            toast(it)
                        })
                    } else {
                        toast("请输入11位手机号码")
                    }
                } ?: let {
                    toast("获取用户信息失败")
                }
            }
        }

        dialog.findViewById<View>(R.id.phoneFriends).setOnClickListener {
            clickStatistics("50003_address")
            when (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
                requireContext(), Manifest.permission.READ_CONTACTS
            )) {
                true -> {
                    val intent = Intent(Intent.ACTION_PICK)
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    // Phone-number MIME type, so the picker returns the URI of a single phone row
                    // that onActivityResult can query.
                    intent.type = "vnd.android.cursor.dir/phone_v2"
                    startActivityForResult(intent, TO_CONTACTS_CODE)
                    // Assigned right after launch; the result is delivered later, so the callback
                    // is in place by then. The "" passed for a bad number falls into the length
                    // branch below.
                    phoneCall = {
                        if (it.length != 11) {
                            toast("手机号码格式不正确")
                        } else {
                            dialog.findViewById<EditText>(R.id.urgentEditText)?.setText(it)
                        }
                    }
                }
                false -> {
                    // Without READ_CONTACTS the user is asked first; the allow button only
                    // requests the permission, so the contacts button has to be tapped again to
                    // open the picker.
                    AlertDialog.Builder(requireContext())
                        .setTitle("申请权限")
                        .setMessage("从通讯导入需要先获得通讯录权限，是否允许应用申请通讯录权限？")
                        .setPositiveButton("允许") { _, _ ->
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // Runtime permission requests exist only from API 23 (M); on older
                                // versions the branch does nothing.
                                requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), 0)
                            }
                        }
                        .setNegativeButton("不允许") { _, _ ->

                        }
                        .show()
                }
            }
        }
        dialog.findViewById<View>(R.id.cancel_action)?.setOnClickListener {
            dialog.dismiss()
        }
        dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observing with viewLifecycleOwner ties the observer to the view; a null user shows the
        // empty state instead of fetching.
        UserInfo2.observe(viewLifecycleOwner) {
            it?.let { userInfo ->
                urgentViewModel.requestGetUrgentList(userInfo.user_id, { urgentBeans ->
                    initUrgentList(urgentBeans)
                }, {
                    toast(it)
                })
            } ?: let {
                initUrgentList(emptyList())
            }
        }

        // Listeners are bound after the view exists because initListener uses requireView.
        initListener()
    }

    private val homeViewModel: HomeActivityViewModel by lazy {
        // The model's own store keeps it to this fragment instance, so it never outlives the
        // activity it holds.
        ViewModelProvider(
            ViewModelStore(),
            object : ViewModelProvider.Factory {
                // The factory builds the model by reflection through a constructor taking
                // ComponentActivity; without one, getConstructor throws NoSuchMethodException.
                override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                    return modelClass.getConstructor(ComponentActivity::class.java)
                        .newInstance(requireActivity())
                }
            }
        ).get(HomeActivityViewModel::class.java)
    }

    override fun onResume() {
        super.onResume()
        // Each resume with no user info loaded shows the login dialog again.
        UserInfo2.userInfo ?: let {
            homeViewModel.showLoginDialog()
        }
    }

    /**
     * 删除的确认弹窗
     */
    private val deleteConfirmDialog by lazy {
        // Shared by all rows: each delete tap overwrites positiveListener, so confirming deletes
        // the number of the most recently tapped row.
        AskConfirmDialog(requireContext()).apply {
            setTitle("删除提示")
            setMsg("点击确认后将删除该联系人，是否删除？")
        }
    }

    private val payTipDialog by lazy {
        PayTipDialog(requireContext(), PayTipDialog.PayTipType.location)
    }

    private fun initListener() {
        requireView().findViewById<RelativeLayout>(R.id.addUrgent).setOnClickListener {
            clickStatistics("50001_urgent_button_click")
            // Opening the add dialog is wrapped in payTipDialog.doNotVipShowDialog and then
            // activity.vipFun.
            payTipDialog.doNotVipShowDialog {
                activity?.vipFun {
                    addUrgentDialog.show()
                }
            }
        }

        requireView().findViewById<LinearLayout>(R.id.addFriendEn).setOnClickListener {
            startActivity(Intent(requireContext(), AddFriendsActivity::class.java))
        }

        requireView().findViewById<RelativeLayout>(R.id.sendHelp).setOnClickListener {
            clickStatistics("50004_help")
            // The row count of listView, filled by initUrgentList, decides whether any contacts
            // exist; with zero children no request is sent.
            if (requireView().findViewById<LinearLayout>(R.id.listView).childCount <= 0) {
                toast("请先添加紧急联系人")
            } else {
                val dialog = AskConfirmDialog(requireContext())
                dialog.setTitle("求助提示")
                dialog.setMsg("是否对所有紧急联系人发出求助信息")
                // The dialog is dismissed whether or not a user id was found.
                dialog.positiveListener = {
                    getUserId()?.let {
                        requireActivity().vipFun {
                            loadingDialog.setTitleText("发送中").show()
                            urgentViewModel.requestSendHelp(it, {
                                toast("发送成功")
                                loadingDialog.dismiss()
                            }, {
                                toast(it)
                                loadingDialog.dismiss()
                            })
                        }
                    } ?: let {
                        toast("获取用户信息失败")
                    }
                    dialog.dismiss()
                }

                dialog.show()

            }
        }

        requireView().findViewById<ImageView>(R.id.urgentQuestion).setOnClickListener {
            val dialog = AskConfirmDialog(requireContext())
            dialog.setTitle("使用方式")
            dialog.setMsg(
                "1.预先添加紧急联系人。\n\n" +
                "2.紧急状态下，点击'紧急求助'发起求助。"
            )
            dialog.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results with any other request code are only passed to super.
        if (requestCode == TO_CONTACTS_CODE) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // The picked phone row's URI; a null intent or URI ends handling silently.
                    data?.data?.let {
                        //获得联系人信息
                        val cursor = requireContext().contentResolver.query(
                            it,
                            null,
                            null,
                            null, null
                        )
                        // DISPLAY_NAME and DATA1 are read from the first row of the picked
                        // phone_v2 entry; an empty result is closed and left. The cursor is
                        // closed before the number is checked.
                        if (cursor?.moveToFirst() == false) cursor.close() else cursor?.run {
                            val contactName: String =
                                cursor.getString(getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                            val contactPhoneNum: String =
                                cursor.getString(getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1))
                            this@UrgentFragment.iLog(
                                "$contactName,$contactPhoneNum",
                                "选择了联系人"
                            )
                            cursor.close()
                            val formatNum = contactPhoneNum.formatPhoneNum()
                            // The formatted number must have 11 characters and start with '1':
                            // "13812345678" passes, while "02012345678" fails on its first
                            // character.
                            if ((formatNum.length != 11) || formatNum[0] != '1') {
                                // 拿不到手机号码
                                phoneCall?.let { call -> call.invoke("") }
                                toast("手机号格式不正确")
                            } else {
                                phoneCall?.let { call -> call.invoke(formatNum) }
                            }
                        }
                    }
                }
                else -> {
                    // 取消了选择联系人
                    phoneCall = null
                }
            }
        }
    }

    /**
     * 更新紧急联系人列表
     */
    private fun updateUrgentList() {
        // Fetches the list again after an add or delete so the rows match the server's list.
        getUserId()?.let { userId ->
            loadingDialog.setTitleText("更新紧急联系人...").show()
            urgentViewModel.requestGetUrgentList(userId, {
                initUrgentList(it)
                loadingDialog.dismiss()
            }) {
                loadingDialog.dismiss()
                toast(it)
            }
        } ?: let {
            toast("获取用户信息失败")
        }
    }

    private fun initUrgentList(urgentList: List<UrgentBean>) {

        // The switcher toggles only when the shown child disagrees with the data. With
        // listViewRoot shown and 0 items it is true xor false, so it switches away. With the other
        // child shown and 3 items it is false xor true, so it switches to the list. This assumes
        // the switcher has two children.
        if (
            (requireView().findViewById<ViewSwitcher>(R.id.urgentViewSwitcher).currentView ==
              requireView().findViewById<LinearLayout>(R.id.listViewRoot)) xor
              urgentList.isNotEmpty()
        ) {
            requireView().findViewById<ViewSwitcher>(R.id.urgentViewSwitcher).showNext()
        }

        // Clearing first keeps repeated calls from stacking duplicate rows.
        requireView().findViewById<LinearLayout>(R.id.listView).removeAllViews()

        urgentList.forEach { bean ->
            LayoutInflater.from(requireContext()).inflate(
                R.layout.item_urgent,
                requireView().findViewById(R.id.listView),
                false
            ).let { v ->
                v.findViewById<TextView>(R.id.urgentLabel).text = bean.fred_phone
                requireView().findViewById<LinearLayout>(R.id.listView).addView(v)
                v.findViewById<View>(R.id.urgentDelete).setOnClickListener {

                    // The user id is read at tap time, not when the row was built.
                    getUserId()?.let { userId ->
                        deleteConfirmDialog.positiveListener = {
                            loadingDialog.setTitleText("请稍后...").show()
                            urgentViewModel.requestDeleteUrgent(userId, bean.fred_phone, {
                                loadingDialog.dismiss()
                                // After a successful delete the whole list is fetched again.
                                updateUrgentList()
                            }) {
                                loadingDialog.dismiss()
                                toast(it)
                            }
                            deleteConfirmDialog.dismiss()
                        }
                        deleteConfirmDialog.show()
                    } ?: let {
                        toast("获取用户信息失败")
                    }

                }
            }
        }

    }

    /**
     * Reads the current user from UserInfo2 and returns null when none is loaded.
     */
    private fun getUserId(): Int? {
        return UserInfo2.userInfo?.user_id
    }
}
