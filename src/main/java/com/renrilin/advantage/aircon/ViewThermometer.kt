/*
 * Draws a vertical thermometer whose coloured column shows an integer temperature from 16 to 32,
 * and lets a tap on the upper or lower part of the view raise or lower it by one. A size change
 * builds a cached background bitmap holding the white track, the bulb and the optional plus and
 * minus icons, then computes the pixels per degree. onDraw paints that bitmap and then a coloured
 * column from thumbLocation down to the bulb. setTemperature, setDisabled and taps all go through
 * animateThumb, which animates thumbLocation toward its target and invalidates on each frame. A
 * TemperatureChangeListener must be set before taps arrive while the view is enabled.
 */
package com.renrilin.advantage.aircon

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.SoundEffectConstants
import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.renrilin.advantage.ezone.R
import timber.log.Timber

class ViewThermometer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Changing this rebuilds the background only once the view has a size; before that,
     * onSizeChanged builds it with the current value.
     */
    var thermometerPlusMinusButtonsVisibility: Boolean = true
        set(value) {
            field = value
            if (width > 0 && height > 0) {
                createBackgroundBitmap()
                invalidate()
            }
        }
    private var temperature: Int = 0
    /**
     * Y position of the column's top end, in pixels from the top; computeLayout treats 0 as not
     * yet placed.
     */
    private var thumbLocation: Float = 0f
    private var progressStrokeWidth: Int = 0
    private var outerCircleDiameter: Int = 0
    private var outerStrokeWidth: Int = 0
    private var thumbSpacing: Float = 0f
    private var onTemperatureChangeListener: TemperatureChangeListener? = null
    /**
     * Reused for every move; animateThumb cancels and reconfigures it each time, so only one
     * animation runs.
     */
    private val thumbAnimator = ValueAnimator()
    private val temperatureMax: Int = 32
    private val temperatureMin: Int = 16
    private val paintThumb = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.FILL
    }
    private val paintProgress = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        strokeCap = Paint.Cap.BUTT
    }
    private val drawablePlusThermometer =
        ResourcesCompat.getDrawable(resources, R.drawable.plus_thermometer, null)
    private val drawableMinusThermometer =
        ResourcesCompat.getDrawable(resources, R.drawable.minus_thermometer, null)
    /**
     * Starts true, so taps are ignored until setDisabled(false, ...) is called.
     */
    private var isDisabled: Boolean = true
    private val rectF = RectF()
    private var xPadding: Int = 0
    private var backgroundBitmap2: Bitmap? = null
    private var colourProgress = ResourcesCompat.getColor(
        resources,
        R.color.background,
        null
    )

    private fun distance(x1: Float, x2: Float): Int {
        return if (x1 > x2) {
            (x1 - x2).toInt()
        } else {
            (x2 - x1).toInt()
        }
    }

    private fun createBackgroundBitmap() {
        backgroundBitmap2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val c = Canvas(backgroundBitmap2!!)
        // A 200 px tall view is measured 70 px wide, and 70 < 400, so the diameter is 70*2/3 = 46
        // and xPadding is 24.
        if (width < height * 2) {
            outerCircleDiameter = width * 2 / 3
        } else {
            outerCircleDiameter = height / 3
        }
        xPadding = Math.round((width - outerCircleDiameter).toFloat())
        outerStrokeWidth = Math.round(outerCircleDiameter * thumbRatio)
        val paintTrack = Paint(Paint.ANTI_ALIAS_FLAG)
        paintTrack.apply {
            style = Paint.Style.FILL
            strokeCap = Paint.Cap.ROUND
            color = Color.WHITE
        }
        // Integer division runs before the float multiply: for diameter 46, 46*3/4 = 34, and
        // 34*0.6 rounds to 20.
        var trackWidth = Math.round(outerCircleDiameter * 3 / 4 * thumbRatio)
        progressStrokeWidth = Math.round((outerCircleDiameter / 2 * thumbRatio))
        // The background track uses the column's own width at progress 0, so the coloured column
        // covers it exactly.
        drawTrack(c, paintTrack, progressStrokeWidth, 0, null, null)
        if (thermometerPlusMinusButtonsVisibility) {
            // With outerStrokeWidth 28 and trackWidth 20, offset is 4, and both icons start at x =
            // 2 as squares xPadding wide.
            val offset = (outerStrokeWidth - trackWidth) / 2
            drawablePlusThermometer!!.setBounds(
                offset / 2,
                outerCircleDiameter / 2,
                offset / 2 + xPadding,
                outerCircleDiameter / 2 + xPadding
            )
            drawablePlusThermometer.draw(c)
            drawableMinusThermometer!!.setBounds(
                offset / 2,
                height - outerCircleDiameter - xPadding / 2 - offset,
                offset / 2 + xPadding,
                height - outerCircleDiameter + xPadding / 2 - offset
            )
            drawableMinusThermometer.draw(c)
        }
    }

    private fun drawTrack(
        canvas: Canvas,
        paint: Paint,
        trackWidth: Int,
        progress: Int,
        colorGradStart: Int?,
        colorGradEnd: Int?
    ) {
        val offset = (outerStrokeWidth - trackWidth) / 2

        // The column sits at the centre of the strip right of xPadding and ends outerStrokeWidth
        // above the bottom, inside the bulb; progress moves only its top end.
        val startX = (width + xPadding) / 2
        val startY = (progress + outerStrokeWidth / 2)
        val endX = (width + xPadding) / 2
        val endY = (height - outerStrokeWidth)
        paint.strokeWidth = trackWidth.toFloat()
        if (colorGradStart != null && colorGradEnd != null) {
            paint.shader = LinearGradient(
                ((width - trackWidth) / 2).toFloat(), 0.toFloat(),
                ((width + trackWidth) / 2).toFloat(), 0.toFloat(),
                colorGradStart, colorGradEnd, Shader.TileMode.CLAMP
            )
        } else {
            paint.shader = null
        }
        canvas.drawLine(startX.toFloat(), startY.toFloat(), endX.toFloat(), endY.toFloat(), paint)

        /** Draw the bulb at the bottom. */
        paint.style = Paint.Style.FILL
        // The bulb is a circle inset by offset within the bottom-right square of side
        // outerCircleDiameter, so a narrower width gives a smaller bulb.
        rectF.set(
            (xPadding + offset).toFloat(),
            (height - outerCircleDiameter + offset).toFloat(),
            (width - offset).toFloat(),
            (height - offset).toFloat()
        )
        canvas.drawArc(rectF, 0f, 360f, false, paint)
    }

    private fun onTouchPosition(y: Float) {
        if (isDisabled || onTemperatureChangeListener!!.isReadOnly() || onTemperatureChangeListener!!.isLocked()) {
            return
        }
        when {
            // For a 200 px view, taps above y 93 raise and taps below y 106 lower, and the band
            // between does nothing. A click plays even at a limit, but the listener is told and
            // the thumb moves only when the value changes.
            y < height * 7 / 15 -> {
                playSoundEffect(SoundEffectConstants.CLICK)
                if (temperature < temperatureMax) {
                    temperature++
                    onTemperatureChangeListener!!.onTemperatureChanged(this, temperature.toFloat())
                    animateThumb()
                }
            }
            y > height * 8 / 15 -> {
                playSoundEffect(SoundEffectConstants.CLICK)
                if (temperature > temperatureMin) {
                    temperature--
                    onTemperatureChangeListener!!.onTemperatureChanged(this, temperature.toFloat())
                    animateThumb()
                }
            }
        }
    }

    private fun animateThumb() {
        // Degrees below the maximum times thumbSpacing gives the column top, clamped to
        // 0..height-outerCircleDiameter; at spacing 9.06, 24 degrees gives 8*9.06 ≈ 72.5.
        var target = (temperatureMax - temperature) * thumbSpacing
        if (target > height - outerCircleDiameter) {
            target = (height - outerCircleDiameter).toFloat()
        }
        if (target < 0) {
            target = 0f
        }
        // A thumbLocation left over from a taller layout is pulled back into range before the
        // animation starts from it.
        if (height > 0 && thumbLocation > height - outerCircleDiameter) {
            thumbLocation = (height - outerCircleDiameter).toFloat()
        }
        if (thumbLocation == target) {
            return
        }
        thumbAnimator.cancel()
        thumbAnimator.setFloatValues(thumbLocation, target)
        // Duration follows the distance from the minimum, not the distance moved: 24 degrees gives
        // 8*50 = 400 ms, and 16 gives 0; the null interpolator makes the motion linear.
        thumbAnimator.duration = (Math.abs(temperature - temperatureMin) * 50).toLong()
        thumbAnimator.interpolator = null
        // Replacing the listeners leaves a single listener, so only this animation writes
        // thumbLocation.
        thumbAnimator.removeAllUpdateListeners()
        thumbAnimator.addUpdateListener { animation ->
            thumbLocation = animation.animatedValue as Float
            invalidate()
        }

        thumbAnimator.start()
    }

    private fun computeLayout() {
        val radius = (outerStrokeWidth / 2).toFloat()
        val bulbOffset = outerCircleDiameter - radius
        // The span from the stroke radius at the top down to the bulb is split into 17 steps for
        // 16..32; height 200 with stroke 28 and diameter 46 gives (200-14-32)/17 ≈ 9.06.
        thumbSpacing = (height - radius - bulbOffset) / (temperatureMax - temperatureMin + 1)
        // Only the first layout places the thumb at the bottom; later moves come from
        // animateThumb.
        if (thumbLocation == 0f) {
            thumbLocation = (height - outerCircleDiameter).toFloat()
        }
    }

    /**
     * @param isDisabled If true the thumb is moved to the bottom and the plus and minus buttons are disabled.
     * @param previousTemperature Temperature shown when not disabled.
     */
    fun setDisabled(isDisabled: Boolean, previousTemperature: Int) {
        // The flag is set before the temperature, so taps stop at once and a disabled view shows
        // the minimum.
        this.isDisabled = isDisabled
        if (isDisabled) {
            setTemperature(temperatureMin)
        } else {
            setTemperature(previousTemperature)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width > 0 && height > 0) {
            // The bitmap exists here because onSizeChanged builds it whenever the view has a
            // nonzero size.
            canvas.drawBitmap(backgroundBitmap2!!, 0f, 0f, paintThumb)
        }
        paintProgress.color = colourProgress
        drawTrack(
            canvas,
            paintProgress,
            progressStrokeWidth,
            thumbLocation.toInt(),
            null,
            null
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val h = MeasureSpec.getSize(heightMeasureSpec)
        // The width spec is ignored and the width is always 0.35 of the height, so 200 px tall
        // gives 70 px wide.
        val w = Math.round(h * aspectRatio)
        setMeasuredDimension(w, h)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The order matters: the bitmap step sets the diameter and stroke widths that
        // computeLayout reads, and computeLayout sets the thumbSpacing that animateThumb needs.
        if (w > 0 && h > 0) {
            createBackgroundBitmap()
            computeLayout()
            animateThumb()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val y = event.y
        // Only ACTION_UP acts, so a tap counts where it is released; down, move and cancel are
        // consumed and do nothing, and other actions are logged and handed to View.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
            }
            MotionEvent.ACTION_UP -> onTouchPosition(y)
            MotionEvent.ACTION_MOVE -> {
            }
            MotionEvent.ACTION_CANCEL -> {
            }
            else -> {
                Timber.tag(ViewThermometer::class.java.simpleName).d("Received " + event.action)
                return super.onTouchEvent(event)
            }
        }

        return true
    }

    fun setOnTemperatureChangeListener(listener: TemperatureChangeListener?) {
        onTemperatureChangeListener = listener
    }

    fun setProgressColour(colour: Int) {
        colourProgress = colour
        invalidate()
    }

    /**
     * The value is stored unclamped; animateThumb clamps only the drawn position, and later taps
     * step from the stored value.
     */
    fun setTemperature(temperature: Int) {
        this.temperature = temperature
        animateThumb()
    }

    /**
     * isReadOnly and isLocked are checked before each tap; onTemperatureChanged receives each
     * changed value as a Float.
     */
    interface TemperatureChangeListener {
        fun onTemperatureChanged(thermometer: ViewThermometer?, temperature: Float)
        fun canSetTemperature(temperature: Int): Boolean
        fun isReadOnly(): Boolean
        fun isLocked(): Boolean
    }

    companion object {
        /**
         * aspectRatio is width over height; thumbRatio scales the bulb diameter into the stroke
         * widths.
         */
        private val aspectRatio: Float = 0.35f
        private val thumbRatio: Float = 0.6f
    }
}
