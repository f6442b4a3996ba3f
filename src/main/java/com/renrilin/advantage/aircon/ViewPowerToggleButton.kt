/*
 * Draws a pill-shaped ON/OFF switch itself in onDraw: a rounded rectangle in a colour chosen from
 * state, the override flags and mode, with a centred white label. A tap goes through performClick,
 * which flips state and then tells onChangeListener. Assigning state, mode or an override from
 * code only invalidates the view, so the listener is not called. Each setter invalidates so the
 * next draw picks up the change.
 */
package com.renrilin.advantage.aircon

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.libraryairconlightjson.AirconMode

/**
 * An ON/OFF button: a tap flips its state and tells the listener; setting the state from code
 * only redraws. When on it takes the colour of the aircon's mode, or of its colour scheme when
 * the mode colour is overridden; when off it is dark grey.
 */
class ViewPowerToggleButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    interface OnChangeListener {
        fun onStateChanged(view: ViewPowerToggleButton)
    }

    enum class ColourScheme { setting, disabled }

    /**
     * Both accessors are renamed for the JVM so they do not clash with the explicit getState() and
     * setState() below.
     */
    @get:JvmName("stateValue")
    @set:JvmName("stateValue")
    var state: Int = STATE_OFF
        set(value) {
            field = value
            invalidate()
        }

    @JvmField
    var onChangeListener: OnChangeListener? = null

    var overrideBackgroundModeColourEnabled: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    var overrideBackgroundModeColourScheme: ColourScheme = ColourScheme.setting
        set(value) {
            field = value
            invalidate()
        }

    private var mode: AirconMode = AirconMode.cool
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    init {
        isClickable = true
    }

    fun getState(): Int = state

    fun setState(state: Int) {
        this.state = state
    }

    fun setOnChangeListener(listener: OnChangeListener?) {
        onChangeListener = listener
    }

    fun setMode(mode: AirconMode) {
        this.mode = mode
        invalidate()
    }

    /**
     * Behaves exactly like setMode: neither animates, and the change appears on the next draw.
     */
    fun setModeNoAnimation(mode: AirconMode) = setMode(mode)

    override fun performClick(): Boolean {
        // The state flips before the listener runs, so the listener reads the new value.
        state = if (state == STATE_ON) STATE_OFF else STATE_ON
        onChangeListener?.onStateChanged(this)
        return super.performClick()
    }

    private fun backgroundColour(): Int {
        // Order decides the colour: off wins over everything, then the override, then mode. Cool
        // and any unlisted mode share the cool colour.
        val id = when {
            state != STATE_ON -> R.color.darkgrey
            overrideBackgroundModeColourEnabled ->
                if (overrideBackgroundModeColourScheme == ColourScheme.disabled) R.color.grey else R.color.setting
            mode == AirconMode.heat -> R.color.heat
            mode == AirconMode.vent -> R.color.fan
            mode == AirconMode.dry -> R.color.dry
            else -> R.color.cool
        }
        return ResourcesCompat.getColor(resources, id, null)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        paint.color = backgroundColour()
        // A corner radius of half the height makes both ends full semicircles.
        canvas.drawRoundRect(rect, height / 2f, height / 2f, paint)
        paint.color = Color.WHITE
        paint.textSize = height * 0.4f
        paint.textAlign = Paint.Align.CENTER
        val label = if (state == STATE_ON) "ON" else "OFF"
        // The baseline centres the text's ascent-to-descent box vertically, and ascent is
        // negative: for height 100 with ascent -30 and descent 8, the baseline is (100 + 30 - 8) /
        // 2 = 61.
        canvas.drawText(label, width / 2f, (height - paint.ascent() - paint.descent()) / 2f, paint)
    }

    companion object {
        /**
         * Any value other than STATE_ON counts as off, both when drawing and in performClick.
         */
        const val STATE_OFF = 0
        const val STATE_ON = 1
    }
}
