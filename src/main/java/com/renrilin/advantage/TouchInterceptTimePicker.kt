/*
 * A TimePicker that, when a touch starts on it, asks its parent chain not to intercept the rest of
 * that gesture, leaving the drags to the picker.
 */
package com.renrilin.advantage

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.TimePicker

class TouchInterceptTimePicker : TimePicker {
    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Returns false for every action, so the picker itself never takes events from its children.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = when (ev.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
            this.parent?.requestDisallowInterceptTouchEvent(true)
            false
        }
        else -> false
    }
}
