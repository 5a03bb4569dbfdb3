/*
 * Builds a plain Dialog whose content is inflated from the given layout when it is constructed.
 */
package com.renlalio.baselibrary

import android.app.Dialog
import android.content.Context

/**
 * 以布局为内容的简单对话框
 */
open class MyDialog(context: Context, layoutId: Int) : Dialog(context) {
    init {
        setContentView(layoutId)
    }
}
