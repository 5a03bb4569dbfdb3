/*
 * Shows the user's emergency contacts and lets them add one by typing or picking from the phone's
 * contacts, delete one, or send a help request to all of them. The list is loaded through
 * UrgentViewModel whenever UserInfo2 emits a user with an id. After each successful add or delete,
 * the list is fetched again and rebuilt. Picking from contacts is a two-step hand-off: the add
 * dialog stores a callback in phoneCall and starts the picker, then onActivityResult reads the
 * chosen number and passes it to that callback. Each network action shows the shared loadingDialog
 * and dismisses it in both its success and failure callbacks.
 */
package com.renlalio.location.fragment

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.formatPhoneNum
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.activity.AddFriendsActivity
import com.selvanor.location.bean.UrgentBean
import com.renlalio.location.dialog.AskConfirmDialog
import com.renlalio.location.dialog.PayTipDialog
import com.renlalio.location.dialog.PayTipDialog.PayTipType
import com.renlalio.location.model.HomeActivityViewModel
import com.selvanor.location.model.UrgentViewModel
import com.renlalio.location.vipFun

/**
 * The layout is inflated through the Fragment constructor, so no onCreateView override is needed.
 */
class UrgentFragment : Fragment(R.layout.fragment_urgent_new) {

    companion object {
        /**
         * Request code for the contact picker; onActivityResult ignores results that carry any
         * other code.
         */
        private const val TO_CONTACTS_CODE = 12
    }

    /**
     * Obtained from the host activity's ViewModelProvider, so the same instance is shared with
     * anything else in that activity that asks for UrgentViewModel.
     */
    private val urgentViewModel : UrgentViewModel by lazy {
        ViewModelProvider(requireActivity()).get(UrgentViewModel::class.java)
    }

    /**
     * One loading dialog is reused for add, delete, refresh and help sends, and its title is set
     * again before each show.
     */
    private val loadingDialog : LoadingDialog by lazy {
        LoadingDialog(requireContext())
    }

