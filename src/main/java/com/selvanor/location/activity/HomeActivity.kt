/*
 * Hosts the app's four main pages in a swipeable pager with a custom tab bar. It starts the
 * location update service once coarse location permission is held, or after a permission or
 * settings round trip once the GPS provider is on. onCreate sets up the pager and each tab's view,
 * and keeps the tab icons and status-bar font colour in step with the current page. A shared flag
 * from AddFriendsActivity drives the find-friends flow: it jumps to the location page, plays a
 * sliding animation, and then opens the payment tip dialog.
 */
package com.selvanor.location.activity

import android.Manifest
import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout.OnTabSelectedListener
import com.google.android.material.tabs.TabLayout.Tab
import com.gyf.immersionbar.ImmersionBar
import com.renlalio.location.activity.AddFriendsActivity
import com.selvanor.location.R
import com.selvanor.location.dialog.PayTipDialog
import com.selvanor.location.fragment.HomeFragment
import com.selvanor.location.fragment.LocationFragment
import com.selvanor.location.fragment.MyFragment
import com.selvanor.location.fragment.UrgentFragment
import com.selvanor.location.openVip
import com.selvanor.location.service.LocationUpdateService
import com.renlalio.baselibrary.utils.iLog
import kotlinx.android.synthetic.main.activity_home.*

class HomeActivity : AppCompatActivity(R.layout.activity_home) {
    companion object {
        /**
         * Request code shared by the permission callback and by the location settings screen
         * launched from it, so onRequestPermissionsResult and onActivityResult both recognise the
         * same flow.
         */
        const val REQUEST_LOCATION_CODE: Int = 0x399
    }

    // Page order here fixes tab order; tabIcon, tabIcon2 and tabTitle are read by the same
    // position, so all four arrays must keep the same length and order.
    private val fragments by lazy {
        arrayOf(HomeFragment(), LocationFragment(), UrgentFragment(), MyFragment())
    }

    // Icons for the tabIcon view, shown while a tab is not selected.
    private val tabIcon by lazy {
        arrayOf(
            R.mipmap.ic_tab_home_n,
            R.mipmap.ic_tab_map_n,
            R.mipmap.ic_tab_urgent_n,
            R.mipmap.ic_tab_my_n
        )
    }

    // Icons for the tabIcon2 view, shown while a tab is selected; the code keeps only one of the
    // two image views visible per tab.
    private val tabIcon2 by lazy {
        arrayOf(
            R.mipmap.ic_tab_home_y,
            R.mipmap.ic_tab_map_y,
            R.mipmap.ic_tab_urgent_y,
            R.mipmap.ic_tab_my_y
        )
    }

    private val tabTitle by lazy {
        arrayOf("首页", "定位", "紧急", "我的")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
            .statusBarColor(android.R.color.transparent)
            .statusBarDarkFont(false)
            .init()

        // The service is started here only if permission is already held; this method makes no
        // permission request.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            //开启定位服务
            LocationUpdateService.startOneSelf(this)
        }

        // getItem returns the instances from the lazy array, so the adapter reuses the same four
        // fragments instead of creating new ones per call.
        homeViewPager.adapter = object : FragmentPagerAdapter(
            supportFragmentManager,
            FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
        ) {
            override fun getCount(): Int {
                return fragments.size
            }

            override fun getItem(position: Int): Fragment {
                return fragments[position]
            }
        }
        // With the limit equal to the page count, 4, every page stays alive once created, so
        // switching tabs does not destroy fragment views.
        homeViewPager.offscreenPageLimit = fragments.size
        // setupWithViewPager creates one tab per adapter page; the loop below then replaces each
        // tab's view with the custom layout.
        homeTabLayout.setupWithViewPager(homeViewPager)
        for (i in 0 until homeTabLayout.tabCount) {
            homeTabLayout.getTabAt(i)?.let { tab ->
                val customView =
                    LayoutInflater.from(this).inflate(R.layout.tab_home1, homeTabLayout, false)
                customView.findViewById<TextView>(R.id.tabTitle).text = tabTitle[i]
                customView.findViewById<ImageView>(R.id.tabIcon).setImageResource(tabIcon[i])
                customView.findViewById<ImageView>(R.id.tabIcon2).setImageResource(tabIcon2[i])
                // Tab 0 starts selected, and the selection listener is added only after this loop,
                // so the first tab's selected icon is set by hand here.
                if (i == 0) {
                    customView.findViewById<View>(R.id.tabIcon).visibility = View.GONE
                    customView.findViewById<View>(R.id.tabIcon2).visibility = View.VISIBLE
                }
                tab.customView = customView
            }
        }
        // Swaps which of the two icon views is visible as selection moves; reselecting a tab
        // changes nothing.
        homeTabLayout.addOnTabSelectedListener(object : OnTabSelectedListener {
            override fun onTabSelected(tab: Tab?) {
                tab?.customView?.findViewById<View>(R.id.tabIcon)?.visibility = View.GONE
                tab?.customView?.findViewById<View>(R.id.tabIcon2)?.visibility = View.VISIBLE
            }

            override fun onTabUnselected(tab: Tab?) {
                tab?.customView?.findViewById<View>(R.id.tabIcon)?.visibility = View.VISIBLE
                tab?.customView?.findViewById<View>(R.id.tabIcon2)?.visibility = View.GONE
            }

            override fun onTabReselected(tab: Tab?) {

            }

        })

        homeViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            // The status-bar font follows the page: light on the home page, dark on the other
            // three. For example, selecting position 2, UrgentFragment, gives isDarkFont true.
            override fun onPageSelected(position: Int) {
                val f = fragments[position]
                val isDarkFont = (f !is HomeFragment) && ((f is LocationFragment)
                        || (f is UrgentFragment) || (f is MyFragment))
                ImmersionBar.with(this@HomeActivity)
                    .statusBarColor(android.R.color.transparent)
                    .statusBarDarkFont(isDarkFont)
                    .init()
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        initFindFriendsAnimator()
    }

    /**
     * 找好友动画结束后弹出的支付引导弹窗
     */
    val payTipDialog: PayTipDialog by lazy {
        // Lazy, so the dialog is built only when first shown; its next button calls openVip.
        PayTipDialog(this, PayTipDialog.PayTipType.location).apply {
            nextBtnAction = {
                openVip()
            }
        }
    }
    private fun initFindFriendsAnimator() {
        // The observer is bound to this activity's lifecycle. A true value starts the flow, and
        // the flag is set back to false so later observations do not see true again and restart
        // it.
        AddFriendsActivity.showAddFriendDialog.observe(this, Observer {
            if (it == true) {
                //跳转到定位页面
                var index = -1
                // Searches by type instead of a fixed index, so the jump still finds the location
                // page if the array order changes; index stays -1 and the jump is skipped if it is
                // absent.
                for ((i, f) in fragments.withIndex()) {
                    if (f is LocationFragment) {
                        index = i
                        break
                    }
                }
                if (index != -1) homeViewPager.currentItem = index
                AddFriendsActivity.showAddFriendDialog.value = false
                objectAnimator.start()
            }
        })
    }

    // Built on first use and then cached, so the screen height and findFriendAnimator.height are
    // read only once, and later size changes are not picked up.
    private val objectAnimator by lazy {
        val height = resources.displayMetrics.heightPixels
        // Moves the view down to the bottom of the screen and back. On a 2000-pixel-high screen
        // with a 200-pixel view, translationY goes 0, then 1800, then 0 over 2 seconds.
        ObjectAnimator.ofFloat(
            findFriendAnimator,
            "translationY",
            0f,
            height.toFloat() - findFriendAnimator.height,
            0f
        ).apply {
            duration = 2000
            interpolator = AccelerateDecelerateInterpolator()

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {

                }

                // The dialog is skipped if the activity was destroyed while the animation ran,
                // since a dialog cannot be shown on a destroyed activity. Cancel hides the view
                // the same way but shows no dialog.
                override fun onAnimationEnd(animation: Animator?) {
                    findFriendView.isGone = true
                    if (!isDestroyed)
                        payTipDialog.show()
                }

                override fun onAnimationCancel(animation: Animator?) {
                    findFriendView.isGone = true
                }

                override fun onAnimationStart(animation: Animator?) {
                    findFriendView.isGone = false
                }
            })
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The permission is checked again directly rather than read from grantResults.
        if (requestCode == REQUEST_LOCATION_CODE) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                iLog("定位权限被开启")
                // Permission alone is not enough. If the GPS provider is off, the user is offered
                // the system location settings, opened with REQUEST_LOCATION_CODE so the return
                // lands in onActivityResult.
                val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // 判断GPS是否正常启动
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    //开启定位
                    LocationUpdateService.startOneSelf(this)
                } else {
                    AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("定位服务未开启，无法定位，是否允许应用前往设置页面开启定位服务?")
                        .setPositiveButton("允许") { dialog, _ ->
                            startActivityForResult(
                                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                REQUEST_LOCATION_CODE
                            )
                        }
                        .setNegativeButton("不允许") { dialog, _ ->

                        }
                        .show()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs on return from the location settings screen. The result code is ignored; permission
        // and the GPS provider are checked again, and the service starts only if both pass, with
        // nothing further asked otherwise.
        if (requestCode == REQUEST_LOCATION_CODE) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // 判断GPS是否正常启动
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    //开启定位
                    LocationUpdateService.startOneSelf(this)
                }
            }
        }
    }

}
