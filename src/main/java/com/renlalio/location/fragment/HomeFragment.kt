/*
 * Shows the signed-in user's friend list with a spinning globe header, and keeps the list, the
 * user's own location entry and a new-message indicator current. Sign-in changes, resumes and
 * pull-to-refresh all request friend data from the activity-scoped HomeViewModel, and its
 * userDataModel LiveData feeds FriendAdapter and stops the refresh spinner. Location updates are
 * written into the shared HomeViewModel.myselfUserBean, which the adapter and the own-track action
 * both read. Adapter callbacks open activities or a reused bottom settings dialog, which leads to
 * delete, remark and visibility requests that wrap each network call in the shared loading dialog.
 */
package com.renlalio.location.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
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
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.dp2Px
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.activity.AddFriendsActivity
import com.renlalio.location.activity.FriendTrackActivity
import com.renlalio.location.activity.MessageActivity
import com.selvanor.location.activity.PreviewFriendTrackActivity
import com.renlalio.location.adapter.FriendAdapter
import com.selvanor.location.bean.UserBean
import com.renlalio.location.model.HomeActivityViewModel
import com.selvanor.location.model.HomeViewModel
import com.selvanor.location.model.MessageViewModel
import com.renlalio.location.service.LocationUpdateService
import com.renlalio.location.toSeeFriendTrack
import java.text.SimpleDateFormat
import java.util.Locale