    /**
     * Built lazily on first show, so requireContext and findViewById run only once the fragment is
     * attached; the same dialog and its listeners are reused on every later show.
     */
    private val addUrgentDialog : Dialog by lazy {
        Dialog(requireContext()).apply {
            window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
            window?.decorView?.setPadding(0,0,0,0)
            // The dialog spans the window width.
            window?.setLayout(MATCH_PARENT, WRAP_CONTENT)
            setContentView(R.layout.dialog_add_urgent_new)
            val editTextView = findViewById<EditText>(R.id.urgentEditText)
            findViewById<View>(R.id.urgentAddBtn).setOnClickListener {
                clickStatistics("50002_urgent_add")
                activity?.vipFun {
                    val id = userId
                    if(id != null){
                        val text = editTextView.text
                        // Accepts only exactly 11 characters, each with char code 48..57 (the
                        // ASCII digits '0' to '9'). For example, a 10-digit entry, or 11
                        // characters containing a letter, shows the 11-digit prompt instead of
                        // sending.
                        if(text.any { !(it.code in 48..57) } || text.length != 11){
                            toast("请输入11位手机号码")
                        }else {
                            // The input dialog closes before the request starts, so the loading
                            // dialog is the only one on screen while adding.
                            dismiss()
                            loadingDialog.setTitleText("添加中...").show()
                            // On success the list is fetched again through updateUrgentList rather
                            // than patched locally; on failure the error string from the view
                            // model is shown as a toast.
                            urgentViewModel.requestAddUrgent(id,text.toString(),{
                                loadingDialog.dismiss()
                                toast("添加成功")
                                updateUrgentList()
                            }){
                                loadingDialog.dismiss()
                                toast(it)
                            }
                        }
                    }else{
                        toast("获取用户信息失败")
                    }
                }
            }

            findViewById<View>(R.id.phoneFriends).setOnClickListener {
                clickStatistics("50003_address")
                // The picker starts only when READ_CONTACTS is granted; otherwise an alert first
                // asks whether to request the permission.
                if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_CONTACTS)
                    == PermissionChecker.PERMISSION_GRANTED) {
                    val intent = Intent(Intent.ACTION_PICK)
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
                    startActivityForResult(intent, TO_CONTACTS_CODE)
                    // Set right after starting the picker; onActivityResult calls it with the
                    // picked number, and it rejects any number not 11 characters long before
                    // writing into the text field.
                    phoneCall = { num ->
                        if(num.length != 11){
                            toast("手机号码格式不正确")
                        }else{
                            findViewById<EditText>(R.id.urgentEditText)?.setText(num)
                        }
                    }

                } else {
                    AlertDialog.Builder(requireContext())
                        .setTitle("申请权限")
                        .setMessage("从通讯导入需要先获得通讯录权限，是否允许应用申请通讯录权限？")
                        .setPositiveButton("允许") { _, _ ->
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // Runtime permission requests exist only from API 23 (M), so on
                                // older versions the positive button does nothing.
                                requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), 0)
                            }
                        }
                        .setNegativeButton("不允许") { _, _ ->

                        }
                        .show()
                }
            }

            findViewById<View>(R.id.cancel_action)?.setOnClickListener {
                dismiss()
            }
        }
    }

    /**
     * A single instance is shared by every list row; each row's delete click replaces
     * positiveListener with one bound to that row before showing the dialog.
     */
    private val deleteConfirmDialog : AskConfirmDialog by lazy { AskConfirmDialog(requireContext()).apply {
        setTitle("删除提示")
        setMsg("点击确认后将删除该联系人，是否删除？")
    } }

    private val payTipDialog : PayTipDialog by lazy {
        PayTipDialog(requireContext(),PayTipType.location)
    }

    /**
     * Carries the picker result back to the add dialog; it is cleared when the picker returns
     * without RESULT_OK.
     */
    private var phoneCall : ((String)->Unit)? = null

    /**
     * Created through a new ViewModelStore and a factory that passes the activity into the
     * constructor. Because nothing else holds that store, this instance is not shared with the
     * activity or other fragments.
     */
    private val homeViewModel : HomeActivityViewModel by lazy {
        ViewModelProvider(ViewModelStore(), object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                modelClass.cast(HomeActivityViewModel(requireActivity()))
        }).get(HomeActivityViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observed with viewLifecycleOwner, so updates stop when the view is destroyed. Each
        // emission with a user id reloads the list; an emission without one leaves the current
        // list as it is.
        UserInfo2.observe(viewLifecycleOwner, Observer { info ->
            val id = info?.user_id
            if(id != null){
                urgentViewModel.requestGetUrgentList(id,{
                    initUrgentList(it)
                }){
                    toast(it)
                }
            }
        })
        initListener()
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so the login dialog appears again each time the user returns
        // here without a user id.
        if(UserInfo2.userInfo?.user_id == null){
            homeViewModel.showLoginDialog()
        }

    }

    private fun initListener() {
        requireView().findViewById<RelativeLayout>(R.id.addUrgent).setOnClickListener {
            clickStatistics("50001_urgent_button_click")
            payTipDialog.doNotVipShowDialog {
                addUrgentDialog.show()
            }
        }

        requireView().findViewById<LinearLayout>(R.id.addFriendEn).setOnClickListener {
            startActivity(Intent(requireContext(),AddFriendsActivity::class.java))
        }

        requireView().findViewById<RelativeLayout>(R.id.sendHelp).setOnClickListener {
            clickStatistics("50004_help")
            val listView = requireView().findViewById<LinearLayout>(R.id.listView)
            // The number of child rows in listView is used as the contact count, since
            // initUrgentList adds one child per contact. With no rows, sending is blocked and the
            // user is asked to add contacts first.
            if(listView.childCount <= 0){
                toast("请先添加紧急联系人")
                return@setOnClickListener
            }
            // A new confirm dialog is built on each tap, unlike the shared delete dialog.
            AskConfirmDialog(requireContext()).apply {
                setTitle("求助提示")
                setMsg("是否对所有紧急联系人发出求助信息")
                // userId is read when the user confirms, not when the help button was tapped.
                positiveListener = {
                    val id = userId
                    if(id == null){
                        toast("获取用户信息失败")
                    }else{
                        requireActivity().vipFun {
                            loadingDialog.setTitleText("发送中").show()
                            urgentViewModel.requestSendHelp(id,{
                                toast("发送成功")
                                loadingDialog.dismiss()
                            }){
                                toast(it)
                                loadingDialog.dismiss()
                            }
                        }

                    }

                    dismiss()
                }
                show()
            }
        }

        requireView().findViewById<ImageView>(R.id.urgentQuestion).setOnClickListener {
            AskConfirmDialog(requireContext()).apply {
                setTitle("使用方式")
                setMsg("1.预先添加紧急联系人。\n\n2.紧急状态下，点击'紧急求助'发起求助。")
                show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == TO_CONTACTS_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // A null data intent or URI ends handling here without feedback, and phoneCall
                // stays set.
                val uri = data?.data
                uri?.let{
                    val cursor = requireContext().contentResolver.query(uri, null, null, null, null)
                    // The cursor is moved to its first row before the display-name and number
                    // columns are read from it.
                    cursor?.moveToFirst()
                    cursor?.let{ curs ->
                        val contactName = curs.getString(curs.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                        val contactPhone = curs.getString(curs.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                        iLog(this,"$contactName,$contactPhone",tag = "选择了联系人")
                        curs.close()
                        val pPhone = contactPhone.formatPhoneNum()
                        // Only a formatted number of 11 characters starting with '1' reaches the
                        // field. Anything else passes an empty string to phoneCall and shows a
                        // format error toast.
                        if(pPhone.length == 11 && pPhone[0] == '1'){
                            phoneCall?.invoke(pPhone)
                        }else{
                            phoneCall?.invoke("")
                            toast("手机号格式不正确")
                        }
                    }
                }
            } else {
                // When the picker is cancelled, the stored callback is dropped so a later result
                // cannot write into the dialog.
                phoneCall = null
            }
        }
    }

    /*
    *更新紧急联系人列表
    */
    private fun updateUrgentList(){
        // Called after add and delete. Unlike the observer path, it shows a loading dialog and
        // reports a missing user id.
        val id = userId
        if(id != null){
            loadingDialog.setTitleText("更新紧急联系人...").show()
            urgentViewModel.requestGetUrgentList(id,{
                initUrgentList(it)
                loadingDialog.dismiss()
            },{
                loadingDialog.dismiss()
                toast(it)
            })
        }else{
            toast("获取用户信息失败")
        }
    }

    private fun initUrgentList(list : List<UrgentBean>){
        val urgentViewSwitcher = requireView().findViewById<ViewSwitcher>(R.id.urgentViewSwitcher)
        // The switcher flips when "list view is showing" XOR "list has items" is true. Showing the
        // list with 0 items gives true XOR false, so it switches to the empty view. Showing the
        // empty view with 2 items gives false XOR true, so it switches to the list. Matching
        // states give false, so the view stays.
        if((urgentViewSwitcher.currentView == requireView().findViewById<LinearLayout>(R.id.listViewRoot)).xor(list.isNotEmpty())){
            requireView().findViewById<ViewSwitcher>(R.id.urgentViewSwitcher).showNext()
        }

        // Rows are rebuilt from scratch on each call, so a refresh never keeps stale rows.
        requireView().findViewById<LinearLayout>(R.id.listView).removeAllViews()

        list.forEach { bean ->
            LayoutInflater.from(requireContext()).inflate(R.layout.item_urgent,requireView().findViewById<LinearLayout>(R.id.listView),false).apply {
                findViewById<TextView>(R.id.urgentLabel).text = bean.fred_phone
                // The row was inflated with attachToRoot false, so it is added to listView
                // explicitly once its label is set.
                requireView().findViewById<LinearLayout>(R.id.listView).addView(this)
                findViewById<View>(R.id.urgentDelete).setOnClickListener {
                    val id = userId
                    if(id != null){
                        // The shared dialog's listener is replaced at click time, so confirming
                        // deletes this row's bean.fred_phone using the id read on this click.
                        deleteConfirmDialog.positiveListener = {
                            loadingDialog.setTitleText("请稍后...").show()
                            urgentViewModel.requestDeleteUrgent(id,bean.fred_phone,{
                                loadingDialog.dismiss()
                                // After a successful delete, the whole list is fetched again and
                                // rebuilt.
                                updateUrgentList()
                            },{
                                loadingDialog.dismiss()
                                toast(it)
                            })
                            deleteConfirmDialog.dismiss()
                        }
                        deleteConfirmDialog.show()
                    }else{
                        toast("获取用户信息失败")
                    }
                }
            }
        }
    }

    /**
     * Read live from UserInfo2.userInfo on every access, so it is null whenever no user info is
     * loaded.
     */
    private val userId : Int? get() = UserInfo2.userInfo?.user_id
}
