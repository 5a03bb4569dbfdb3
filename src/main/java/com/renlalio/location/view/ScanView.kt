/*
 * Draws an animated radar scan: two pre-rendered sweep-gradient discs rotate and pulse in scale,
 * fifteen point bitmaps sit at random spots inside the circle, and a white pointer turns with the
 * sweep. onSizeChanged builds every bitmap, gradient and point from the current size, so onDraw
 * depends on it having run first. One ObjectAnimator drives angle, bitmapZoom1 and bitmapZoom2 by
 * property name, and only the angle setter triggers a redraw. Visibility changes pause and resume
 * that animator together with each point's animator, and detaching cancels them all.
 */
package com.renlalio.location.view

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

import androidx.core.content.ContextCompat

import com.renlalio.baselibrary.utils.dp2Px
import com.renlalio.location.R
import com.selvanor.location.view.HomePoint
import com.selvanor.location.view.RandomPoint
import com.selvanor.location.view.createPointBitmaps

import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random

/**
 * 雷达扫描view
 */
class ScanView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attributeSet, defStyle), RandomPoint {

    private val myPaint by lazy {
        Paint().apply {
            shader = sweepGradient
        }
    }

    /**
     * Calling invalidate here makes every animator frame redraw the view. The zoom properties are
     * set in the same frame and rely on this redraw.
     */
    @Suppress("SetterBackingFieldAssignment")
    var angle: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Half the shorter side, set in onSizeChanged. A 300x200 view gives 100. randomPoint uses it
     * to keep points inside the circle.
     */
    private var radius: Float = 0f

    private lateinit var bitmap1: Bitmap
    private lateinit var bitmap2: Bitmap
    // 由动画通过属性名 "bitmapZoom2" 反射设置
    var bitmapZoom2: Float = .5f
    private val bitmapMatrix2 by lazy {
        Matrix()
    }
    // 由动画通过属性名 "bitmapZoom1" 反射设置
    var bitmapZoom1: Float = .5f
    private val bitmapMatrix1 by lazy {
        Matrix()
    }

    /**
     * Runs all three properties together over 2500 ms at constant speed, repeating forever. Angle
     * goes from 0 to 359, bitmapZoom1 from 0.2 to 1 and bitmapZoom2 from 0.5 to 1, so both discs
     * grow during each turn and jump back when the cycle restarts. The names must match the public
     * properties.
     */
    private val animator: ObjectAnimator by lazy {
        val holder1 = PropertyValuesHolder.ofFloat("bitmapZoom2", .5f, 1f)
        val holder2 = PropertyValuesHolder.ofFloat("angle", 0f, 359f)
        val holder3 = PropertyValuesHolder.ofFloat("bitmapZoom1", .2f, 1f)
        ObjectAnimator.ofPropertyValuesHolder(this, holder1, holder2, holder3).apply {
            repeatCount = ValueAnimator.INFINITE
            duration = 2500
            interpolator = LinearInterpolator()
        }
    }

    private lateinit var scanPointerBitmap: Bitmap

    private val pointBitmaps: ArrayList<Bitmap> by lazy {
        createPointBitmaps(context)
    }

    private lateinit var sweepGradient: SweepGradient
    private val points: ArrayList<HomePoint> = arrayListOf()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        radius = min(w, h) / 2f

        //创建扫描指针Bitmap
        run {
            val scanPointerCircleRadius = 8f.dp2Px()
            val scanPointerRectWidth = 4f.dp2Px()
            // The bitmap is two circle radii wide and reaches from the top of the view to one
            // radius past its center. For example, a view height of 400 px with a radius of 24 px
            // gives a 48x224 bitmap: the bar ends at y 200 and the circle is centered there.
            val scanPointerBitmap = Bitmap.createBitmap(
                scanPointerCircleRadius * 2,
                height / 2 + scanPointerCircleRadius,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(scanPointerBitmap)
            Paint().apply {
                color = Color.WHITE
                isAntiAlias = true
            }.also {
                // A corner radius of half the bar width fully rounds the bar's ends.
                val round = 1f * scanPointerRectWidth / 2
                val rect = RectF(
                    scanPointerBitmap.width / 2f - scanPointerRectWidth / 2,
                    0f,
                    scanPointerBitmap.width / 2f + scanPointerRectWidth / 2,
                    scanPointerBitmap.height.toFloat() - scanPointerCircleRadius
                )
                canvas.drawRoundRect(
                    rect,
                    round,
                    round,
                    it
                )
            }
            Paint().apply {
                color = Color.WHITE
                isAntiAlias = true
            }.also {
                canvas.drawCircle(
                    scanPointerBitmap.width / 2f,
                    scanPointerBitmap.height - scanPointerCircleRadius.toFloat(),
                    scanPointerCircleRadius.toFloat(),
                    it
                )
            }
            this.scanPointerBitmap = scanPointerBitmap
        }

        //创建渐变色1
        sweepGradient = SweepGradient(
            width / 2f,
            height / 2f,
            ContextCompat.getColor(context, R.color.scanViewEnd),
            ContextCompat.getColor(context, R.color.scanViewStart)
        )

        //创建雷达的点
        run {
            // The old points' animators are cancelled before the list is cleared, so a resize does
            // not leave them running.
            points.forEach { it.objectAnimator.cancel() }
            points.clear()
            // Each point gets a random position inside the circle and a randomly chosen image, and
            // receives this view as its third argument.
            repeat(15) {
                points.add(
                    HomePoint(
                        randomPoint(),
                        pointBitmaps[Random.nextInt(pointBitmaps.size)], this
                    )
                )
            }
        }

        //创建渐变色2
        run {
            // The disc is rendered once per size. Its radius is half the bitmap width. onDraw then
            // only scales and rotates it.
            bitmap1 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
                val sweepGradient = SweepGradient(
                    width / 2f,
                    height / 2f,
                    ContextCompat.getColor(context, R.color.scanViewEnd),
                    ContextCompat.getColor(context, R.color.scanViewStart)
                )
                val paint = Paint().apply {
                    shader = sweepGradient
                }
                Canvas(this).drawCircle(width / 2f, height / 2f, width / 2f, paint)
            }
        }

