package com.renrilin.advantage.lights

import android.graphics.Rect
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import java.lang.ref.WeakReference

/**
 * Touch listener for handling long click with a fixed threshold and cancelling all touches on a view thereafter
 */
class LongPressTouchListener2(onLongClickListener: ClickListener) : View.OnTouchListener {

    companion object {
        private val TAG: String = LongPressTouchListener2::class.java.simpleName

        // A long press is any *total* press gesture longer than this (in milliseconds)
        private const val LONG_PRESS_TIMEOUT = 1500
    }

    /**
     * Handler() binds to the Looper of the constructing thread, so the listener must be built on a
     * thread that has one, such as the main thread.
     */
    private val handler = Handler()
    private val hitRect = Rect()
    private var cancelled = false
    private var listener: ClickListener? = null
    /**
     * A single reused runnable, so removeCallbacks always cancels the one that was posted.
     */
    private val longPressRunnable = LongPressRunnable()

    private class LongPressRunnable : Runnable {
        private var viewRef: WeakReference<View?>? = null
        private var touchListenerRef: WeakReference<LongPressTouchListener2?>? = null
        override fun run() {
            // Look up the view and listener
            if (viewRef == null) return
            if (touchListenerRef == null) return
            val touchListener = touchListenerRef!!.get()
            val view = viewRef!!.get()
            val listener = if (touchListener == null) null else touchListener!!.listener

            // Trigger the long click and consume subsequent movement
            if (touchListener != null && view != null && listener != null) {
                listener.onLongClick(view)
                // Marks the gesture as handled so the following ACTION_UP returns false and fires
                // no second click.
                touchListener!!.cancelled = true
            }
        }

        fun setTargets(touchListener: LongPressTouchListener2?, view: View?) {
            viewRef = WeakReference<View?>(view)
            touchListenerRef = WeakReference<LongPressTouchListener2?>(touchListener)
        }
    }

    /**
     * Cancels any active runnable action
     */
    private fun cancel() {
        handler.removeCallbacks(longPressRunnable)
        // Clearing the targets drops the view and listener references while nothing is scheduled.
        longPressRunnable.setTargets(null, null) // No leaks
        cancelled = true
    }

    /**
     * This method is for filtering of touch events, only the events we want to process or we should be eating.
     *
     * @param view  View
     * @param event MotionEvent
     * @return true if the event was consumed
     */
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val action = event.action
        if (action == MotionEvent.ACTION_DOWN) {
            // Schedule the long press
            handler.removeCallbacks(longPressRunnable)
            longPressRunnable.setTargets(this@LongPressTouchListener2, view)
            handler.postDelayed(longPressRunnable, LONG_PRESS_TIMEOUT.toLong())
            // Reset after scheduling, so a new press is not swallowed because of an earlier
            // cancelled gesture.
            cancelled = false // So far, so good
            // We should be handling this (otherwise we should not be getting any more events!)
            return true
        } else if (action == MotionEvent.ACTION_UP) {
            // Flush any outstanding long press actions
            handler.removeCallbacks(longPressRunnable)

            // If we have already handled press then eat all events
            if (cancelled) {
                return false
            }

            // Calculate the complete press duration
            val pressDuration = event.eventTime - event.downTime

            // Trigger the regular or long click action and consume the event
            val listener = listener
            if (listener != null) {
                return if (pressDuration > LONG_PRESS_TIMEOUT) {
                    listener.onLongClick(view)
                } else {
                    listener.onClick(view)
                }
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Cancel the action if the touch no longer lies within the view
            val x = Math.round(event.x)
            val y = Math.round(event.y)
            hitRect.set(0, 0, view.width, view.height)
            // A move outside the hit rect cancels the long press and makes the later ACTION_UP
            // return false.
            if (!hitRect.contains(x, y)) {
                cancel()
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            // When the gesture is cancelled also cancel our long press action
            cancel()
        }
        // Reached for move, cancel and other actions, and for ACTION_UP when no listener is set.
        return false
    }

    interface ClickListener {
        /** A regular click!  */
        fun onClick(v: View?): Boolean

        /** A long click!  */
        fun onLongClick(v: View?): Boolean
    }

    init {
        listener = onLongClickListener
    }
}
