/*
 * Shows a swipeable tutorial of four pages, each a full-width image, under a tab strip whose tabs
 * carry the matching titles. The adapter builds one page view per position from the content array,
 * sizes it to the image's aspect ratio and loads the image with Glide. The TabLayout is then bound
 * to the same ViewPager, and its tabs are given custom title views. titles and content are matched
 * by index, so both arrays must keep the same order.
 */
package com.renlalio.location.activity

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
import com.renlalio.location.R

class UseTutorialsActivity : AppCompatActivity(R.layout.activity_use_tutorials) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val titles = arrayOf("添加好友", "删除好友", "好友轨迹", "紧急警报")
        val content = arrayOf(
                R.mipmap.ic_use_add_friends,
                R.mipmap.ic_use_delete_friends,
                R.mipmap.ic_use_track_friends,
                R.mipmap.ic_use_urgent_friends
        )
        findViewById<ViewPager>(R.id.useViewPager).adapter = object : PagerAdapter() {
            override fun getCount(): Int {
                return content.size
            }

            override fun isViewFromObject(view: View, obj: Any): Boolean {
                // instantiateItem returns the page view itself as the key object, so comparing the
                // two is enough.
                return view == obj
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val decodeOptions = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                // Only reads the image bounds to scale the item height to the screen width
                BitmapFactory.decodeResource(resources, content[position], decodeOptions)
                // Scales the image height by the ratio of screen width to image width; for
                // example, a 1080-pixel-wide screen and a 540×1200 image give 1080 / 540 × 1200 =
                // 2400 pixels.
                val height = resources.displayMetrics.widthPixels.toFloat() / decodeOptions.outWidth * decodeOptions.outHeight

                val itemView = LayoutInflater.from(this@UseTutorialsActivity).inflate(R.layout.item_use_tab, container, false)
                container.addView(itemView)
                val imageView = itemView.findViewById<ImageView>(R.id.tabItemContent)
                // The explicit height gives the page its final size before Glide finishes the
                // asynchronous load.
                imageView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height.toInt())
                try {
                    val load = Glide.with(this@UseTutorialsActivity).load(content[position])
                    load.into(itemView.findViewById<ImageView>(R.id.tabItemContent))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return itemView
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                // instantiateItem only returns views, so the check just guards the cast before the
                // page is removed.
                if (obj is View) {
                    container.removeView(obj)
                }
            }
        }
        findViewById<TabLayout>(R.id.useTabLayout).setupWithViewPager(findViewById(R.id.useViewPager))

        // setupWithViewPager creates one tab per adapter page. That makes tabCount equal
        // content.size, and titles must be at least that long.
        for (i in 0 until findViewById<TabLayout>(R.id.useTabLayout).tabCount) {
            // Each tab gets a fresh title view, inflated with the TabLayout as parent for layout
            // params but not attached to it.
            val customView = LayoutInflater.from(this).inflate(R.layout.item_tab_use, findViewById(R.id.useTabLayout), false)
            val title = customView.findViewById<TextView>(R.id.useTabTitle)
            title.text = titles[i]
            val tabAt = findViewById<TabLayout>(R.id.useTabLayout).getTabAt(i)
            if (tabAt != null) {
                tabAt.customView = customView
            }
        }
    }

}
