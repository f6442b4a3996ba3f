/*
 * Draws a brightness bar whose colored fill ends at a position taken from a 0–100 value, clipped
 * to a rounded button shape. Callers set the target through setBrightness, which either jumps
 * straight to it or runs a ValueAnimator that steps displayedValue and invalidates on each frame.
 * onSizeChanged must run with a usable size before anything shows, because it builds the offscreen
 * bitmaps that onDraw relies on: a gradient layer, a button-shape mask and the composite of the
 * two. The button drawable is held in the companion object and shared by every instance.
 */
package com.renrilin.advantage.lights

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.ezone.R
import timber.log.Timber
import kotlin.math.max
import kotlin.math.min

class BrightnessSlider @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /**
     * Value currently drawn; it trails storedValue while an animation runs.
     */
    private var displayedValue: Int = 0
    private var enabled = false
    private val backgroundColor: Int
    private val dimColor: Int
    private val animator = ValueAnimator()
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private var compositeCanvas: Canvas? = null
    private var compositeBitmap: Bitmap? = null
    private var gradientCanvas: Canvas? = null
    private var gradientBitmap: Bitmap? = null
    private var buttonBitmap: Bitmap? = null
    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN) }
    /**
     * Target brightness after clamping to 0..100, readable by callers.
     */
    var storedValue: Int = 0
        private set
    /**
     * Enabled state the gradient was last built with; together with lastX it lets onDraw skip
     * rebuilding the gradient when neither has changed.
     */
    private var drawnEnabled = false
    private val strokeInset : Int
    private var lastX = -1
    private var maxWidth: Int = 0
    private var maxHeight: Int = 0

    private fun animateTo(value: Int) {
        animator.apply {
            cancel()
            startDelay = 0
            setIntValues(displayedValue, value)
            // Duration scales with distance at 20 ms per step, so animating from 30 to 80 takes
            // 1000 ms, and equal start and end values give zero.
            duration = 20L * Math.abs(displayedValue - value)
            interpolator = null
            // Old listeners are removed before adding one, so repeated calls never stack several
            // updaters on the shared animator.
            removeAllUpdateListeners()
            addUpdateListener { updateValue(it) }
            start()
        }
    }

    private fun updateValue(animation: ValueAnimator) {
        displayedValue = animation.animatedValue as Int
        invalidate() // redraw
    }

    fun setBrightness(enabled: Boolean, value: Int, quick: Boolean) {
        val v = max(0, min(100, value))
        // Only a non-quick request with an unchanged enabled state animates; a quick request or a
        // change of enabled jumps straight to the value and cancels any running animation.
        if (!quick && this.enabled == enabled) {
            // animate between values
            if (storedValue == v) return;
            Timber.i("animate $v")
            storedValue = v
            this.enabled = enabled
            animateTo(v)
        } else {
            // set to the new value quickly without animation
            Timber.i("quick")
            storedValue = v
            displayedValue = v
            this.enabled = enabled
            animator.cancel()
            postInvalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {

        // Maps the value so that 5 sits at the left edge and 100 at the right edge; with width
        // 950, value 50 gives x = 450, and values below 5 push x past the left edge.
        val x = (width * (displayedValue - 5)) / 95
        if (lastX != x || drawnEnabled != enabled) {
            lastX = x
            drawnEnabled = enabled
            val color = if (drawnEnabled) backgroundColor else dimColor
            // The gradient runs from width/30 left of x to width/20 right of it, fading from the
            // fill color to white; CLAMP keeps solid color to the left and solid white to the
            // right.
            val shader = LinearGradient(
                (x - (width / 30)).toFloat(), 0F,
                (x + (width / 20)).toFloat(),0F,
                color,
                Color.rgb(255,255,255),
                Shader.TileMode.CLAMP
            )
            fillPaint.shader = shader
            gradientBitmap?.eraseColor(Color.TRANSPARENT)
            // A line across the vertical middle, with stroke width equal to the view height as set
            // in onSizeChanged, fills the whole gradient bitmap.
            gradientCanvas?.drawLine(0F, (height / 2).toFloat(), width.toFloat(), (height / 2).toFloat(), fillPaint)
        }
        // mask the gradient with the button shape
        compositeBitmap?.let {

            it.eraseColor(Color.TRANSPARENT)
            compositeCanvas!!.drawBitmap(gradientBitmap!!, 0F, 0F, null)
            // DST_IN keeps the gradient only where the button bitmap is opaque, so the result
            // takes the button's shape.
            compositeCanvas!!.drawBitmap(buttonBitmap!!, 0F, 0F, maskPaint)
            canvas.drawBitmap(it, 0F, 0F, fillPaint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Forces onDraw to rebuild the gradient for the new size.
        lastX = -1
        if (maxWidth == 0)
            maxWidth = AppUtils.getMainViewWidth(context)
        if (maxHeight == 0)
            maxHeight = AppUtils.getMainViewHeight(context)
        if (width <= 0 || height <= 0) return
        gradientBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444)
        gradientCanvas = Canvas(gradientBitmap!!)
        // At half the main view width or height or more, the button and composite bitmaps are not
        // built here, so onDraw draws nothing unless a composite from an earlier size exists.
        if (width <= 0 || width >= (maxWidth / 2) || height <= 0 || height >= maxHeight / 2) return
        fillPaint.strokeWidth = height.toFloat()
        buttonBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444)
        val buttonCanvas = Canvas(buttonBitmap!!)
        // Bounds are set on the shared drawable each time, inset by strokeInset on every side.
        buttonBackground!!.setBounds(strokeInset, strokeInset, width - strokeInset, height - strokeInset)
        buttonBackground!!.draw(buttonCanvas)
        compositeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444)
        compositeCanvas = Canvas(compositeBitmap!!)
    }

    companion object {
        private val TAG = BrightnessSlider::class.java.simpleName
        private var buttonBackground: Drawable? = null
    }

    init {
        maxWidth = AppUtils.getMainViewWidth(context)
        maxHeight = AppUtils.getMainViewHeight(context)
        backgroundColor = ContextCompat.getColor(context, R.color.mylights_background)
        dimColor = ContextCompat.getColor(context, R.color.darkgrey_50_alpha)
        if (buttonBackground == null) {
            buttonBackground = ResourcesCompat.getDrawable(getResources(), R.drawable.top_white_button_shape, null)
        }
        strokeInset = Math.round(getResources().getDimension(R.dimen.button_stroke))
    }
}
