/*
 * Binds friends' locations to pages that show date, remark, address, a position/count counter and
 * previous/next buttons, whose clicks are passed to callbacks. getCurrentItem maps a page position
 * back to its UserBean, and setData replaces the whole list. The signed-in user's page also
 * exposes its address view through myLocationView.
 */
package com.renlalio.location.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.location.R
import com.selvanor.location.bean.UserBean
import com.selvanor.location.view.MosaicTextView

class LocationPagerAdapter2(listData: List<UserBean>) : RecyclerView.Adapter<BaseViewHolder>() {
    var myLocationView : ((TextView) -> Unit)? = null
    var nextAction: ((UserBean) -> Unit)? = null
    var preAction: ((UserBean) -> Unit)? = null
    var toSeeAction : ((UserBean) -> Unit)? = null
    private val listData = ArrayList(listData)
    var addFriendsAction: ((UserBean) -> Unit)? = null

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
        return BaseViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_location_friend_item_new, parent, false))
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val itemCount = itemCount
        if (itemCount == 1) {
            val itemView = holder.itemView
            // With a single item the view's scale is forced back to 1, so a lone page is shown at
            // full size whatever scale the recycled view carried.
            itemView.scaleX = 1.0f
            itemView.scaleY = 1.0f
        }
        val data = listData[position]
        // Keeps only the first ten characters of create_time, or all of it if shorter.
        holder.setText(R.id.lastDate, data.create_time.take(10))
        holder.setText(R.id.myselfLabel, data.remark)
        val addressView = holder.getView(R.id.currentLocation) as TextView
        UserInfo2.getUserInfo()?.let {
            if (data.user_id == it.user_id) {
                // Called only when the page's user_id matches the signed-in user's; when no user
                // info is stored, nothing is passed on.
                myLocationView?.invoke(addressView)
            }
        }
        addressView.text = data.address
        (holder.getView(R.id.currentLocation) as MosaicTextView).setMosaic((position != 0) && !(UserInfo2.isVip))
        // The counter is 1-based: position 2 in a list of 5 reads "3" and "/5".
        holder.setText(R.id.currentPosition, (position + 1).toString())
        holder.setText(R.id.countPosition, "/$itemCount")
        holder.getView(R.id.myTrack).setOnClickListener{
            clickStatistics("40001_map_track")
            toSeeAction?.invoke(data)
        }
        val preView = holder.getView(R.id.startBtn)
        if (itemCount <= 1) {
            preView.visibility = View.GONE
        } else {
            preView.visibility = View.VISIBLE
        }
        // The previous button is selected on every page but the first, and the next button on
        // every page but the last; both click callbacks fire either way.
        preView.isSelected = position != 0
        preView.setOnClickListener{ preAction?.invoke(data) }

        val nextView = holder.getView(R.id.endBtn)
        if (itemCount <= 1) {
            nextView.visibility = View.GONE
        } else {
            nextView.visibility = View.VISIBLE
        }
        nextView.isSelected = position != itemCount - 1
        nextView.setOnClickListener{ nextAction?.invoke(data) }
    }

    override fun getItemCount(): Int {
        return listData.size
    }

}
