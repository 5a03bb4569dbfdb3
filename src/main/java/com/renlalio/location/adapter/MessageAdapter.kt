/*
 * Shows a list of messages in a RecyclerView, picking one of four row layouts from each message's
 * type and status. getItemViewType turns a message into a negative view-type code,
 * onCreateViewHolder inflates the layout paired with that code, and onBindViewHolder fills the
 * row's text and buttons. Callers replace the whole list with setData or refresh one row with
 * itemChange, and supply rejectAction and agreeAction to handle button taps on pending friend
 * requests.
 */
package com.renlalio.location.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.location.R
import com.renlalio.location.bean.MessageBean

/**
 * The adapter keeps the list reference it is given; setData swaps it and redraws every row.
 */
class MessageAdapter(private var listData: List<MessageBean>) :
    RecyclerView.Adapter<BaseViewHolder>() {
    fun setData(data: List<MessageBean>) {
        listData = data
        notifyDataSetChanged()
    }

    fun itemChange(message: MessageBean) {
        // indexOf relies on MessageBean equality, and MessageBean does not override equals, so
        // only the same instance is found; a different object with equal fields gives -1 and no
        // row is refreshed.
        listData.indexOf(message).takeIf { it != -1 }?.apply {
            notifyItemChanged(this)
        }
    }

    /**
     * Each constant pairs a negative view-type code with its row layout; code 0 is left for
     * unknown rows and has no constant.
     */
    enum class LayoutType(val type: Int, val layout: Int) {
        sys(
            -1, R.layout.item_message_type1_new
        ),
        friendHandled(
            -2,
            R.layout.item_message_type2_new
        ),
        friendUnhandled(
            -3,
            R.layout.item_message_type3_new
        ),
        urgent(
            -4,
            R.layout.item_message_type4_new
        )
    }

    override fun getItemViewType(position: Int): Int {
        // Example: type 1 with status 1 gives -3 (friendUnhandled), type 1 with status 2 gives -2,
        // type 3 gives -1, type 2 gives -4, and an out-of-range position or any other type gives
        // 0.
        return if (listData.size <= position || position < 0) 0
        else when (listData[position].type) {
            3 -> LayoutType.sys.type
            2 -> LayoutType.urgent.type
            1 -> {
                if (listData[position].status == 1)
                    LayoutType.friendUnhandled.type
                else LayoutType.friendHandled.type
            }
            else -> 0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val layoutType = LayoutType.values().find { it.type == viewType }
        // For view type 0 no constant matches, so an empty View stands in; the Elvis makes layout
        // an Any, which the is-View check below sorts out.
        val layout = layoutType?.layout
            ?: View(parent.context)
        val view = if (layout is View) layout else {
            LayoutInflater.from(parent.context)
                .inflate(layout as Int, parent, false)
        }
        return BaseViewHolder(view)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // The layout type is worked out again from getItemViewType rather than taken from the
        // holder.
        val layoutType = LayoutType.values().find { it.type == getItemViewType(position) }
        // Unlike getItemViewType, this index is not range-checked.
        val data = listData[position]
        when (layoutType) {
            LayoutType.friendHandled -> {
                holder.setText(R.id.messageContent, data.getTextContent())
                holder.setText(R.id.messageDate, data.create_time)
                (holder.getView(R.id.friendMessageResult) as TextView).apply {
                    text = data.getStatusResult() ?: ""
                    // isSelected is true only for status 2, so the layout can style agreed results
                    // apart from others.
                    isSelected = data.isAgree()
                }

            }

            LayoutType.friendUnhandled -> {
                holder.setText(R.id.messageContent, data.getTextContent())
                holder.setText(R.id.messageDate, data.create_time)
                // Holders are recycled, so both branches must set visibility; skipping the VISIBLE
                // reset would leave buttons hidden on rows reused from the user's own requests.
                if (data.isMySelfSend()) {
                    holder.getView(R.id.rejectBtn).visibility = View.GONE
                    holder.getView(R.id.agreeBtn).visibility = View.GONE
                } else {
                    holder.getView(R.id.rejectBtn).visibility = View.VISIBLE
                    holder.getView(R.id.agreeBtn).visibility = View.VISIBLE
                    // Each listener captures the message bound here, and a null callback makes the
                    // tap do nothing.
                    holder.getView(R.id.rejectBtn).setOnClickListener { rejectAction?.invoke(data) }
                    holder.getView(R.id.agreeBtn).setOnClickListener { agreeAction?.invoke(data) }
                }
            }

            LayoutType.sys -> {
                holder.setText(R.id.sysMsgContent, data.getTextContent())
            }

            LayoutType.urgent -> {
                holder.setText(R.id.urgentContent, data.getTextContent())
            }
            null -> {}
            }

    }

    /**
     * Read when a button is tapped, so these can be set after rows are bound.
     */
    var rejectAction: ((MessageBean) -> Unit)? = null
    var agreeAction: ((MessageBean) -> Unit)? = null
    override fun getItemCount() = listData.size
}