class HomeFragment : Fragment(R.layout.fragment_home_new) {
    /**
     * Scoped to the activity, so the friend data and its LiveData are shared with anything else
     * using the same activity's provider.
     */
    private val homeViewModel: HomeViewModel by lazy {
        ViewModelProvider(requireActivity()).get(HomeViewModel::class.java)
    }
    /**
     * Built from a fresh ViewModelStore with a factory that passes the activity into the
     * constructor; here it is only used to show the login dialog.
     */
    private val homeActivityViewModel: HomeActivityViewModel by lazy {
        ViewModelProvider(ViewModelStore(), object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                modelClass.cast(HomeActivityViewModel(requireActivity()))
        }).get(HomeActivityViewModel::class.java)
    }
    private var friendAdapter = FriendAdapter(emptyList())
    private val loadingDialog: LoadingDialog by lazy { LoadingDialog(requireContext()) }
    /**
     * Created once on first use and reused for every friend; the padding and BOTTOM gravity make
     * it sit as an inset sheet at the bottom of the screen.
     */
    private val settingDialog: Dialog by lazy {
        Dialog(requireContext()).apply {
            window?.decorView?.setPadding(dp2Px(22f), 0, dp2Px(22f), dp2Px(22f))
            window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
            window?.setLayout(MATCH_PARENT, WRAP_CONTENT)
            window?.setGravity(Gravity.BOTTOM)
        }.also {
            it.setContentView(R.layout.dialog_setting_friend_new)
            it.setOnShowListener {
                clickStatistics("20004_manage_click")
            }
        }
    }
    private val simpleDateFormat: SimpleDateFormat by lazy {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
    }
    /**
     * A builder rather than a dialog: each show() builds a new AlertDialog, and settingFriends
     * sets the positive button again before every show so it acts on the current friend.
     */
    private val deleteDialog: AlertDialog.Builder by lazy {
        AlertDialog.Builder(requireContext()).apply {
            setMessage("删除后,双方将不再是好友,双方位置将不再共享")
            setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
        }
    }
    private val newMsgAnimation: Animation by lazy {
        AnimationUtils.loadAnimation(requireContext(), R.anim.set_new_msg).apply {
            repeatMode = Animation.REVERSE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the user id is present, fetches friends and shows the spinner until the userDataModel
        // observer clears it; a null user or null id resets the data instead.
        UserInfo2.observe(viewLifecycleOwner) {
            it?.user_id?.also {
                homeViewModel.requestFriendData(it)
                view.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
            } ?: homeViewModel.resetData()
            // The try-use banner shows only for a known non-VIP user outside the "_huawei"
            // channel; a null user makes the comparison false, so it stays hidden.
            if (it?.isVip == false && BaseConstant.channel != "_huawei") {
                view.findViewById<TextView>(R.id.homeTryUse).isVisible = true
            } else {
                view.findViewById<TextView>(R.id.homeTryUse).isVisible = false
            }
        }

        view.findViewById<RecyclerView>(R.id.friendRecyclerView).layoutManager =
            LinearLayoutManager(requireContext())
        view.findViewById<RecyclerView>(R.id.friendRecyclerView).adapter = friendAdapter
        // A null list is treated as empty, and any delivery ends the refresh spinner started by
        // the callers of requestFriendData.
        homeViewModel.userDataModel.observe(viewLifecycleOwner) {
            friendAdapter.setData(it ?: emptyList())
            view.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        }

        LocationUpdateService.observe(viewLifecycleOwner) { location ->
            if (location != null) {
                // Writes into the shared bean rather than a copy, so the own-track action later
                // reads this place_str; the user id falls back to 0 when signed out.
                HomeViewModel.myselfUserBean.apply {
                    user_id = UserInfo2.getUserInfo()?.user_id ?: 0
                    longitude = location.longitude.toString()
                    latitude = location.latitude.toString()
                    create_time = simpleDateFormat.format(System.currentTimeMillis())
                    place_str = location.address?.address
                }
                // Refreshes only adapter position 0 after the shared bean changes.
                friendAdapter.notifyItemChanged(0)
            }
        }

        initListener()

        // Starts the list empty; the userDataModel observer fills it once data is delivered.
        friendAdapter.setData(emptyList())
        // Infinite repeats with a linear interpolator give the globe a constant-speed spin with no
        // easing at each turn.
        AnimationUtils.loadAnimation(requireContext(), R.anim.diqiu).apply {
            repeatCount = Animation.INFINITE
            // With Animation.RESTART each turn starts again from the beginning
            // instead of reversing.
            repeatMode = Animation.RESTART
            interpolator = LinearInterpolator()
            view.findViewById<ImageView>(R.id.homeDiqiu).startAnimation(this)
        }
    }

    private fun initListener() {
        view?.findViewById<LinearLayout>(R.id.addFriendEn)?.setOnClickListener {
            startActivity(Intent(requireContext(), AddFriendsActivity::class.java))
        }
        view?.findViewById<ImageView>(R.id.listSwitch)?.setOnClickListener {
            view?.findViewById<ViewSwitcher>(R.id.viewSwitcher)?.showNext()
            clickStatistics("22001_putaway_list")
        }
        // Tapping the globe reuses the mapSwitch handler, so it flips the switcher and logs the
        // open-list event.
        view?.findViewById<ImageView>(R.id.homeDiqiu)?.setOnClickListener {
            view?.findViewById<ImageView>(R.id.mapSwitch)?.performClick()
        }
        // listSwitch and mapSwitch both call showNext, so each flips the ViewSwitcher to its other
        // child; only the logged event differs.
        view?.findViewById<ImageView>(R.id.mapSwitch)?.setOnClickListener {
            view?.findViewById<ViewSwitcher>(R.id.viewSwitcher)?.showNext()
            clickStatistics("22000_open_list")
        }
        view?.findViewById<RelativeLayout>(R.id.message)?.setOnClickListener {
            startActivity(Intent(requireContext(), MessageActivity::class.java))
        }
        // With no user id there is no request and so no observer callback, so the spinner must be
        // stopped here or it would keep spinning.
        view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.setOnRefreshListener {
            (UserInfo2.getUserInfo()?.user_id)?.also { user_id ->
                homeViewModel.requestFriendData(user_id)
            } ?: run { view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing = false }
        }
        // Delegates to homeAddFriendBtn so the statistics call and the activity launch live in one
        // handler.
        view?.findViewById<LinearLayout>(R.id.homeAddFriendBtn2)?.setOnClickListener {
            view?.findViewById<LinearLayout>(R.id.homeAddFriendBtn)?.performClick()
        }
        view?.findViewById<LinearLayout>(R.id.homeAddFriendBtn)?.setOnClickListener {
            clickStatistics("20001_addfriends")
            startActivity(Intent(requireContext(), AddFriendsActivity::class.java))
        }
        view?.findViewById<TextView>(R.id.homeTryUse)?.apply {
            isSelected = true
            setOnClickListener {
                startActivity(Intent(requireContext(), PreviewFriendTrackActivity::class.java))
            }
        }

        // The adapter reports row actions through these callbacks; try-use and add-friend rows
        // route through performClick so they share the header buttons' handlers.
        friendAdapter.settingAction = ::settingFriends
        friendAdapter.seeAction = {
            clickStatistics("20003_friend_track")
            this@HomeFragment.requireActivity().toSeeFriendTrack(it)
        }
        friendAdapter.tryUseAction = {
            view?.findViewById<TextView>(R.id.homeTryUse)?.performClick()
        }
        friendAdapter.addFriendAction = {
            view?.findViewById<LinearLayout>(R.id.homeAddFriendBtn)?.performClick()
        }
        friendAdapter.reRemarksAction = {
            this@HomeFragment.requireActivity().toSeeFriendTrack(it)
            clickStatistics("20002_friend_phonenum_click")
        }
        // Opens the track screen for the user themself, using the place text last stored by the
        // location observer; signed-out users get the login dialog instead.
        friendAdapter.myselfAction = {
            UserInfo2.getUserInfo()?.also {
                val friendInfo = FriendTrackActivity.FriendInfo(
                    it.user_id, "我自己", it.user_mobile.orEmpty(), HomeViewModel.myselfUserBean.place_str ?: ""
                )
                startActivity(FriendTrackActivity.getIntent(requireContext(), friendInfo))
            } ?: homeActivityViewModel.showLoginDialog()
        }
    }

    /**
     * Refreshes friends on every resume, not only at view creation, so changes made in other
     * screens appear when the user returns.
     */
    override fun onResume() {
        super.onResume()
        (UserInfo2.getUserInfo()?.user_id)?.also {
            homeViewModel.requestFriendData(it)
            view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing = true
            // The callback may arrive after the fragment is detached, so isAdded guards the view
            // work; a true result marks the message entry selected and pulses its icon.
            MessageViewModel.getNewMessageShow(it) {
                if (isAdded) {
                    view?.findViewById<RelativeLayout>(R.id.message)?.isSelected = it
                    if (it) {
                        newMsgAnimation.repeatMode = Animation.REVERSE
                        view?.findViewById<ImageView>(R.id.msgIcon)
                            ?.startAnimation(newMsgAnimation)
                    } else {
                        view?.findViewById<ImageView>(R.id.msgIcon)
                            ?.clearAnimation()
                    }
                }
            }
        } ?: run {
            view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing = true
            view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing = false
        }
    }

    /**
     * Without a user id nothing can be requested, so it shows a toast and returns before touching
     * the dialog.
     */
    private fun settingFriends(userBean: UserBean) {
        val user_id = (UserInfo2.getUserInfo()?.user_id) ?: run {
            toast("获取用户id失败")
            return
        }
        // The dialog is reused, so every click listener is set again here to capture this friend's
        // bean and the current user id.
        settingDialog.apply {
            findViewById<View>(R.id.exerciseTrack)?.setOnClickListener {
                clickStatistics("20005_track")
                this@HomeFragment.activity?.toSeeFriendTrack(userBean)
            }
            // Closes the settings sheet first, then asks for confirmation; the loading dialog is
            // dismissed on both success and failure of the delete request.
            findViewById<View>(R.id.releaseFriends)?.setOnClickListener {
                dismiss()
                clickStatistics("20006_delete_friend")
                deleteDialog.setPositiveButton("确定") { _, _ ->
                    loadingDialog.setTitleText("请稍后...").show()
                    homeViewModel.requestDeleteFriends(user_id, userBean, {
                        loadingDialog.dismiss()
                    }, {
                        toast(it)
                        loadingDialog.dismiss()
                    })
                }
                deleteDialog.show()
            }
            findViewById<View>(R.id.modifyRemarks)?.setOnClickListener {
                clickStatistics("20007_edit_remarks")
                modifyRemarks(userBean)
                dismiss()
            }
            // The event logged depends on friendHavePermission: true logs the
            // remove-from-blacklist event, false the add-to-blacklist event.
            findViewById<View>(R.id.notSee)?.setOnClickListener {
                if (userBean.friendHavePermission()) {
                    clickStatistics("20008_delete_blacklist")
                } else {
                    clickStatistics("20009_add_blacklist")
                }
                notSee(userBean)
                dismiss()
            }
        }
        // Replaces the show listener set when the dialog was created
        settingDialog.setOnShowListener {
            clickStatistics("20004_manage_click")
        }
        settingDialog.show()
    }

    /**
     * Resolves the user id, shows the loading dialog and sends the request; both outcomes toast
     * and dismiss the loading dialog.
     */
    private fun notSee(userBean: UserBean) {
        val user_id = (UserInfo2.getUserInfo()?.user_id) ?: run {
            toast( "获取用户id失败")
            return
        }
        loadingDialog.setTitleText("请稍后...").show()
        homeViewModel.requestNotSeeFriends(
            user_id = user_id,
            userBean = userBean, success = {
                toast( "设置成功")
                loadingDialog.dismiss()
            }, failure = {
                toast( it)
                loadingDialog.dismiss()
            }
        )
    }

    /**
     * Builds a new remark dialog on every call, unlike the reused settings dialog.
     */
    private fun modifyRemarks(userBean: UserBean) {
        Dialog(requireContext()).apply {
            window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
            window?.decorView?.setPadding(0, 0, 0, 0)
            window?.setLayout(MATCH_PARENT, WRAP_CONTENT)
            setContentView(R.layout.dialog_re_remarks_new)

            val text = findViewById<EditText>(R.id.inputRemark)
            findViewById<View>(R.id.tv_cancel).setOnClickListener { dismiss() }
            // The labeled return leaves only this click handler when the user id is missing,
            // keeping the dialog open.
            findViewById<View>(R.id.tv_sure).setOnClickListener {
                val user_id = (UserInfo2.getUserInfo()?.user_id) ?: run {
                    toast( "获取用户id失败")
                    return@setOnClickListener
                }
                val inputRemark = text.text.toString()
                // Blank input, including whitespace only such as "  ", is rejected with a toast
                // and sends nothing.
                if (inputRemark.isNotBlank()) {
                    loadingDialog.setTitleText("请稍后...")
                    loadingDialog.show()
                    // On success the remark is set on the same bean the adapter holds, and that
                    // row is refreshed through the adapter's bean overload.
                    homeViewModel.requestModifyRemarks(
                        user_id = user_id,
                        friendUserId = userBean.user_id,
                        remarks = inputRemark,
                        success = {
                            userBean.apply { remark = inputRemark }
                            toast( "修改备注成功")
                            friendAdapter.notifyItemChanged(userBean)
                            loadingDialog.dismiss()
                        },
                        failure = {
                            toast( it)
                            loadingDialog.dismiss()
                        })
                    // The dialog closes as soon as the request is sent; the result is reported
                    // through toasts and the loading dialog.
                    this.dismiss()
                } else toast( "请输入新昵称")
            }
        }.show()
    }
}
