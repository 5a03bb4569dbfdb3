/*
 * Shows the signed-in user's friend list with shared locations and handles friend actions started
 * from its rows. When the view is created, it observes the user session, the friend-list model and
 * location updates. A session with a user id requests friends and starts the refresh spinner, and
 * the list observer stops it when data arrives. A new location rewrites the shared self entry and
 * redraws the first row. Row callbacks open a settings sheet for deleting, hiding location from,
 * or renaming a friend, with a loading dialog around each request; onResume repeats the friend
 * request and updates the new-message indicator.
 */
package com.selvanor.location.fragment

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewSwitcher

import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.hjq.permissions.IPermissionInterceptor
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.PermissionFragment
import com.hjq.permissions.XXPermissions
import com.selvanor.location.R
import com.selvanor.location.toSeeFriendTrack
import com.renlalio.location.activity.AddFriendsActivity
import com.renlalio.location.activity.FriendTrackActivity
import com.selvanor.location.activity.MessageActivity
import com.selvanor.location.activity.PreviewFriendTrackActivity
import com.selvanor.location.adapter.FriendAdapter
import com.selvanor.location.bean.UserBean
import com.renlalio.location.model.HomeActivityViewModel
import com.selvanor.location.model.HomeViewModel
import com.selvanor.location.model.MessageViewModel
import com.selvanor.location.service.LocationUpdateService
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.dp2Px
import com.renlalio.baselibrary.utils.toast

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

class HomeFragment : Fragment(R.layout.fragment_home_new) {

    /**
     * Obtained from the activity's ViewModelProvider, so this fragment shares one instance with
     * the host activity and its other users.
     */
    private val homeViewModel: HomeViewModel by lazy {
        ViewModelProvider(requireActivity())[HomeViewModel::class.java]
    }

