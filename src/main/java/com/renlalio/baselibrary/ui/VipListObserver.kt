/*
 * Rebuilds the plan list each time the activity's VipList data changes, one row per plan with its
 * description, current price and struck-through original price. Row clicks go to
 * VipItemClickListener with the row's index. After a non-empty list, the activity's vipIndex is
 * set to 0.
 */
package com.renlalio.baselibrary.ui

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import com.renlalio.baselibrary.R

/**
 * Fills vipListView with one item_vip_list row a plan; the first row is the recommended one.
 * Each new list selects its first plan.
 */
class VipListObserver(val activity: OpenMemberActivity) : Observer<List<OpenMemberActivity.VipList>> {

    override fun onChanged(list: List<OpenMemberActivity.VipList>?) {
        val layout = activity.findViewById<LinearLayout>(R.id.vipListView)
        // Clearing first makes each new list replace the old rows instead of adding to them.
        layout.removeAllViews()
        list?.forEachIndexed { index, vip ->
            val view = LayoutInflater.from(activity).inflate(R.layout.item_vip_list, layout, false)
            view.findViewById<TextView>(R.id.des).text = vip.describe
            view.findViewById<TextView>(R.id.now).text = vip.now_price.toString()
            view.findViewById<TextView>(R.id.old).apply {
                // The flag is added to the paint's existing flags, so any flags already set are
                // kept.
                paint.flags = paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
                text = "原价￥${vip.original_price}"
            }
            // INVISIBLE rather than GONE, so every row keeps the same space for the badge.
            view.findViewById<View>(R.id.vipTuijian).visibility = if (index == 0) View.VISIBLE else View.INVISIBLE
            view.setOnClickListener(VipItemClickListener(index, this))
            layout.addView(view)
        }
        // An empty or null list leaves vipIndex as it was.
        if (!list.isNullOrEmpty()) activity.vipIndex.value = 0
    }
}
