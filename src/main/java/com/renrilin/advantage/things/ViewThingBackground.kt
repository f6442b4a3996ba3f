package com.renrilin.advantage.things

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.renrilin.advantage.ezone.R

/**
 * The name background of a dimmable thing: its left part, as wide as the dim level (10..100 %),
 * is filled in the lit colour while the thing is on and in grey while it is off.
 */
class ViewThingBackground @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /** The dim level last set, 0..100. */
    var storedValue: Int = 0
        private set
    private var on = false
    private var displayedValue = 0
    private val animator = ValueAnimator()
    private val onPaint = Paint().apply { color = ContextCompat.getColor(context, R.color.mylights_background) }
    private val offPaint = Paint().apply { color = ContextCompat.getColor(context, R.color.darkgrey_50_alpha) }

    /** Shows the dim level; quick jumps to it (first draw), otherwise the level slides there. */
    fun setDimPercent(on: Boolean, percent: Int, quick: Boolean) {
        val value = percent.coerceIn(0, 100)
        val wasOn = this.on
        storedValue = value
        this.on = on
        animator.cancel()
        if (quick || wasOn != on || displayedValue == value) {
            displayedValue = value
            postInvalidate()
            return
        }
        animator.setIntValues(displayedValue, value)
        animator.duration = 20L * Math.abs(displayedValue - value)
        animator.removeAllUpdateListeners()
        animator.addUpdateListener {
            displayedValue = it.animatedValue as Int
            invalidate()
        }
        animator.start()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width * displayedValue / 100f, height.toFloat(), if (on) onPaint else offPaint)
    }
}
