/*
 * Sets the activity's selected plan index to its fixed index on each click.
 */
package com.renlalio.baselibrary.ui

import android.view.View

internal class VipItemClickListener(
    private val index: Int,
    private val observer: VipListObserver
) : View.OnClickListener {
    override fun onClick(v: View?) {
        observer.activity.vipIndex.value = index
    }
}
