/*
 * Routes every text change through the setText override. While mosaic is on, the given text is
 * stored in realText and an equal-length run of asterisks is shown instead. setMosaic switches
 * state only on a real change, saving realText when turning on and restoring it when turning off.
 */
package com.selvanor.location.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A TextView that can hide its text: while the mosaic is on it shows one "*" per character and
 * keeps the real text, which comes back when the mosaic is turned off. Text set while the mosaic
 * is on is masked too.
 */
class MosaicTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    private var mosaic = false
    private var realText: CharSequence? = null

    fun setMosaic(mosaic: Boolean) {
        // A call with the current state does nothing, so realText is never overwritten with the
        // mask.
        if (mosaic == this.mosaic) return
        if (mosaic) {
            realText = text
            this.mosaic = true
            // Calls super directly so the override does not store the mask as the real text. For
            // example, "abc" shows as "***".
            super.setText(mask(realText), BufferType.NORMAL)
        } else {
            this.mosaic = false
            super.setText(realText, BufferType.NORMAL)
            // Cleared once restored. The flag was reset first, so later setText calls show the
            // text unmasked.
            realText = null
        }
    }

    override fun setText(text: CharSequence?, type: BufferType?) {
        // The super constructor calls this before the fields are set; mosaic is false then.
        if (mosaic) {
            realText = text
            super.setText(mask(text), type)
        } else {
            super.setText(text, type)
        }
    }

    /**
     * Length counts UTF-16 units, so a character outside the Basic Multilingual Plane gives two
     * asterisks.
     */
    private fun mask(text: CharSequence?) = "*".repeat(text?.length ?: 0)
}
