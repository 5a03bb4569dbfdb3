/*
 * A ViewPager that never intercepts touch events, so a child view handling a gesture keeps it
 * instead of the pager taking it over.
 */
package com.selvanor.location

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class MyViewPager : ViewPager {
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)
    constructor(context: Context) : this(context, null)

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return false
    }
}
