/*
 * Shows a swipeable tutorial with one page per image. onCreate builds a ViewPager adapter that
 * inflates each image page and sizes it to the screen width while keeping the image's aspect
 * ratio. A TabLayout tied to the pager then gets one custom title view per page. The titles and
 * images arrays are matched by index, so titles must have at least as many entries as images.
 */
package com.selvanor.location.activity

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.selvanor.location.R

/**
 * 使用教程
 */
class UseTutorialsActivity : AppCompatActivity(R.layout.activity_use_tutorials) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val titles = arrayOf("添加好友", "删除好友", "好友轨迹", "紧急警报")
        val images = arrayOf(
            R.mipmap.ic_use_add_friends,
            R.mipmap.ic_use_delete_friends,
            R.mipmap.ic_use_track_friends,
            R.mipmap.ic_use_urgent_friends
        )

        findViewById<ViewPager>(R.id.useViewPager).adapter = object : PagerAdapter() {

            override fun getCount(): Int {
                return images.size
            }

            override fun isViewFromObject(view: View, obj: Any): Boolean {
                return view == obj
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                // Decoding with inJustDecodeBounds fills only outWidth and outHeight and allocates
                // no bitmap, so the page height can be worked out cheaply before Glide loads the
                // real image.
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true //限定加载尺寸
                BitmapFactory.decodeResource(resources, images[position], options)
                val screenWidth = resources.displayMetrics.widthPixels
                // The height scales by the same ratio as the width: for a 1080 px wide screen and
                // a 540×1200 image, 1080 / 540 × 1200 gives 2400 px.
                val scalingHeight = screenWidth.toFloat() / options.outWidth * options.outHeight

                val view = LayoutInflater.from(this@UseTutorialsActivity)
                    .inflate(R.layout.item_use_tab, container, false)
                container.addView(view)

                view.findViewById<ImageView>(R.id.tabItemContent).layoutParams =
                    FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, scalingHeight.toInt())
                try {
                    Glide.with(this@UseTutorialsActivity).load(images[position])
                        .into(view.findViewById(R.id.tabItemContent))
                } catch (e: Exception) {
                    // If the load throws, the error is only printed and the page keeps an empty
                    // ImageView at the computed size.
                    e.printStackTrace()
                }
                // The page view itself is the key handed back to the pager, which is why
                // isViewFromObject compares the view with it directly and destroyItem removes that
                // same view.
                return view
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                if (obj is View) {
                    container.removeView(obj)
                }
            }
        }

        // setupWithViewPager creates one tab per adapter page, so the loop below runs getCount()
        // times and replaces each default tab with a custom view showing titles[i].
        findViewById<TabLayout>(R.id.useTabLayout).setupWithViewPager(findViewById(R.id.useViewPager))
        for (i in 0 until findViewById<TabLayout>(R.id.useTabLayout).tabCount) {
            val itemView = LayoutInflater.from(this).inflate(
                R.layout.item_tab_use, findViewById(R.id.useTabLayout), false
            )
            itemView.findViewById<TextView>(R.id.useTabTitle).text = titles[i]
            findViewById<TabLayout>(R.id.useTabLayout).getTabAt(i)?.customView = itemView
        }
    }
}
