package com.renrilin.advantage

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout

class PressForwardingLayout
    (context: Context?, attrs: AttributeSet?) :
    LinearLayout(context, attrs) {

    // Child whose pressed state and click are driven by touches on this whole layout. Until it is
    // set, touches are not consumed.
    private var adjustView: View? = null
    private var pressBounds: Rect? = null
    private var cancelled = false

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // handle simulation of press signal. process onTouch,
        // reset press if moved outside bounds or let release happen
        // and simulate a click
        if (adjustView == null) {
            return false
        }
        when (event.action) {

            MotionEvent.ACTION_DOWN -> {
                // initiate press if should
                adjustView!!.isPressed = true
                // Kept in parent coordinates, matching the left/top offset added to event x/y on
                // move.
                pressBounds = Rect(left, top, right, bottom)
                // but don't simulate click
                cancelled = false
                // Returning true on down is what makes the later move and up events arrive here.
                return true
            }

            MotionEvent.ACTION_UP -> {
                adjustView?.isPressed = false
                if (!cancelled) {
                    // actually perform the click
                    adjustView?.performClick()
                }
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                // Has already been cancelled, but the event continues to be propagated
                if (cancelled) {
                    // After leaving the bounds the press stays cleared even if the finger comes
                    // back.
                    return false
                }
                if (!pressBounds!!.contains(left + event.x.toInt(), top + event.y.toInt())) {
                    // stop passing event because we're outside the bounds,
                    adjustView?.isPressed = false
                    // but remember so we don't simulate the click
                    cancelled = true
                }
                return true

            }

            // Clears the press without marking cancelled. The next down resets the flag anyway.
            MotionEvent.ACTION_CANCEL -> {
                adjustView?.isPressed = false
                return true
            }

            else -> return false

        }
    }

    fun setAdjustView(view: View?) {
        adjustView = view
    }

    init {
        isSoundEffectsEnabled = true
    }
}
