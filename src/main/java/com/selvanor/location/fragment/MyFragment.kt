/*
 * Builds the account screen. An observer of UserInfo2 fills in the name, the login state and the
 * membership labels. onResume repaints the membership labels with trial or promotional text for
 * users who are not VIP. initListener wires the rows to click statistics, navigation, sharing and
 * login or logout. The observer and onResume both write the vipGrade and vipValidity views, so
 * whichever runs last decides what is shown. The cached userInfo field is set only by the
 * observer, and the login row reads it to choose between logging out and starting login.
 */
package com.selvanor.location.fragment

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.renlalio.baselibrary.utils.OneClickLogin
import com.selvanor.location.R
import com.renlalio.location.activity.AppInfoActivity
import com.renlalio.location.activity.FeedbackActivity
import com.selvanor.location.activity.QuestionActivity
import com.renlalio.location.activity.SetPermissionActivity as SettingActivity
import com.selvanor.location.activity.UseTutorialsActivity
import com.selvanor.location.model.MyViewModel
import com.selvanor.location.openVip
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.toast

import java.util.Locale

class MyFragment : Fragment(R.layout.fragment_my_new) {

    /**
     * This is null until the observer delivers a user and after it delivers null; the loginInfo
     * click handler treats null as logged out.
     */
    private var userInfo: UserInfo2? = null

