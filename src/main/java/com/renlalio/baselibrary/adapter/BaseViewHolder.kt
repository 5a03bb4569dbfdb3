/*
 * RecyclerView holder that finds each item view by id once and then serves it from a SparseArray
 * cache.
 */
package com.renlalio.baselibrary.adapter

import android.util.SparseArray
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * 通用ViewHolder，缓存查找过的view
 */
class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val views = SparseArray<View>()

    /**
     * The first call for an id searches itemView and caches the result, so later calls skip
     * findViewById.
     */
    fun getView(id: Int): View = views[id] ?: itemView.findViewById<View>(id).also { views.put(id, it) }

    /**
     * Renamed for the JVM because both getView methods would otherwise share one signature. The
     * cast is unchecked, so asking for the wrong type fails where the caller uses the result.
     */
    @JvmName("getTypedView")
    @Suppress("UNCHECKED_CAST")
    fun <T : View> getView(id: Int): T = getView(id) as T

    fun setText(id: Int, text: String) {
        getView<TextView>(id).text = text
    }
}
