/*
 * Draws an animated radar-style scan: two sweep-gradient discs that turn and grow, a pointer that
 * turns with them around the view centre, and fifteen dot markers placed at random inside the
 * inscribed circle. onSizeChanged builds every bitmap and the markers from the new size, and
 * onDraw only paints them, so the view needs a size before it draws. One ObjectAnimator drives
 * angle and both zoom factors through their setters. Attaching to or detaching from the window and
 * changing visibility start, cancel, pause and resume that animator together with each marker's
 * own animator.
 */
package com.selvanor.location.view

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
import com.selvanor.location.R
import com.renlalio.baselibrary.utils.dp2Px
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random

class ScanView : View, RandomPoint {
    /**
     * Both shorter constructors chain to the three-argument one, passing a null attribute set and
     * style 0.
     */
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attributeSet: AttributeSet?) : this(context, attributeSet, 0)

    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int) : super(context, attributeSet, defStyle) {

    }

    private lateinit var bitmap1: Bitmap
    private lateinit var bitmap2: Bitmap
    private lateinit var scanPointerBitmap: Bitmap
    private val myPaint by lazy {
        val mSweepGradient = SweepGradient(
            width * 1f / 2,
            height * 1f / 2,
            ContextCompat.getColor(context, R.color.scanViewEnd),
            ContextCompat.getColor(context, R.color.scanViewStart)
        )
        Paint().also {
            it.shader = mSweepGradient
        }
    }

    /**
     * Half the shorter side, set in onSizeChanged; it stays 0 until then, and randomPoint accepts
     * only points within it.
     */
    private var radius: Float = 0f
    fun getBitmapZoom2() = bitmapZoom2
    /**
     * No invalidate here: the same animator sets angle on every frame, and setAngle's redraw picks
     * up the new zoom values.
     */
    fun setBitmapZoom2(bitmapZoom2: Float) {
        this.bitmapZoom2 = bitmapZoom2
    }

    private var bitmapZoom2 = 0.5f
    private val bitmapMatrix2 by lazy { Matrix() }
    fun getBitmapZoom1() = bitmapZoom1
    fun setBitmapZoom1(bitmapZoom1: Float) {
        this.bitmapZoom1 = bitmapZoom1
    }

    private var bitmapZoom1 = 0.5f
    private val bitmapMatrix1 by lazy { Matrix() }
    fun getAngle() = angle
    fun setAngle(angle: Float) {
        this.angle = angle
        invalidate()
    }

    private var angle: Float = 0f
    /**
     * ObjectAnimator finds these properties by name through setBitmapZoom1, setBitmapZoom2 and
     * setAngle, so renaming those accessors stops the animation. One sweep from 0 to 359 degrees
     * takes 2500 ms and repeats forever.
     */
    private val animator: ObjectAnimator by lazy {
        ObjectAnimator().apply {
            val zoom1Holder = PropertyValuesHolder.ofFloat("bitmapZoom1", 0.2f, 1f)
            val zoom2Holder = PropertyValuesHolder.ofFloat("bitmapZoom2", 0.5f, 1f)
            val angleHolder = PropertyValuesHolder.ofFloat("angle", 0f, 359f)
            setValues(zoom2Holder, angleHolder, zoom1Holder)
            target = this@ScanView
            repeatCount = ValueAnimator.INFINITE
            duration = 2500L
            interpolator = LinearInterpolator()
        }
    }

    /**
     * Renders the three marker drawables once, on first use, into 13dp square bitmaps; if a
     * drawable cannot be loaded, its bitmap stays blank.
     */
    private val pointBitmaps by lazy {

        val points = arrayOf(
            R.drawable.scan_point,
            R.drawable.scan_point2,
            R.drawable.scan_point3
        )

        ArrayList<Bitmap>().also { list ->
            for (index in 0..2) {
                val drawable = ContextCompat.getDrawable(context, points[index])
                val image: Bitmap =
                    Bitmap.createBitmap(dp2Px(13f), dp2Px(13f), Bitmap.Config.ARGB_8888)
                drawable?.setBounds(0, 0, dp2Px(13f), dp2Px(13f))
                val canvas = Canvas(image)
                drawable?.draw(canvas)
                list.add(image)
            }
        }
    }

    /**
     * Rebuilt on every size change; each marker has its own animator, which the lifecycle methods
     * below pause, resume or cancel.
     */
    private val points: ArrayList<HomePoint> = ArrayList()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        radius = min(w, h) * 1f / 2
        val circleRadius = dp2Px(8f)
        val paddingWidth = dp2Px(4f)
        // The pointer bitmap is 16dp wide and half the view height plus the 8dp knob radius tall,
        // so drawn from the top its knob centre lands on the view centre. Example: with a 400px
        // height and 8dp at 24px, the bitmap is 48 by 224 px with its knob centre at y 200.
        val bitmap = Bitmap.createBitmap(circleRadius * 2, height / 2 + circleRadius,Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint().also {
            it.color = Color.WHITE
            it.isAntiAlias = true
        }
        // A 4dp-wide bar with rounded ends runs from the top down to the knob centre.
        canvas.drawRoundRect(RectF(bitmap.width * 1f / 2 - paddingWidth / 2,0f,bitmap.width * 1f / 2 + paddingWidth / 2,bitmap.height * 1f - circleRadius),paddingWidth * 1f / 2,paddingWidth * 1f / 2,paint)
        canvas.drawCircle(bitmap.width * 1f / 2,bitmap.height * 1f - circleRadius,circleRadius * 1f,paint)
        scanPointerBitmap = bitmap

        // Cancel the old markers' animators before dropping them, so replaced markers don't keep
        // animating.
        points.forEach { it.objectAnimator.cancel() }
        points.clear()
        for (index in 1..15) {
            // randomPoint needs radius and a non-zero width and height, which are set by this
            // point.
            points.add(HomePoint(randomPoint(),pointBitmaps[Random.nextInt(pointBitmaps.size)], this))
        }

        // Each disc is a full-size bitmap holding a centred sweep-gradient circle whose radius is
        // half the width; the two differ only in colours and, when drawn, in scale.
        val bitmap1 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val mSweepGradient1 = SweepGradient(
            bitmap1.width * 1f / 2,
            bitmap1.height * 1f / 2,
            ContextCompat.getColor(context, R.color.scanViewEnd),
            ContextCompat.getColor(context, R.color.scanViewStart)
        )
        Canvas(bitmap1).drawCircle(
            bitmap1.width * 1f / 2,
            bitmap1.height * 1f / 2,
            bitmap1.width * 1f / 2,
            Paint().also {
                it.shader = mSweepGradient1
            })
        this.bitmap1 = bitmap1
        val bitmap2 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val mSweepGradient2 = SweepGradient(
            bitmap2.width * 1f / 2,
            bitmap2.height * 1f / 2,
            ContextCompat.getColor(context, R.color.scanViewEnd2),
            ContextCompat.getColor(context, R.color.scanViewStart2)
        )
        Canvas(bitmap2).drawCircle(
            bitmap2.width * 1f / 2,
            bitmap2.height * 1f / 2,
            bitmap2.width * 1f / 2,
            Paint().also {
                it.shader = mSweepGradient2
            })
        this.bitmap2 = bitmap2
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas ?: return

        canvas.save()
        // A SweepGradient starts at the 3 o'clock direction, so turning by -90 puts its colour
        // seam at 12 o'clock, where the pointer points at angle 0; adding angle keeps the seam
        // under the pointer.
        canvas.rotate(-90f + angle, width * 1f / 2, height * 1f / 2)
        // Scaling is about the centre, so the discs grow outward as the zoom values rise from 0.2
        // and 0.5 to 1 during each sweep.
        bitmapMatrix1.setScale(bitmapZoom1, bitmapZoom1, width * 1f / 2, height * 1f / 2)
        canvas.drawBitmap(bitmap1, bitmapMatrix1, null)
        bitmapMatrix2.setScale(bitmapZoom2, bitmapZoom2, width * 1f / 2, height * 1f / 2)
        canvas.drawBitmap(bitmap2, bitmapMatrix2, null)
        // Restore before the markers so they stay unrotated in view coordinates.
        canvas.restore()

        for (index in 0 until points.size) {
            val point = points[index]
            point.matrix.postTranslate(
                point.x - point.width / 2f,
                point.y - point.height / 2f
            )
            canvas.drawBitmap(point.bitmap, point.matrix, null)
        }

        canvas.save()
        // The pointer turns by angle alone, so at 0 it points straight up from the centre.
        canvas.rotate(angle, width * 1f / 2, height * 1f / 2)
        canvas.drawBitmap(scanPointerBitmap, width * 1f / 2 - scanPointerBitmap.width * 1f / 2, 0f,null)
        canvas.restore()
    }

    override fun randomPoint(): Point {
        //计算在本View中的随机点坐标
        val point = Point(
            Random.nextInt(width) - width / 2,
            Random.nextInt(height) - height / 2
        )

        // Rejection sampling: redraw until the offset lies inside the circle. Example: width 200
        // and height 100 give radius 50 and x in -100..99; the point (60, 10) has a squared
        // distance of 3700, which is over 2500, so it is drawn again.
        while (
            (point.y * point.y + point.x * point.x).toFloat() >
            radius.toDouble().pow(2.0).toFloat()
        ) {
            point.x = Random.nextInt(width) - width / 2
            point.y = Random.nextInt(height) - height / 2
        }
        //转换为以本View左上角为原点的坐标
        point.x = point.x + width / 2
        point.y = point.y + height / 2
        return point
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Starting on attach and cancelling on detach means a re-attached view begins the sweep
        // again from angle 0.
        animator.start()
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // Markers change state only when the main animator does: they resume only if it was paused
        // and pause only if it was running.
        if (visibility == VISIBLE) {
            if (animator.isPaused) {
                animator.resume()
                points.forEach {
                    if (it.objectAnimator.isPaused) {
                        it.objectAnimator.resume()
                    }
                }
            }
        } else {
            if (animator.isRunning) {
                animator.pause()
                points.forEach {
                    if (it.objectAnimator.isRunning) {
                        it.objectAnimator.pause()
                    }
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the sweep and every marker animation when the view leaves the window.
        animator.cancel()
        points.forEach { it.objectAnimator.cancel() }
    }
}
