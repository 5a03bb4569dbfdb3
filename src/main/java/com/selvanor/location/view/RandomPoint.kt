/*
 * Declares one call that yields a random Point within the implementing view.
 */
package com.selvanor.location.view

import android.graphics.Point

/**
 * A view that can pick a random point inside itself (the scan views place their dots with it).
 */
interface RandomPoint {
    fun randomPoint(): Point
}
