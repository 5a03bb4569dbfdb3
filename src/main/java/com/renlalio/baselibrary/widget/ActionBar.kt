/*
 * Inflates view_action_bar into the bar itself, so the layout's views become the bar's children.
 * The back view finishes the hosting Activity, and setTitle writes the title view.
 */
package com.renlalio.baselibrary.widget

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.renlalio.baselibrary.R

/**
 * 标题栏：返回键关闭所在的Activity
 */
class ActionBar(context: Context, attributeSet: AttributeSet? = null) : LinearLayout(context, attributeSet) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_action_bar, this, true)
        // Because of the as? cast, a context that is not an Activity makes the tap do nothing.
        findViewById<View>(R.id.actionBarBack).setOnClickListener { (context as? Activity)?.finish() }
    }

    fun setTitle(title: String) {
        findViewById<TextView>(R.id.actionBarTitle).text = title
    }
}
