/*
 * Binds a list of friends to RecyclerView rows showing remark, creation time and last address, and
 * routes taps to caller-supplied callbacks. The current user's row is recognised by equality with
 * a lazily built UserBean. That row gets a trial button and the myselfAction tap instead of the
 * settings button and itemAction. The adapter keeps its own copy of the list: setData replaces it
 * wholesale, while notifyItemChanged and removeItem locate a single friend by equality.
 */
package com.renlalio.location.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.location.R
import com.selvanor.location.bean.UserBean
import com.selvanor.location.view.MosaicTextView

class FriendAdapter(listData: List<UserBean>) : RecyclerView.Adapter<BaseViewHolder>() {
    /**
     * Copying into an ArrayList lets removeItem change the list without touching the caller's
     * list.
     */
    private val listData = ArrayList(listData)
    private val myselfUserBean by lazy {
        UserBean.create2("我")
    }

    /**
     * Each callback property is read when a click happens, not when the row is bound, so callbacks
     * may be assigned or replaced after the list is shown; a null callback makes the tap do
     * nothing.
     */
    var reRemarksAction : ((UserBean) -> Unit)? = null
    var seeAction : ((UserBean) -> Unit)? = null
    var tryUseAction : (() -> Unit)? = null
    var itemAction : ((UserBean) -> Unit)? = null
    var myselfAction : ((UserBean) -> Unit)? = null
    var settingAction : ((UserBean) -> Unit)? = null
    var addFriendAction : ((View) -> Unit)? = null

        fun setData(list: List<UserBean>) {
        this.listData.clear()
        this.listData.addAll(list)
        notifyDataSetChanged()
    }

        override fun getItemCount(): Int {
        return this.listData.size
    }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return BaseViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_home_friend_new, parent, false))
    }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if (getItemViewType(position) == BOTTOM_ITEM_TYPE) {
            holder.getView(R.id.addFriendView).setOnClickListener {addFriendAction?.invoke(it) }
            return
        }
        val data = this.listData[position]
        holder.setText(R.id.friendItemName, data.remark)
        holder.setText(R.id.friendItemDate, data.create_time)
        holder.setText(R.id.lastAddress, data.address)
        val addressView = holder.getView(R.id.lastAddress) as MosaicTextView
        // The first row and all rows for VIP users pass false; for a non-VIP user every other row
        // passes true.
        addressView.setMosaic(!(position == 0 || UserInfo2.isVip))
        holder.getView(R.id.friendItemName).setOnClickListener{ reRemarksAction?.invoke(data)}
        val action = holder.getView(R.id.friendItemPermission) as TextView
        // Relies on UserBean equality to pick out the current user's entry among the friends.
        if (data == this.myselfUserBean) {
            val userInfo = UserInfo2.getUserInfo()
            // Missing user info hides the button just as VIP status does, so the trial offer
            // appears only for a known non-VIP user.
            if (userInfo == null || userInfo.isVip()) {
                action.visibility = View.GONE
            } else {
                action.visibility = View.VISIBLE
                // isSelected sets the trial style apart from the settings style, which resets it
                // to false; both branches set every property because recycled holders keep the
                // previous row's state.
                action.isSelected = true
                action.text = "试用"
                action.setOnClickListener{  tryUseAction?.invoke() }
            }
        } else {
            action.visibility = View.VISIBLE
            action.isSelected = false
            action.text = "设置"
            action.setOnClickListener{  settingAction?.invoke(data) }
        }
        holder.itemView.setOnClickListener{
            if (data == this.myselfUserBean) {
               myselfAction?.invoke(data)
            } else {
                itemAction?.invoke(data)
            }
        }
    }

    fun notifyItemChanged(userBean: UserBean) {
        val indexOf = this.listData.indexOf(userBean)
        // Only the first equal entry is refreshed; a bean not in the list is ignored.
        if (indexOf != -1) {
            notifyItemChanged(indexOf)
        }
    }

    fun removeItem(userBean: UserBean) {
        val indexOf = this.listData.indexOf(userBean)
        if (indexOf != -1) {
            // The entry is removed from the list before notifyItemRemoved, so the count
            // RecyclerView reads afterwards already excludes it.
            this.listData.removeAt(indexOf)
            notifyItemRemoved(indexOf)
        }
    }

    companion object {
        private const val BOTTOM_ITEM_TYPE = -1
    }
}
