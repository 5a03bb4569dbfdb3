/*
 * Feeds a pager-style RecyclerView with one card per UserBean, showing date, remark, address and
 * an "n/total" counter. Track, previous and next clicks go to nullable lambdas. Previous and next
 * receive the bound item rather than a position, so the owner has to work out the neighbouring
 * page itself. The card for the current user's own bean also underlines a label and passes its
 * switcher views to notPermissionAction.
 */
package com.selvanor.location.adapter

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.recyclerview.widget.RecyclerView
import com.selvanor.location.R
import com.selvanor.location.bean.UserBean
import com.selvanor.location.model.HomeViewModel
import com.selvanor.location.view.MosaicTextView
import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.clickStatistics

class LocationPagerAdapter2(listData: List<UserBean>) : RecyclerView.Adapter<BaseViewHolder>() {

    var addFriendsAction: ((UserBean) -> Unit)? = null
    var toSeeAction: ((UserBean) -> Unit)? = null
    var preAction: ((UserBean) -> Unit)? = null
    var nextAction: ((UserBean) -> Unit)? = null
    var notPermissionAction: ((ViewSwitcher, View) -> Unit)? = null

    private val listData = ArrayList<UserBean>(listData)

    /**
     * Throws IndexOutOfBoundsException for a position outside the current list.
     */
    fun getCurrentItem(position: Int): UserBean {
        return listData[position]
    }

    fun setData(list: List<UserBean>) {
        listData.clear()
        listData.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_location_friend_item_new, parent, false)
        return BaseViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // With a single page, scale is reset to 1 so the lone card is drawn at full size.
        if (itemCount == 1) {
            holder.itemView.scaleY = 1f
            holder.itemView.scaleX = 1f
        }

        val item = listData[position]
        // Keeps at most the first 10 characters of create_time; shorter strings pass through
        // unchanged.
        holder.setText(R.id.lastDate, item.create_time.take(10))
        holder.setText(R.id.myselfLabel, item.remark)
        holder.getView<TextView>(R.id.currentLocation).text = item.address
        holder.getView<MosaicTextView>(R.id.currentLocation).setMosaic(position != 0 && !UserInfo2.isVip())

        // The counter is one-based: position 2 in a list of 5 shows "3" and "/5".
        holder.setText(R.id.currentPosition, (position + 1).toString())
        holder.setText(R.id.countPosition, "/${itemCount}")
        holder.getView<View>(R.id.myTrack).setOnClickListener {
            clickStatistics("40001_map_track")
            toSeeAction?.invoke(item)
        }
        holder.getView<View>(R.id.startBtn).let { view ->
            if (itemCount <= 1) {
                view.visibility = View.GONE
            } else {
                view.visibility = View.VISIBLE
            }
            // The selected state shows whether a previous page exists and is false only on the
            // first card; endBtn mirrors this for the last card.
            view.isSelected = position != 0
            view.setOnClickListener {
                preAction?.invoke(item)
            }
        }
        holder.getView<View>(R.id.endBtn).let { view ->
            if (itemCount <= 1) {
                view.visibility = View.GONE
            } else {
                view.visibility = View.VISIBLE
            }
            view.isSelected = position != listData.size - 1
            view.setOnClickListener {
                nextAction?.invoke(item)
            }
        }
        if (HomeViewModel.myselfUserBean.user_id == item.user_id) {
            // The assignment replaces all paint flags with the underline flag alone, unlike the OR
            // used in FriendAdapter.
            holder.getView<TextView>(R.id.notPermissionText).paint.flags = Paint.UNDERLINE_TEXT_FLAG
            val viewSwitcher = holder.getView<ViewSwitcher>(R.id.notPermissionSwitcher)
            notPermissionAction?.invoke(viewSwitcher, holder.getView(R.id.notPermission))
        }
    }

    override fun getItemCount(): Int {
        return listData.size
    }
}
