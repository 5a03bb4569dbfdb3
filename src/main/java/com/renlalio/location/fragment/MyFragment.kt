/*
 * Drives the account screen: it mirrors the current UserInfo2 into the name, login-state and
 * membership labels, and wires each menu row to an action or another screen. Labels are written
 * from two places: the UserInfo2 observer set up in onViewCreated, and onResume, which for non-VIP
 * users replaces the membership labels with a trial expiry or the default pitch. The observed user
 * is cached in userInfo so the header click can choose between starting one-click login and
 * confirming logout. Sharing goes through the activity-scoped MyViewModel, with a non-cancelable
 * loading dialog shown until its success or failure callback runs.
 */
package com.renlalio.location.fragment

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.OneClickLogin
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.activity.AppInfoActivity
import com.renlalio.location.activity.FeedbackActivity
import com.selvanor.location.activity.QuestionActivity
import com.renlalio.location.activity.SetPermissionActivity as SettingActivity
import com.renlalio.location.activity.UseTutorialsActivity
import com.selvanor.location.model.MyViewModel
import com.renlalio.location.openVip
import java.text.SimpleDateFormat
import java.util.Locale

class MyFragment : Fragment(R.layout.fragment_my_new) {

    /**
     * Last value delivered by the UserInfo2 observer; null until the observer first runs or
     * whenever it delivers null. Only the header click handler reads it.
     */
    private var userInfo: UserInfo2? = null

    /**
     * Scoped to the host activity rather than this fragment, so the instance is shared with
     * anything else in that activity asking for MyViewModel; lazy so requireActivity is only
     * called on first use.
     */
    private val myViewModel: MyViewModel by lazy {
        ViewModelProvider(requireActivity())[MyViewModel::class.java]
    }