    /**
     * The ViewModel is scoped to the activity, so its instance is shared with other fragments of
     * the same activity. It is lazy so that requireActivity runs only on first use, after the
     * fragment is attached.
     */
    private val myViewModel: MyViewModel by lazy {
        ViewModelProvider(requireActivity())[MyViewModel::class.java]
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listeners are set before observing; initListener relies on requireView, which is
        // valid here because the view already exists.
        initListener()

        UserInfo2.observe(viewLifecycleOwner) {
            userInfo = it
            // A null user and a user with no mobile number both fall back to the login prompt
            // text.
            requireView().findViewById<TextView>(R.id.userName).text = it?.user_mobile?: "点击登录"
            if (it != null) {
                requireView().findViewById<TextView>(R.id.userState).text = "已登录"
            }else{
                requireView().findViewById<TextView>(R.id.userState).text = "未登录"
            }
            // There are three label states: permanent VIP, VIP with an expiry date, and everyone
            // else, including a null user, who gets the membership-centre prompt.
            if (it != null && it.isVip) {
                if (it.isPermanentVip) {
                    requireView().findViewById<TextView>(R.id.vipGrade).text = "永久VIP"
                    requireView().findViewById<TextView>(R.id.vipValidity).text =
                        "永久会员"
                } else {
                    requireView().findViewById<TextView>(R.id.vipGrade).text = "会员用户"
                    // Only the date part of vipExpire is shown, with no time of day.
                    val date =
                        java.text.SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(
                            it.vipExpire
                        )
                    requireView().findViewById<TextView>(R.id.vipValidity).text =
                        date
                }
            }else{
                requireView().findViewById<TextView>(R.id.vipGrade).text = "会员中心"
                requireView().findViewById<TextView>(R.id.vipValidity).text =
                    "解锁使用更多黑科技功能"
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This reads UserInfo2.userInfo directly rather than the cached field, so the check is
        // current each time the fragment resumes.
        val userInfo = UserInfo2.userInfo
        if (userInfo == null || !userInfo.isVip) {
            // The trial text only replaces the labels while the trial expiry time is still in the
            // future; VIP users never reach this branch.
            if (PagerEnum.trialExpireTime() > System.currentTimeMillis()) {
                requireView().findViewById<TextView>(R.id.vipGrade).text = "试用会员"
                // The trial expiry is shown without a year but down to the second, since a trial
                // is short.
                val date =
                    java.text.SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(
                        PagerEnum.trialExpireTime()
                    )
                requireView().findViewById<TextView>(R.id.vipValidity).text =
                    date
            }else{
                requireView().findViewById<TextView>(R.id.vipGrade).text = "会员中心"
                requireView().findViewById<TextView>(R.id.vipValidity).text =
                    "解锁全部功能，享受"
            }
        }
    }

    /**
     * One dialog is created on first share tap and reused afterwards. It cannot be cancelled, so
     * it stays up until one of the two request callbacks dismisses it.
     */
    private val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(requireContext())
            .setTitleText("请稍后...")
            .setCancelable(false)
    }

    private fun initListener() {
        // The row is hidden, but its click handler is still attached below.
        requireView().findViewById<RelativeLayout>(R.id.tryUse).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.tryUse).setOnClickListener {
            PagerEnum.tryTrial { _, s ->
                toast(s)
            }
        }

        requireView().findViewById<ImageView>(R.id.userIcon).setOnLongClickListener {
            toast("${UserInfo2.userInfo?.user_id ?: "未登录"}")
            // Returning true consumes the long press, so no ordinary click follows it.
            true
        }
        requireView().findViewById<RelativeLayout>(R.id.openHuiy).setOnClickListener {
            clickStatistics("60002_my_open_vip")
            // If the fragment is already detached, activity is null and nothing opens.
            activity?.let {
                it.openVip()
            }
        }
        requireView().findViewById<RelativeLayout>(R.id.shareFriend).setOnClickListener {
            clickStatistics("60004_my_share")
            loadingDialog.show()
            // The first lambda receives the share text on success and the second receives an error
            // message; both dismiss the dialog before acting.
            myViewModel.requestShareLink({
                loadingDialog.dismiss()
                // 分享文本到其他APP
                val intent = Intent(Intent.ACTION_SEND)
                intent.putExtra(Intent.EXTRA_TEXT, it)
                intent.type = "text/plain"
                // The intent is sent without a chooser wrapper.
                startActivity(intent)
            }, {
                loadingDialog.dismiss()
                toast(it)
            })
        }
        requireView().findViewById<RelativeLayout>(R.id.question).setOnClickListener {
            clickStatistics("60005_my_qa")
            val intent = Intent(requireContext(), QuestionActivity::class.java)
            startActivity(intent)
        }
        requireView().findViewById<RelativeLayout>(R.id.feedback).setOnClickListener {
            clickStatistics("60006_my_customer_service")
            val intent = Intent(requireContext(), FeedbackActivity::class.java)
            startActivity(intent)
        }


        requireView().findViewById<ConstraintLayout>(R.id.loginInfo).setOnClickListener {
            // Being logged in is judged by a non-empty mobile number, so a user without one is
            // sent to login instead of logout.
            if (userInfo?.user_mobile?.isNotEmpty() == true) {
                //退出登录
                clickStatistics("60003_my_exit")
                // Confirming calls UserInfo2.logOut; cancelling does nothing.
                AlertDialog.Builder(requireContext())
                    .setTitle("退出登录")
                    .setMessage("确定要退出登录吗？")
                    .setPositiveButton("确定") { _, _ ->
                        UserInfo2.logOut()
                    }
                    .setNegativeButton("取消") { _, _ -> }
                    .show()
            } else {
                //跳转登录界面
                clickStatistics("60001_my_head_login")
                // A new OneClickLogin is built for the host activity on each tap.
                OneClickLogin(requireActivity()).getLoginToken()

            }
        }

        // 关于我们
        requireView().findViewById<RelativeLayout>(R.id.aboutUs).setOnClickListener {
            startActivity(Intent(requireContext(), AppInfoActivity::class.java))
        }

        // 设置
        requireView().findViewById<RelativeLayout>(R.id.setting).setOnClickListener {
            startActivity(Intent(requireContext(), SettingActivity::class.java))
        }

        // 使用教程
        requireView().findViewById<RelativeLayout>(R.id.useTutorial).setOnClickListener {
            startActivity(Intent(requireContext(), UseTutorialsActivity::class.java))
        }

    }


}
