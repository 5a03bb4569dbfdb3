/*
 * Binds a list of UserBean friends to home-screen rows and hands every user action back to the
 * owner through nullable lambda fields, so a click whose lambda is unset does nothing. The adapter
 * keeps its own copy of the list. setData replaces that copy as a whole, while notifyItemChanged
 * and removeItem find a bean with equals and update only its row. The row whose bean equals the
 * user's own bean shows a trial button instead of settings, and its clicks go to myselfAction
 * instead of itemAction.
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

class FriendAdapter(listData: List<UserBean>) : RecyclerView.Adapter<BaseViewHolder>() {

    companion object {
        private const val BOTTOM_ITEM_TYPE = -1
    }

    var addFriendAction: ((View) -> Unit)? = null
    var reRemarksAction: ((UserBean) -> Unit)? = null
    var tryUseAction: (() -> Unit)? = null
    var settingAction: ((UserBean) -> Unit)? = null
    var myselfAction: ((UserBean) -> Unit)? = null
    var itemAction: ((UserBean) -> Unit)? = null
    var seeAction: ((UserBean) -> Unit)? = null
    var notPermissionAction: ((ViewSwitcher, View) -> Unit)? = null

    /**
     * Copied, so later changes to the caller's list do not reach the adapter until setData is
     * called.
     */
    private val listData: ArrayList<UserBean> = ArrayList<UserBean>(listData)
    /**
     * Read from HomeViewModel on first access and then cached, so the equality checks in
     * onBindViewHolder keep comparing against that first bean.
     */
    private val myselfUserBean: UserBean by lazy { HomeViewModel.myselfUserBean }

    fun setData(list: List<UserBean>) {
        listData.clear()
        listData.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return listData.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {

        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_home_friend_new, parent, false)
        return BaseViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if (getItemViewType(position) == BOTTOM_ITEM_TYPE) {
            holder.getView<View>(R.id.addFriendView).setOnClickListener {
                addFriendAction?.invoke(it)
            }
            return
        }

        val item = listData[position]
        holder.setText(R.id.friendItemName, item.remark)
        holder.setText(R.id.friendItemDate, item.create_time)
        holder.setText(R.id.lastLocation, "最后位置:${item.address}")
        // Only the first row stays unmasked for non-VIP users; every row after position 0 gets
        // setMosaic(true) unless UserInfo2 reports VIP.
        holder.getView<MosaicTextView>(R.id.lastLocation).setMosaic(position != 0 && !UserInfo2.isVip())
        holder.getView<View>(R.id.friendItemName).setOnClickListener {
            reRemarksAction?.invoke(item)
        }
        holder.getView<TextView>(R.id.friendItemPermission).let { view ->
            if (item == myselfUserBean) {
                val userInfo = UserInfo2.userInfo
                // The trial label appears only when user info is loaded and the user is not VIP;
                // with null info the button is hidden, the same as for a VIP.
                if (userInfo != null && !userInfo.isVip()) {
                    view.visibility = View.VISIBLE
                    view.isSelected = true
                    view.text = "试用"
                    view.setOnClickListener {
                        tryUseAction?.invoke()
                    }
                } else {
                    view.visibility = View.GONE
                }
            } else {
                view.visibility = View.VISIBLE
                view.isSelected = false
                view.text = "设置"
                view.setOnClickListener {
                    settingAction?.invoke(item)
                }
            }
        }
        holder.itemView.setOnClickListener {
            if (item == myselfUserBean) {
                myselfAction?.invoke(item)
            } else {
                itemAction?.invoke(item)
            }
        }
        // This matches on user_id against the current HomeViewModel bean rather than the cached
        // one; the OR keeps the existing paint flags while adding the underline.
        if (HomeViewModel.myselfUserBean.user_id == item.user_id) {
            holder.getView<TextView>(R.id.notPermissionText).paint.apply { flags = flags or Paint.UNDERLINE_TEXT_FLAG }
            val viewSwitcher = holder.getView<ViewSwitcher>(R.id.notPermissionSwitcher)
            notPermissionAction?.invoke(viewSwitcher, holder.getView(R.id.notPermission))
        }
    }

    fun notifyItemChanged(userBean: UserBean) {
        // indexOf finds the first equal bean; a missing bean gives -1 and is ignored.
        val indexOf = listData.indexOf(userBean)
        if (indexOf != -1) {
            notifyItemChanged(indexOf)
        }
    }

    fun removeItem(userBean: UserBean) {
        val indexOf = listData.indexOf(userBean)
        if (indexOf != -1) {
            listData.removeAt(indexOf)
            // Unlike setData, notifyItemRemoved lets RecyclerView animate only the removed row.
            notifyItemRemoved(indexOf)
        }
    }
}
