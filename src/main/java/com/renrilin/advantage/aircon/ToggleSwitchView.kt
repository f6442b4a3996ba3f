/*
 * Draws a two-state switch as a gradient-filled, slanted band that slides across a rounded panel,
 * with an ON or OFF label and a red oval growing behind it. onSizeChanged builds the geometry, the
 * offscreen bitmaps and the text size, and onDraw depends on all of them, so drawing must follow a
 * size change. A lifted touch flips the state and notifies the listener, while setChecked and
 * resizing move silently; both paths go through animateThumb, which animates thumbPosition and
 * redraws each frame.
 */
package com.renrilin.advantage.aircon

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.SoundEffectConstants
import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.renrilin.advantage.ezone.R
import timber.log.Timber
import kotlin.math.min

class ToggleSwitchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    interface OnCheckedChangeListener {
        fun onCheckedChanged(v: ToggleSwitchView?, isChecked: Boolean)
    }

    private val animator = ValueAnimator()
    private val thumbRect = RectF()
    private val thumbPath = Path()
    private val trackPaint = Paint()
    private val textPaint = TextPaint()
    private val indicatorPaint = Paint()
    private val textBounds = Rect()
    /**
     * Stroke plus shadow padding from init; it is the band's resting left x when off and the inset
     * of the thumb mask.
     */
    private var edgePadding: Float = 0F
    private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dstInXfermode =
        PorterDuffXfermode(PorterDuff.Mode.DST_IN)

    /**
     * Left x of the band, running from edgePadding when off to travelDistance - edgePadding when
     * on.
     */
    private var thumbPosition: Float = 0F
    private val backgroundDrawable = ResourcesCompat.getDrawable(
        resources, R.drawable.round_button_shape, null
    )

    private val thumbDrawable = ResourcesCompat.getDrawable(
        resources, R.drawable.round_button_shape, null
    )
    private var thumbRadius: Float = 0F
    private var travelDistance: Float = 0F
    private var trackBitmap: Bitmap? = null
    private var trackCanvas: Canvas? = null
    private var thumbBitmap: Bitmap? = null
    private var compositeBitmap: Bitmap? = null
    private var compositeCanvas: Canvas? = null
    private var checked = false
    private var listener: OnCheckedChangeListener? = null

    /**
     * Cancelling first makes the new move start from the current thumbPosition, even
     * mid-animation. Old update listeners are removed so each frame is handled once, and the
     * listener hears of the change as the 150 ms move starts, not when it ends.
     */
    private fun animateThumb(notify: Boolean) {
        animator.cancel()
        if (checked) {
            animator.setFloatValues(thumbPosition, travelDistance - edgePadding)
        } else {
            animator.setFloatValues(thumbPosition, edgePadding)
        }
        animator.duration = 150
        animator.startDelay = 0
        animator.interpolator = null
        animator.removeAllUpdateListeners()
        animator.addUpdateListener { animator ->
            thumbPosition = animator.animatedValue as Float
            invalidate()
        }
        animator.start()
        if (notify) listener?.onCheckedChanged(this, checked)
    }

    /**
     * The band is a quadrilateral whose edges tilt with position; e.g. with edgePadding 4 and
     * travelDistance 41.33, at thumbPosition 4 the left edge starts at y 4.4 and the right at y
     * 7.73, and the tilt reverses as the band moves right.
     */
    override fun onDraw(canvas: Canvas) {
        val width = trackBitmap!!.width.toFloat()
        val height = trackBitmap!!.height.toFloat()
        val slant = thumbPosition * SLANT_RATIO
        backgroundDrawable!!.draw(canvas)
        thumbPath.rewind()
        thumbPath.moveTo(width - travelDistance + thumbPosition, edgePadding + travelDistance * SLANT_RATIO - slant)
        thumbPath.lineTo(width - travelDistance + thumbPosition, height - edgePadding - travelDistance * SLANT_RATIO + slant)
        thumbPath.lineTo(thumbPosition, height - edgePadding - slant)
        thumbPath.lineTo(thumbPosition, edgePadding + slant)
        thumbPath.close()
        // DST_IN keeps only the band pixels lying inside the inset rounded shape in thumbBitmap,
        // so the band never spills past the panel border.
        trackBitmap!!.eraseColor(Color.TRANSPARENT)
        trackCanvas!!.drawPath(thumbPath, trackPaint)
        compositeBitmap!!.eraseColor(Color.TRANSPARENT)
        clearPaint.xfermode = dstInXfermode
        compositeCanvas!!.drawBitmap(trackBitmap!!, 0f, 0f, null)
        compositeCanvas!!.drawBitmap(thumbBitmap!!, 0f, 0f, clearPaint)
        clearPaint.xfermode = null
        canvas.drawBitmap(compositeBitmap!!, 0f, 0f, trackPaint)
        // Oval width is half the distance moved; e.g. position 37.33 with padding 4 gives t 16.67
        // and an oval from x 12.33 to 29, and nothing is drawn until the band has moved over 2 px.
        var t = ((thumbPosition - edgePadding) / 2)
        if (t > 1f) {
            thumbRect.set(
                t / 2 + edgePadding,
                (height - thumbRadius) / 2,
                t * 3 / 2 + edgePadding,
                (height + thumbRadius) / 2
            )
            canvas.drawArc(thumbRect, 0f, 360f, true, indicatorPaint)
        }
        // The band spans thumbPosition to thumbPosition + width - travelDistance, so this is its
        // centre; the label flips halfway through travelDistance, not when checked changes.
        t = thumbPosition + (canvas.width - travelDistance) / 2
        var baseline = (canvas.height / 2) - (textPaint.descent() + textPaint.ascent()) / 2
        if (thumbPosition > travelDistance / 2) {
            canvas.drawText("ON", t, baseline, textPaint)
        } else {
            canvas.drawText("OFF", t, baseline, textPaint)
        }
    }

    /**
     * Only an exact height gives 4:3: exact 200 by 120 yields width min(160, 200) = 160 and height
     * 160 * 3 / 4 = 120, while AT_MOST on both caps each side at 100 separately.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Keep a 4:3 aspect ratio, defaulting to 100 pixels
        var widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        var h = 100
        if (widthMode == MeasureSpec.AT_MOST) {
            widthSize = min(100, widthSize)
        } else if (widthMode == MeasureSpec.EXACTLY) {
            widthSize = min(heightSize * 4 / 3, widthSize)
        } else {
            widthSize = 100
        }
        if (heightMode == MeasureSpec.AT_MOST) {
            h = min(100, heightSize)
        } else if (heightMode == MeasureSpec.EXACTLY) {
            h = widthSize * 3 / 4
        }
        setMeasuredDimension(widthSize, h)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val localHeight = height.toFloat()
        val color = Shader.TileMode.MIRROR
        val trackShader: Shader = LinearGradient(
            0f,
            0f,
            0f,
            localHeight,
            Color.parseColor("#bdbdbd"),
            Color.parseColor("#ffffff"),
            color
        )

        trackPaint.shader = trackShader
        backgroundDrawable!!.setBounds(0, 0, width, height)

        // onDraw uses these bitmaps with !!, so they must exist before the first draw.
        trackBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        trackCanvas = Canvas(trackBitmap!!)

        thumbBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // The mask is drawn once per size, inset by edgePadding so the band stays inside the
        // panel's stroke and shadow.
        with(Canvas(thumbBitmap!!)) {
            val inset = Math.round(edgePadding)
            thumbDrawable!!.setBounds(
                inset,
                inset,
                thumbBitmap!!.width - inset,
                thumbBitmap!!.height - inset
            )
            thumbDrawable!!.draw(this)
        }

        compositeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        compositeCanvas = Canvas(compositeBitmap!!)
        // e.g. width 120 and edgePadding 4 give travelDistance 4 + 112 / 3 = 41.33 and thumbRadius
        // 18.67, which is also the oval's height.
        travelDistance =
            edgePadding + ((width.toFloat() - (edgePadding * 2)) / 3)
        thumbRadius = (travelDistance - edgePadding) / 2

        // Takes the first whole size at which "ON" is taller than 24% of the height, e.g. over
        // 21.6 px for a 90 px view; if none qualifies, 600 stays.
        for (t in 0..600) {
            textPaint.textSize = t.toFloat()
            textPaint.getTextBounds("ON", 0, 2, textBounds)
            if (textBounds.height() > (height * TEXT_HEIGHT_RATIO)) break
        }
        // Moves to the end point for the current state without notifying, since that point depends
        // on the new travelDistance.
        animateThumb(false)
    }

    /**
     * Consuming down and move keeps the gesture here; any up flips the state wherever the finger
     * lifts, and a cancel leaves it unchanged.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL -> return true
            MotionEvent.ACTION_UP -> {
                checked = !checked
                animateThumb(true)
                playSoundEffect(SoundEffectConstants.CLICK)
                return true
            }
            else -> Timber.d(ToggleSwitchView::class.java.simpleName,"Received ${event.action}")
        }
        return super.onTouchEvent(event)
    }


    /**
     * Repeating the current state does nothing, and the listener is never called here, so only
     * taps report changes.
     */
    fun setChecked(checked: Boolean) {
        if (this.checked == checked) {
            return
        }
        this.checked = checked
        animateThumb(false)
    }

    fun setOnCheckedChangeListener(listener: OnCheckedChangeListener?) {
        this.listener = listener
    }

    companion object {
        private const val SLANT_RATIO = 0.1f
        private const val TEXT_HEIGHT_RATIO = 0.24f
    }

    /**
     * The radius rounds the band's corners through CornerPathEffect; text colour comes from the
     * ButtonSmallText style, black if it sets none, and the array is recycled even if reading
     * throws.
     */
    init {
        edgePadding = resources.getDimension(R.dimen.button_stroke)
        edgePadding += resources.getDimension(R.dimen.button_shadow_padding)

       val radius = resources.getDimension(R.dimen.button_round_radius)

        trackPaint.strokeJoin = Paint.Join.ROUND
        trackPaint.strokeCap = Paint.Cap.ROUND
        trackPaint.pathEffect = CornerPathEffect(radius)
        trackPaint.isAntiAlias = true

        var textColor= Color.BLACK;
        val array: TypedArray = context.theme.obtainStyledAttributes(
            R.style.ButtonSmallText,
            intArrayOf(
                android.R.attr.textColor,
                android.R.attr.textStyle
            )
        )
        try {
            textColor = array.getColor(0, Color.BLACK)
        } finally {
            array.recycle()
        }
        textPaint.color = textColor
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.isAntiAlias = true

        indicatorPaint.color = Color.RED
        indicatorPaint.isAntiAlias = true

        thumbPosition = edgePadding
    }
}