        //创建渐变色3
        run {
            // Same as bitmap1 but uses the second color pair, so the two discs can be layered.
            bitmap2 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
                val sweepGradient = SweepGradient(
                    width / 2f,
                    height / 2f,
                    ContextCompat.getColor(context, R.color.scanViewEnd2),
                    ContextCompat.getColor(context, R.color.scanViewStart2)
                )
                val paint = Paint().apply {
                    shader = sweepGradient
                }
                Canvas(this).drawCircle(width / 2f, height / 2f, width / 2f, paint)
            }
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (canvas == null) return

        //画渐变色
        run {
            canvas.save()
            // SweepGradient starts its colors at the positive x axis. Subtracting 90 degrees puts
            // the seam at the top when angle is 0, lined up with the pointer, which also points up
            // at angle 0.
            canvas.rotate(angle + -90, width / 2f, height / 2f)

            //画渐变色1
            run {
                // The scale is applied about the view center, so a zoom of 0.5 draws the disc at
                // half size and still centered.
                bitmapMatrix1.setScale(
                    bitmapZoom1,
                    bitmapZoom1,
                    width / 2f,
                    height / 2f
                )
                canvas.drawBitmap(bitmap1, bitmapMatrix1, null)
            }
            //画渐变色2
            run {
                bitmapMatrix2.setScale(
                    bitmapZoom2,
                    bitmapZoom2,
                    width / 2f,
                    height / 2f
                )
                canvas.drawBitmap(bitmap2, bitmapMatrix2, null)
            }
            canvas.restore()
        }
        //画点
        points.forEach {
            it.apply {
                matrix.postTranslate(
                    x - width / 2f,
                    y - height / 2f
                )
                canvas.drawBitmap(bitmap, matrix, null)
            }
        }
        //画scan pointer
        run {
            val bitmap = scanPointerBitmap
            canvas.save()
            canvas.rotate(angle, width / 2f, height / 2f)
            // The bitmap is centered horizontally at the top edge. The rotation is about the view
            // center, so the round end stays at the center and the bar sweeps like a clock hand.
            canvas.drawBitmap(bitmap, (width / 2f) - bitmap.width / 2f, 0f, null)
            canvas.restore()
        }
    }

    /**
     * Uses rejection sampling. It draws offsets from the center within the view bounds and retries
     * until the squared distance is at most radius squared. For example, in a 200x200 view (radius
     * 100), (80,70) gives 11300 and is rejected, while (60,50) gives 6100 and returns
     * Point(160,150). Width and height must be positive, because nextInt throws on a non-positive
     * bound.
     */
    override fun randomPoint(): Point {
        fun getX(): Int {
            return Random.nextInt(width) - width / 2
        }

        fun getY(): Int {
            return Random.nextInt(height) - height / 2
        }

        var x = getX()
        var y = getY()
        while ((x * x + y * y) > radius.pow(2)) {
            x = getX()
            y = getY()
        }
        x += width / 2
        y += height / 2
        return Point(x, y)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The lazy animator is created on the first attach.
        animator.start()
    }

    /**
     * The view resumes only a paused animator and pauses only a running one, so repeated calls
     * with the same visibility do nothing. The point animators change state only together with the
     * main animator.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        if (visibility == VISIBLE) {
            if (animator.isPaused) {
                animator.resume()
                points.forEach {
                    if (it.objectAnimator.isPaused) it.objectAnimator.resume()
                }
            }
        } else {
            if (animator.isRunning) {
                animator.pause()
                points.forEach {
                    if (it.objectAnimator.isRunning) it.objectAnimator.pause()
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // After cancel, the next attach starts the animation from the beginning.
        animator.cancel()
        points.forEach {
            it.objectAnimator.cancel()
        }
    }

}
