/*
 * Keeps findFriendView visible only while HomeActivity's fade animation runs, and shows the
 * activity's payTipDialog when the animation ends.
 */
package com.renlalio.location.activity

import android.animation.Animator
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.renlalio.location.R

/**
 * <p> 查找好友动画的监听，动画期间显示查找好友视图
 */
class ObjectAnimatorListener(private val activity: HomeActivity) : Animator.AnimatorListener {

    override fun onAnimationStart(animation: Animator?) {
        activity.findViewById<ConstraintLayout>(R.id.findFriendView).visibility = View.VISIBLE
    }

    override fun onAnimationRepeat(animation: Animator?) {
    }

    override fun onAnimationEnd(animation: Animator?) {
        activity.findViewById<ConstraintLayout>(R.id.findFriendView).visibility = View.GONE

        // The isDestroyed check skips showing the dialog on an activity that is already destroyed.
        if (!activity.isDestroyed) activity.payTipDialog.show()
    }

    /**
     * A cancelled animation hides the view but does not show the dialog.
     */
    override fun onAnimationCancel(animation: Animator?) {
        activity.findViewById<ConstraintLayout>(R.id.findFriendView).visibility = View.GONE
    }
}