    private val loadingDialog: LoadingDialog by lazy {
        // Not cancelable, so the user cannot back out while a share link is pending; both
        // callbacks of requestShareLink dismiss it.
        LoadingDialog(requireContext()).setTitleText("请稍后...").setCancelable(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initListener()

        // Tied to viewLifecycleOwner, so the callback only runs while the view exists and
        // requireView inside it has a view to return.
        UserInfo2.observe(viewLifecycleOwner, Observer {
            userInfo = it
            // A null user or a null mobile number both fall back to the tap-to-log-in prompt.
            requireView().findViewById<TextView>(R.id.userName).text = it?.user_mobile ?: "点击登录"

            // Login state is keyed on user_id, while the header click below is keyed on
            // user_mobile.
            if (it?.user_id != null) {
                requireView().findViewById<TextView>(R.id.userState).text = "已登录"
            } else {
                requireView().findViewById<TextView>(R.id.userState).text = "未登录"
            }

            if (it?.isVip == true) {
                // vip
                if (it.isPermanentVip) {
                    requireView().findViewById<TextView>(R.id.vipGrade).text = "永久VIP"
                    requireView().findViewById<TextView>(R.id.vipValidity).text = "永久会员"
                } else {
                    requireView().findViewById<TextView>(R.id.vipGrade).text = "会员用户"
                    // Expiry is shown as year-month-day only; SimpleDateFormat.format accepts
                    // either a Date or a millisecond Number here.
                    requireView().findViewById<TextView>(R.id.vipValidity).text =
                        SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(it.vipExpire)
                }
            } else {
                requireView().findViewById<TextView>(R.id.vipGrade).text = "会员中心"
                requireView().findViewById<TextView>(R.id.vipValidity).text = "解锁使用更多黑科技功能"
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Read from UserInfo2 on every resume, not from the cached field, so the trial check is
        // made against the current time each time the screen returns; VIP users keep the
        // observer's labels.
        val userInfo = UserInfo2.userInfo
        if (userInfo?.isVip != true) {
            if (PagerEnum.trialExpireTime() > System.currentTimeMillis()) {
                // 试用有效期
                requireView().findViewById<TextView>(R.id.vipGrade).text = "试用会员"
                // Trial expiry is shown as month-day plus hour:minute:second, with no year.
                requireView().findViewById<TextView>(R.id.vipValidity).text =
                    SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(
                        PagerEnum.trialExpireTime()
                    )
            } else {
                requireView().findViewById<TextView>(R.id.vipGrade).text = "会员中心"
                requireView().findViewById<TextView>(R.id.vipValidity).text = "解锁全部功能，享受"
            }
        }
    }


    private fun initListener() {
        // The trial row is hidden here, so its click handler only fires if something later makes
        // the row visible.
        requireView().findViewById<RelativeLayout>(R.id.tryUse).isVisible = false
        requireView().findViewById<RelativeLayout>(R.id.tryUse).setOnClickListener {
            // The first callback argument is ignored; the message is toasted whatever the outcome.
            PagerEnum.tryTrial { _, msg ->
                toast(msg)
            }
        }

        // 头像显示 user_id
        requireView().findViewById<ImageView>(R.id.userIcon).setOnLongClickListener {
            toast(UserInfo2.userInfo?.user_id?.toString() ?: "未登录")
            // Returning true consumes the long press, so no ordinary click is delivered for the
            // same gesture.
            true
        }

        //开通会员
        requireView().findViewById<RelativeLayout>(R.id.openHuiy).setOnClickListener {
            clickStatistics("60002_my_open_vip")
            activity?.openVip()
        }

        //转发
        requireView().findViewById<RelativeLayout>(R.id.shareFriend).setOnClickListener {
            clickStatistics("60004_my_share")
            // The dialog is shown before the request so it covers the whole wait.
            loadingDialog.show()
            myViewModel.requestShareLink(
                succeed = { link ->
                    loadingDialog.dismiss()
                    Intent(Intent.ACTION_SEND).apply {
                        // ACTION_SEND with type text/plain lets any app that accepts shared text
                        // receive the link, which is the only extra.
                        putExtra(Intent.EXTRA_TEXT, link)
                        type = "text/plain"
                        startActivity(this)
                    }
                },
                failed = { errorMsg ->
                    loadingDialog.dismiss()
                    toast(errorMsg)
                }
            )
        }
        //常见问题
        requireView().findViewById<RelativeLayout>(R.id.question).setOnClickListener {
            clickStatistics("60005_my_qa")
            startActivity(Intent(requireContext(), QuestionActivity::class.java))
        }
        //意见反馈
        requireView().findViewById<RelativeLayout>(R.id.feedback).setOnClickListener {
            clickStatistics("60006_my_customer_service")
            val intent = Intent(requireContext(), FeedbackActivity::class.java)
            startActivity(intent)
        }
        //点击头像登录
        requireView().findViewById<ConstraintLayout>(R.id.loginInfo).setOnClickListener {
            // Chooses the branch on the cached mobile being null or empty, so a user with a
            // user_id but an empty mobile takes the login branch.
            if (
                userInfo?.user_mobile.isNullOrEmpty() ||
                userInfo?.user_mobile.isNullOrEmpty()
            ) {
                clickStatistics("60001_my_head_login")
                OneClickLogin(requireActivity()).getLoginToken()
            } else {
                clickStatistics("60003_my_exit")

                // Only the positive button logs out; the negative button's handler is empty, so it
                // just closes the dialog.
                AlertDialog.Builder(requireContext())
                    .setTitle("退出登录")
                    .setMessage("确定要退出登录吗？")
                    .setPositiveButton("确定") { _, _ ->
                        //清空
                        UserInfo2.logOut()
                    }
                    .setNegativeButton("取消") { dialogInterface: DialogInterface, i: Int -> }
                    .show()
            }
        }

        // Unlike the rows above, this row and the two after it send no click statistics.
        requireView().findViewById<RelativeLayout>(R.id.aboutUs).setOnClickListener {
            startActivity(Intent(requireContext(), AppInfoActivity::class.java))
        }

        //设置
        requireView().findViewById<RelativeLayout>(R.id.setting).setOnClickListener {
            startActivity(Intent(requireContext(), SettingActivity::class.java))
        }

        //使用教程
        requireView().findViewById<RelativeLayout>(R.id.useTutorial).setOnClickListener {
            startActivity(Intent(requireContext(), UseTutorialsActivity::class.java))
        }

    }
}
