/*
 * createPointBitmaps draws three drawables into equal square bitmaps, and HomePoint pairs one of
 * them with a position and a looping scale animation. The animator drives the private SCALE
 * property, whose setter keeps scale and matrix in step and invalidates the host view. The view
 * reads matrix, width and height when it draws.
 */
package com.selvanor.location.view

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Point
import android.util.Property
import android.view.View
import androidx.core.content.ContextCompat
import com.selvanor.location.R
import com.renlalio.baselibrary.utils.dp2Px
import kotlin.random.Random

/**
 * The three dot bitmaps of the scan views, each drawable drawn on a 13 dp square.
 */
fun createPointBitmaps(context: Context): ArrayList<Bitmap> {
    val points = arrayOf(R.drawable.scan_point, R.drawable.scan_point2, R.drawable.scan_point3)
    return ArrayList<Bitmap>().also { list ->
        points.forEach {
            // A 13 dp square, which is 39 px at a density of 3. If a drawable cannot be loaded,
            // its bitmap stays transparent but is still added, so the list always holds three
            // entries.
            val image = Bitmap.createBitmap(dp2Px(13f), dp2Px(13f), Bitmap.Config.ARGB_8888)
            ContextCompat.getDrawable(context, it)?.apply {
                setBounds(0, 0, dp2Px(13f), dp2Px(13f))
                draw(Canvas(image))
            }
            list.add(image)
        }
    }
}

/**
 * One pulsing dot of a scan view, centred on [point]. Its animator scales the bitmap up and down
 * and redraws [view]; each frame it sets [matrix] to the scale, and the view then translates the
 * matrix by (x - width / 2, y - height / 2) to draw the scaled bitmap centred on the point.
 */
class HomePoint(point: Point, val bitmap: Bitmap, private val view: View) {
    /**
     * The integer point coordinates are stored as floats for the matrix translation.
     */
    val x = point.x.toFloat()
    val y = point.y.toFloat()
    val matrix = Matrix()

    /**
     * Starts at 0 and moves between 0.3 and 1 once the animator runs. width and height follow it.
     */
    private var scale = 0f

    /** The drawn size, at the current scale */
    val width get() = bitmap.width * scale
    val height get() = bitmap.height * scale

    val objectAnimator: ObjectAnimator = ObjectAnimator.ofFloat(this, SCALE, 0.3f, 1f).apply {
        // Each dot gets its own period, between 1.2 and 2.4 seconds.
        duration = Random.nextLong(1200, 2400)
        repeatCount = ValueAnimator.INFINITE
        // With INFINITE repeats and REVERSE mode, the dot grows from 0.3 to 1 and shrinks back,
        // without end.
        repeatMode = ValueAnimator.REVERSE
        // Started in the constructor, so each HomePoint animates as soon as it exists. Nothing in
        // this class stops it.
        start()
        // The dots do not pulse in step
        currentPlayTime = Random.nextLong(duration)
    }

    private companion object {
        /**
         * Float::class.javaObjectType supplies the boxed Float class that the Property type needs.
         */
        val SCALE = object : Property<HomePoint, Float>(Float::class.javaObjectType, "scale") {
            override fun get(point: HomePoint) = point.scale

            override fun set(point: HomePoint, value: Float) {
                point.scale = value
                // setScale resets the matrix to a pure scale on each frame, and the view adds its
                // translation afterwards.
                point.matrix.setScale(value, value)
                // Each frame invalidates the whole host view, so every dot is redrawn.
                point.view.invalidate()
            }
        }
    }
}