    private val homeActivityViewModel: HomeActivityViewModel by lazy {
        ViewModelProvider(ViewModelStore(), object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // The factory reflectively calls a public constructor that takes a single
                // ComponentActivity, so HomeActivityViewModel must declare exactly that
                // constructor. Without it, first access throws. The model's own store keeps it
                // to this fragment instance, so it never outlives the activity it holds.
                return modelClass.getConstructor(
                    ComponentActivity::class.java
                ).newInstance(
                    requireActivity()
                )
            }

        })[HomeActivityViewModel::class.java]
    }

    /**
     * Created once per fragment instance with empty data. Observers replace its rows through
     * setData, and its action lambdas are assigned in onViewCreated and initListener.
     */
    private val friendAdapter = FriendAdapter(emptyList())

    private val loadingDialog by lazy {
        LoadingDialog(requireContext())
    }

    /**
     * Built on first use and reused for every friend. settingFriends rebinds its buttons on each
     * opening, so they act on the friend just chosen.
     */
    private val settingDialog by lazy {
        Dialog(requireContext()).apply {
            window?.decorView?.apply {
                setPadding(22f.dp2Px(), 0, 22f.dp2Px(), 22f.dp2Px())
                setBackgroundColor(Color.TRANSPARENT)
            }
            // A full-width sheet pinned to the bottom. Padding plus a transparent background leave a
            // 22dp margin on the sides and bottom.
            window?.setLayout(MATCH_PARENT, WRAP_CONTENT)
            window?.setGravity(Gravity.BOTTOM)
            setContentView(R.layout.dialog_setting_friend_new)
            setOnShowListener {
                "20004_manage_click".clickStatistics()
            }
        }
    }

    /**
     * Formats System.currentTimeMillis() into "yyyy-MM-dd HH:mm:ss" text, which is stored as the
     * self entry's create_time.
     */
    private val simpleDateFormat by lazy { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA) }

    /**
     * Kept as a Builder rather than a dialog. settingFriends sets the positive button for the
     * current friend, then calls show(), which builds a new AlertDialog each time. The negative
     * button only closes it.
     */
    private val deleteDialog by lazy {
        AlertDialog.Builder(requireContext())
            .setMessage("删除后,双方将不再是好友,双方位置将不再共享")
            .setNegativeButton("取消") { _, _ ->

            }
    }

    /**
     * Loaded once and reused. It plays on the message icon while onResume reports new messages and
     * is cleared otherwise.
     */
    private val newMsgAnimation by lazy {
        AnimationUtils.loadAnimation(requireContext(), R.anim.set_new_msg).apply {
            repeatMode = Animation.REVERSE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With a user id, the friend list is requested and the spinner started; without one, the
        // model's data is reset. The try-use banner shows only for a non-null, non-VIP user
        // outside the "_huawei" channel, and a null session hides it.
        UserInfo2.observe(viewLifecycleOwner) { data ->
            val userId = data?.user_id
            if (userId != null) {
                homeViewModel.requestFriendData(userId)
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
            } else {
                homeViewModel.resetData()
            }
            if (data != null && !data.isVip && BaseConstant.channel != "_huawei") {
                requireView().findViewById<TextView>(R.id.homeTryUse).visibility = View.VISIBLE
            } else {
                requireView().findViewById<TextView>(R.id.homeTryUse).visibility = View.GONE
            }
        }
        requireView().findViewById<RecyclerView>(R.id.friendRecyclerView).layoutManager =
            LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.friendRecyclerView).adapter = friendAdapter
        // Every emission, null included, replaces the adapter data and stops the spinner. This
        // ends refreshes started by the session observer, by onResume and by a swipe.
        homeViewModel.userDataModel.observe(viewLifecycleOwner) {
            friendAdapter.setData(it ?: emptyList())
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        }
        // A non-null location overwrites the shared HomeViewModel.myselfUserBean in place. The
        // user id falls back to 0 with no session, the coordinates become strings, and create_time
        // gets the current time.
        LocationUpdateService.observe(viewLifecycleOwner) { location ->
            if (location != null) {
                HomeViewModel.myselfUserBean.apply {
                    user_id = UserInfo2.userInfo?.user_id ?: 0
                    longitude = location.longitude.toString()
                    latitude = location.latitude.toString()
                    create_time = simpleDateFormat.format(System.currentTimeMillis())
                    place_str = location.address
                }
                // Only position 0 is redrawn, as the row refreshed after the self entry changes.
                friendAdapter.notifyItemChanged(0)
            }
        }
        initListener()
        friendAdapter.setData(emptyList())
        AnimationUtils.loadAnimation(requireContext(), R.anim.diqiu).apply {
            repeatCount = Animation.INFINITE//执行次数,无限循环
            repeatMode = Animation.RESTART//执行到尾后是否重新执行
            interpolator = LinearInterpolator()//速度插值器,线性
            requireView().findViewById<ImageView>(R.id.homeDiqiu).startAnimation(this)
        }

        // The adapter passes its page switcher and the view shown when permission is missing, and
        // both are kept in fields. A click handler that requests permission is attached only while
        // coarse location is not granted at bind time.
        friendAdapter.notPermissionAction = { switcher, view ->
            notPermissionSwitcher = switcher
            notPermissionView = view
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                view.setOnClickListener {
                    XXPermissions.with(this)
                        .permission(
                            Permission.ACCESS_COARSE_LOCATION,
                            Permission.ACCESS_FINE_LOCATION
                        ).interceptor(object : IPermissionInterceptor {
                            // If the permissions already count as granted, the request launches at
                            // once. Otherwise an explanation dialog appears first, and only its
                            // positive button launches it; the negative button starts nothing.
                            override fun launchPermissionRequest(
                                activity: Activity,
                                allPermissions: MutableList<String>,
                                callback: OnPermissionCallback?
                            ) {
                                if (XXPermissions.isGranted(activity, allPermissions)) {
                                    PermissionFragment.launch(
                                        activity, ArrayList(allPermissions), this, callback
                                    )
                                } else {
                                    AlertDialog.Builder(activity).setTitle("提示")
                                        .setMessage("显示位置信息，需要定位权限，是否允许应用申请定位权限？")
                                        .setPositiveButton("允许") { _, _ ->
                                            PermissionFragment.launch(
                                                activity, ArrayList(allPermissions), this, callback
                                            )
                                        }.setNegativeButton("不允许") { _, _ ->

                                        }.show()
                                }
                            }
                        }).request { permissions, isAll ->
                            if (isAll) {
                                // Location updates start only when every requested permission is
                                // granted.
                                LocationUpdateService.startOneSelf(requireContext())
                            }
                        }
                }
            }
            // Switch pages when the shown page does not match the permission state
            if (switcher.currentView == view != (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED)
            ) {
                // The condition parses as (currentView == view) != notGranted. For example, if the
                // no-permission view is showing (true) and permission is granted (false), true !=
                // false, so the switcher flips. If the permission is still missing, true != true,
                // so it stays.
                switcher.showNext()
            }
        }
    }

    /**
     * Overwritten on each adapter callback, so they hold the most recently bound switcher and
     * view.
     */
    private var notPermissionSwitcher: ViewSwitcher? = null
    private var notPermissionView: View? = null

    /**
     * Needs the view to exist, because every handler is looked up through requireView. Several
     * controls forward through performClick, so a shared action and its click statistic live on a
     * single control.
     */
    private fun initListener() {
        requireView().findViewById<LinearLayout>(R.id.addFriendEn).setOnClickListener {
            startActivity(Intent(requireContext(), AddFriendsActivity::class.java))
        }
        // listSwitch and mapSwitch both call showNext on the same ViewSwitcher, toggling between
        // its two children; only the logged statistic differs.
        requireView().findViewById<ImageView>(R.id.listSwitch).setOnClickListener {
            requireView().findViewById<ViewSwitcher>(R.id.viewSwitcher).showNext()
            "22001_putaway_list".clickStatistics()
        }
        // The globe forwards to mapSwitch, so tapping it also logs "22000_open_list".
        requireView().findViewById<ImageView>(R.id.homeDiqiu).setOnClickListener {
            requireView().findViewById<ImageView>(R.id.mapSwitch).performClick()
        }
        requireView().findViewById<ImageView>(R.id.mapSwitch).setOnClickListener {
            requireView().findViewById<ViewSwitcher>(R.id.viewSwitcher).showNext()
            "22000_open_list".clickStatistics()
        }
        requireView().findViewById<RelativeLayout>(R.id.message).setOnClickListener {
            startActivity(Intent(requireContext(), MessageActivity::class.java))
        }
        // With no logged-in user there is nothing to load, so the spinner started by the gesture
        // is stopped at once. Otherwise the list observer stops it.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            val userId = UserInfo2.userInfo?.user_id
            if (userId != null) {
                homeViewModel.requestFriendData(userId)
            } else {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                    false
            }
        }
        // Forwarding means the second button also logs "20001_addfriends" before opening the
        // add-friends screen.
        requireView().findViewById<LinearLayout>(R.id.homeAddFriendBtn2).setOnClickListener {
            requireView().findViewById<LinearLayout>(R.id.homeAddFriendBtn).performClick()
        }
        requireView().findViewById<LinearLayout>(R.id.homeAddFriendBtn).setOnClickListener {
            "20001_addfriends".clickStatistics()
            startActivity(Intent(requireContext(), AddFriendsActivity::class.java))
        }
        requireView().findViewById<TextView>(R.id.homeTryUse).run {
            isSelected = true
            setOnClickListener {
                startActivity(
                    Intent(
                        requireContext(),
                        PreviewFriendTrackActivity::class.java
                    )
                )
            }
        }
        // The adapter invokes these with the tapped friend's UserBean. The try-use and add-friend
        // callbacks reuse the on-screen buttons' handlers.
        friendAdapter.settingAction = {
            settingFriends(it)
        }
        friendAdapter.seeAction = {
            "20003_friend_track".clickStatistics()
            requireActivity().toSeeFriendTrack(it)
        }
        friendAdapter.tryUseAction = {
            requireView().findViewById<TextView>(R.id.homeTryUse).performClick()
        }
        friendAdapter.addFriendAction = {
            requireView().findViewById<LinearLayout>(R.id.homeAddFriendBtn).performClick()
        }
        friendAdapter.reRemarksAction = {
            requireActivity().toSeeFriendTrack(it)
            "20002_friend_phonenum_click".clickStatistics()
        }
        // With a session, opens the user's own track labeled "我自己", using the self entry's place
        // or an empty string. Without one, it asks the activity-scoped model to show the login
        // dialog.
        friendAdapter.myselfAction = {
            UserInfo2.userInfo?.run {

                startActivity(
                    FriendTrackActivity.getIntent(
                        requireContext(), FriendTrackActivity.FriendInfo(
                            user_id,
                            "我自己",
                            user_mobile.orEmpty(),
                            HomeViewModel.myselfUserBean.place_str ?: ""
                        )
                    )
                )
            } ?: kotlin.run {
                homeActivityViewModel.showLoginDialog()
            }
        }
    }

    /**
     * Runs on every resume, so returning from another screen reloads friends and rechecks new
     * messages.
     */
    override fun onResume() {
        super.onResume()
        val userId = UserInfo2.userInfo?.user_id
        if (userId != null) {
            homeViewModel.requestFriendData(userId)
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
            // The result may arrive after the view is destroyed, where requireView would throw, so
            // the callback returns early in that case.
            MessageViewModel.getNewMessageShow(userId) { newMessageShow ->
                if (view == null) {
                    return@getNewMessageShow
                }
                requireView().findViewById<RelativeLayout>(R.id.message)?.isSelected = newMessageShow
                // The message button's selected state and the icon animation both follow
                // newMessageShow.
                if (newMessageShow) {
                    newMsgAnimation.repeatMode = Animation.REVERSE
                    requireView().findViewById<ImageView>(R.id.msgIcon)
                        ?.startAnimation(newMsgAnimation)
                } else {
                    requireView().findViewById<ImageView>(R.id.msgIcon)?.clearAnimation()
                }
            }
        } else {
            // With no session, the spinner is set on and then off, so it ends up hidden.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        }
    }

    /**
     * Needs a user id. Without one, it toasts and returns before the sheet opens.
     */
    private fun settingFriends(userBean: UserBean) {
        val userId = UserInfo2.userInfo?.user_id ?: kotlin.run {
            toast("获取用户id失败")
            return
        }
        // Listeners are reassigned on every call, so each button captures this userBean and not
        // one from an earlier opening.
        settingDialog.run {
            findViewById<View>(R.id.exerciseTrack).setOnClickListener {
                "20005_track".clickStatistics()
                activity?.toSeeFriendTrack(userBean)
            }
            // The sheet closes before the confirmation appears. On success the friend is removed
            // from the adapter; on failure the message is toasted. Either way the loading dialog
            // is dismissed.
            findViewById<View>(R.id.releaseFriends).setOnClickListener {
                dismiss()
                "20006_delete_friend".clickStatistics()
                deleteDialog.run {
                    setPositiveButton("确定") { _, _ ->
                        loadingDialog.setTitleText("正在删除...").show()
                        homeViewModel.requestDeleteFriends(
                            userId,
                            userBean.user_id,
                            success = {
                                friendAdapter.removeItem(userBean)
                                loadingDialog.dismiss()
                            }
                        ) {
                            toast(it)
                            loadingDialog.dismiss()
                        }
                    }
                }.show()
            }
            // The remarks dialog is opened first, then the sheet is dismissed.
            findViewById<View>(R.id.modifyRemarks).setOnClickListener {
                "20007_edit_remarks".clickStatistics()
                modifyRemarks(userBean)
                dismiss()
            }
            // The statistic reflects the state before the change: a friend who has permission logs
            // "20008_delete_blacklist", otherwise "20009_add_blacklist".
            findViewById<View>(R.id.notSee).setOnClickListener {
                if (userBean.friendHavePermission()) {
                    "20008_delete_blacklist".clickStatistics()
                } else {
                    "20009_add_blacklist".clickStatistics()
                }
                notSee(userBean)
                dismiss()
            }
            // Replaces the show listener set when the sheet was built, so the statistic logs once
            // per show. It also labels the toggle from the friend's current permission.
            setOnShowListener {
                "20004_manage_click".clickStatistics()
                findViewById<TextView>(R.id.seeState).setText(
                    if (userBean.friendHavePermission()) {
                        "不让TA看"
                    } else "让TA看"
                )
            }
            show()
        }
    }

    /**
     * Only shows progress and reports the outcome. requestNotSeeFriends receives the whole
     * UserBean and handles the change itself.
     */
    private fun notSee(userBean: UserBean) {
        val userId = UserInfo2.userInfo?.user_id ?: kotlin.run {
            toast("获取用户id失败")
            return
        }
        loadingDialog.setTitleText("请稍后...").show()
        homeViewModel.requestNotSeeFriends(userId, userBean, {
            toast("设置成功")
            loadingDialog.dismiss()
        }) {
            toast(it)
            loadingDialog.dismiss()
        }
    }

    /**
     * A new dialog is built on every call, full width with no padding and a transparent
     * background, so nothing carries over between friends.
     */
    private fun modifyRemarks(userBean: UserBean) {
        Dialog(requireContext()).also { dialog ->
            dialog.window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
            dialog.window?.decorView?.setPadding(0, 0, 0, 0)
            dialog.window?.setLayout(MATCH_PARENT, WRAP_CONTENT)
            dialog.setContentView(R.layout.dialog_re_remarks_new)
            val text = dialog.findViewById<EditText>(R.id.inputRemark)
            dialog.findViewById<View>(R.id.tv_cancel).setOnClickListener {
                dialog.dismiss()
            }
            dialog.findViewById<View>(R.id.tv_sure).setOnClickListener {
                val userId = UserInfo2.userInfo?.user_id ?: kotlin.run {
                    toast("获取用户id失败")
                    return@setOnClickListener
                }
                val remark = text.text.toString()
                // Input that is empty or only whitespace is rejected before any request is made.
                if (remark.isBlank()) {
                    toast("请输入新昵称")
                    return@setOnClickListener
                }
                loadingDialog.setTitleText("请稍后...").show()
                // On success the remark is written into this UserBean and its adapter row is
                // redrawn, so the list shows the new name without reloading.
                homeViewModel.requestModifyRemarks(
                    userId,
                    userBean.user_id,
                    remark,
                    success = {
                        userBean.remark = remark
                        toast("修改备注成功")
                        friendAdapter.notifyItemChanged(userBean)
                        loadingDialog.dismiss()
                    }
                ) {
                    toast(it)
                    loadingDialog.dismiss()
                }
                // The dialog closes as soon as the request starts. The result is reported by toast
                // while the loading dialog is showing.
                dialog.dismiss()
            }
        }.show()
    }
}
