/*
 * Adds a dialog builder to any Activity. The cancel view only dismisses the dialog, while the
 * share view dismisses it first and then runs the caller's action.
 */
package com.renlalio.location.activity

import android.app.Activity
import android.graphics.Color
import android.view.View
import com.renlalio.baselibrary.MyDialog
import com.renlalio.location.R

/**
 * 暂无轨迹: shown when the chosen time range has no track; the share button runs action.
 */
fun Activity.createNotTrackDialog(action: () -> Unit): MyDialog =
    MyDialog(this, R.layout.dialog_not_track).apply {
        window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        findViewById<View>(R.id.notTrackCancel).setOnClickListener { dismiss() }
        findViewById<View>(R.id.notTrackShare).setOnClickListener {
            dismiss()
            // Runs after dismiss, so anything the action opens does not appear with this dialog
            // still showing.
            action()
        }
    }
