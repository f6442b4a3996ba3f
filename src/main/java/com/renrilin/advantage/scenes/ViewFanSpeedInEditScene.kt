/*
 * Divides its width into equal slices, one per label, and draws a track between the first and last
 * slice centres, with a dot and a label at each centre and, when shown, a thumb on the chosen one.
 * Lifting a finger picks the slice under it. setState clamps that index before the listener hears
 * it, and every setter redraws.
 */
package com.renrilin.advantage.scenes

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * The scene editor's fan speed slider: one stop per label (low, medium, high and maybe auto); the
 * thumb marks the chosen stop, and a tap on a stop chooses it and tells the listener.
 */
class ViewFanSpeedInEditScene @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    interface OnFanSpeedChangeListener {
        fun onFanSpeedChanged(seekvalue: Int)
    }

    private var labels: Array<CharSequence> = arrayOf("low", "medium", "high")
    /**
     * setLabels keeps this equal to labels.size. onDraw indexes labels with every value below it,
     * so it must not exceed that size.
     */
    @JvmField
    var mNumberOfLabels = labels.size
    private var state = 0
    private var thumbVisible = true
    private var listener: OnFanSpeedChangeListener? = null
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.LTGRAY }
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0, 120, 200) }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.DKGRAY
        textAlign = Paint.Align.CENTER
        textSize = 12 * resources.displayMetrics.scaledDensity
    }

    init {
        isClickable = true
    }

    fun setOnChangeListener(listener: OnFanSpeedChangeListener?) {
        this.listener = listener
    }

    fun setLabels(labels: Array<CharSequence>) {
        this.labels = labels
        mNumberOfLabels = labels.size
        // Pulls the choice back inside fewer labels: high (2) becomes 1 if two labels remain.
        state = state.coerceAtMost(mNumberOfLabels - 1)
        invalidate()
    }

    fun setState(state: Int) {
        this.state = state.coerceIn(0, mNumberOfLabels - 1)
        invalidate()
    }

    fun setThumbVisible(visible: Boolean) {
        thumbVisible = visible
        invalidate()
    }

    /**
     * Centre of slice index: a width of 300 with three labels gives 50, 150 and 250.
     */
    private fun stopX(index: Int): Float = width * (index + 0.5f) / mNumberOfLabels

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        if (event.action == MotionEvent.ACTION_UP) {
            // Picks the slice under the finger, clamped: x 180 of 300 gives 1.8, so 1; x 310 gives
            // 3.1, so 3, clamped to 2.
            setState((event.x * mNumberOfLabels / width.coerceAtLeast(1)).toInt())
            listener?.onFanSpeedChanged(state)
            performClick()
        }
        // Returning true for every event claims ACTION_DOWN, which Android requires before it
        // sends ACTION_UP.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val y = height / 3f
        canvas.drawRect(stopX(0), y - 2, stopX(mNumberOfLabels - 1), y + 2, trackPaint)
        for (i in 0 until mNumberOfLabels) {
            canvas.drawCircle(stopX(i), y, 6f, trackPaint)
            canvas.drawText(labels[i].toString(), stopX(i), height - 4f, textPaint)
        }
        if (thumbVisible) canvas.drawCircle(stopX(state), y, height / 6f, thumbPaint)
    }
}
