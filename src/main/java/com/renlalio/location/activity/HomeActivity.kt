/*
 * Hosts the main screen: a ViewPager of four fragments linked to a TabLayout whose tabs get custom
 * views with a title and two icons that swap on selection. Page changes update the status bar font
 * color. The location update service starts when coarse location is already granted, or when it is
 * granted after the permission request returns. A shared add-friend flag switches to the location
 * page and runs a fade animation, and the animation's listener then shows the pay tip dialog.
 */
package com.renlalio.location.activity

import android.Manifest
import android.animation.ObjectAnimator
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.gyf.immersionbar.ImmersionBar
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.requestPermission
import com.renlalio.location.R
import com.renlalio.location.dialog.PayTipDialog
import com.renlalio.location.openVip
import com.renlalio.location.fragment.HomeFragment
import com.renlalio.location.fragment.LocationFragment
import com.renlalio.location.fragment.MyFragment
import com.renlalio.location.fragment.UrgentFragment
import com.renlalio.location.service.LocationUpdateService
import kotlinx.android.synthetic.main.activity_home.*

/**
 * <p> 首页主界面
 */
class HomeActivity : AppCompatActivity(R.layout.activity_home) {

    // Index order is shared with tabIcon, tabIcon2 and tabTitle, so reordering one of these arrays
    // means reordering all four.
    private val fragments by lazy { arrayOf<Fragment>(HomeFragment(), LocationFragment(), UrgentFragment(), MyFragment()) }

    // Icon shown while a tab is not selected; tabIcon2 is shown while it is selected, as the tab
    // listener below toggles them.
    private val tabIcon by lazy { arrayOf(R.mipmap.ic_tab_home_n, R.mipmap.ic_tab_map_n, R.mipmap.ic_tab_urgent_n, R.mipmap.ic_tab_my_n) }
    private val tabIcon2 by lazy { arrayOf(R.mipmap.ic_tab_home_y, R.mipmap.ic_tab_map_y, R.mipmap.ic_tab_urgent_y, R.mipmap.ic_tab_my_y) }
    private val tabTitle by lazy { arrayOf("首页", "定位", "紧急", "我的") }

    // Internal so that ObjectAnimatorListener can show it after the animation ends; its next
    // button calls openVip.
    internal val payTipDialog by lazy { PayTipDialog(this, PayTipDialog.PayTipType.location).apply { nextBtnAction = { openVip() } } }
    // Fades findFriendView from opaque to transparent. The listener makes the view visible at
    // start and hides it at end or cancel, so each start replays from alpha 1.
    private val objectAnimator by lazy {
        ObjectAnimator.ofFloat(findFriendView, "alpha", 1f, 0f).apply {
            addListener(ObjectAnimatorListener(this@HomeActivity))
        }
    }

    companion object {
        private const val REQUEST_LOCATION_CODE = 921
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ImmersionBar.with(this).statusBarColor(android.R.color.transparent).statusBarDarkFont(false).init()

        // Starts the service only when the permission is already held; otherwise starting waits
        // for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) LocationUpdateService.startOneSelf(this)

        // With this behavior only the visible page's fragment is resumed, while an
        // offscreenPageLimit equal to the fragment count (4) keeps every page created.
        homeViewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount(): Int = fragments.size

            override fun getItem(position: Int): Fragment = fragments[position]
        }
        homeViewPager.offscreenPageLimit = fragments.size

        // Tabs are built from the adapter, so tabCount equals fragments.size (4) and index i lines
        // up with the title and icon arrays.
        homeTabLayout.setupWithViewPager(homeViewPager)

        for (i in 0 until homeTabLayout.tabCount) {
            val tab: TabLayout.Tab = homeTabLayout.getTabAt(i) ?: continue

            val tabView = LayoutInflater.from(this).inflate(R.layout.tab_home1, homeTabLayout, false)

            tabView.findViewById<TextView>(R.id.tabTitle).text = tabTitle[i]

            tabView.findViewById<ImageView>(R.id.tabIcon).setImageResource(tabIcon[i])
            tabView.findViewById<ImageView>(R.id.tabIcon2).setImageResource(tabIcon2[i])
            // Tab 0 starts selected, and the selection listener is added only after this loop, so
            // its selected icon has to be set here by hand.
            if (i == 0) {
                tabView.findViewById<View>(R.id.tabIcon)?.visibility = View.GONE
                tabView.findViewById<View>(R.id.tabIcon2)?.visibility = View.VISIBLE
            }

            tab.customView = tabView
        }

        homeTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.customView?.findViewById<View>(R.id.tabIcon)?.visibility = View.GONE
                tab?.customView?.findViewById<View>(R.id.tabIcon2)?.visibility = View.VISIBLE
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab?.customView?.findViewById<View>(R.id.tabIcon)?.visibility = View.VISIBLE
                tab?.customView?.findViewById<View>(R.id.tabIcon2)?.visibility = View.GONE
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

        homeViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // Position 0 (HomeFragment) gives isFocus false and keeps light status bar text;
            // positions 1 to 3 switch to dark text.
            override fun onPageSelected(position: Int) {
                // 页面切换之后重新调整状态栏
                val isFocus = fragments[position] !is HomeFragment && (fragments[position] is LocationFragment
                        || fragments[position] is UrgentFragment || fragments[position] is MyFragment)

                ImmersionBar.with(this@HomeActivity).statusBarColor(android.R.color.transparent).statusBarDarkFont(isFocus).init()
            }
        })

        // 初始化查找好友动画
        initFindFriendsAnimator()

        // 获取到用户信息后申请定位权限
        UserInfo2.observe(this, Observer {
            // A null user info means there is no user yet, so nothing is requested.
            if (it == null) return@Observer

            // 华为渠道不申请定位权限
            if (!BaseConstant.channel.equals("_huawei")) {
                requestPermission(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), "使用过程中为了让您能够查看历史轨迹信息需要获取定位权限，是否去申请？", REQUEST_LOCATION_CODE)
            }
        })
    }

    /*
     * 添加好友后切换到定位页面并播放查找好友动画，
     * 动画结束时如果当前Activity没有销毁，再显示引导用户购买的Dialog
     */

    private fun initFindFriendsAnimator() {
        AddFriendsActivity.showAddFriendDialog.observe(this, Observer {
            if (it == true) {
                // Looks up the LocationFragment position, which is 1 with the current array; a
                // result of -1 leaves the current page unchanged.
                val index = fragments.indexOfFirst { fragment -> fragment is LocationFragment }
                if (index != -1) homeViewPager.currentItem = index

                // Resetting the flag stops a later delivery of the same value from repeating the
                // page switch and the animation.
                AddFriendsActivity.showAddFriendDialog.value = false
                objectAnimator.start()
            }
        })
    }

    // Checks coarse location directly instead of reading grantResults, so the service starts
    // whenever that permission is held after the request.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            REQUEST_LOCATION_CODE -> {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) LocationUpdateService.startOneSelf(this)
            }
        }
    }
}
