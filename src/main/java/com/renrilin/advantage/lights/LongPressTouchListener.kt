/*
 * Watches touches on a RecyclerView and queues a Runnable that reports a long press on the touched
 * child to a LongPressCallback after LONG_PRESS_DELAY_MS. A down event arms the pending press.
 * Leaving the child's bounds, a cancel, or touching empty space disarms it. Lifting the finger
 * before it fires calls the subclass's onLongPress instead. Because the Runnable and the up
 * handler share hasFired, at most one of the two paths runs per press.
 */
package com.renrilin.advantage.lights

import android.graphics.Rect
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

internal abstract class LongPressTouchListener(protected val callback: LongPressCallback?) :
    RecyclerView.OnItemTouchListener {
    private val handler = Handler()
    private val pendingPress: PendingPress = PendingPress()

    private val hitRect: Rect = Rect()

    /**
     * True once the press has fired or been cancelled. ACTION_UP calls onLongPress only while it
     * is false, and ACTION_DOWN resets it.
     */
    private var hasFired = false

    private fun cancelPress() {
        handler.removeCallbacks(pendingPress)
        // Clearing the references means a Runnable that still runs finds no child and does
        // nothing.
        pendingPress.arm(null, null, 0)
        hasFired = true
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val child: View? = rv.findChildViewUnder(e.x, e.y)

        if (child == null) {
            cancelPress()
            return false
        }

        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                handler.removeCallbacks(pendingPress)
                pendingPress.arm(this, child, rv.getChildAdapterPosition(child))
                handler.postDelayed(pendingPress, LONG_PRESS_DELAY_MS.toLong())
                hasFired = false
                // Bounds are in RecyclerView coordinates, the same space as the event's x and y,
                // so ACTION_MOVE can test whether the finger left this child.
                child.getHitRect(hitRect)
                return true
            }

            MotionEvent.ACTION_UP -> {
                handler.removeCallbacks(pendingPress)

                if (!hasFired) {
                    onLongPress(rv, child)
                }
            }

            MotionEvent.ACTION_MOVE -> {
                val x = e.x.roundToInt()
                val y = e.y.roundToInt()
                if (!hitRect.contains(x, y)) { // did we leave it?
                    cancelPress()
                }
            }

            MotionEvent.ACTION_CANCEL -> {
                cancelPress()
            }
        }

        return false
    }

    protected abstract fun onLongPress(rv: RecyclerView?, child: View?): Boolean

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
    }

    private class PendingPress : Runnable {
        var position = 0
        /**
         * Weak references keep a queued Runnable from holding the view or the listener alive, and
         * run checks both for null before using them.
         */
        private var viewRef: WeakReference<View?>? = null
        private var parentRef: WeakReference<LongPressTouchListener?>? = null
        fun arm(
            parent: LongPressTouchListener?,
            child: View?,
            position: Int,
        ) {
            this.viewRef = WeakReference(child)
            this.parentRef = WeakReference(parent)
            this.position = position
        }

        override fun run() {
            if (this.viewRef != null) {
                val parent: LongPressTouchListener? = parentRef?.get()
                val child = viewRef!!.get()

                val callback: LongPressCallback? = parent?.callback

                if (parent != null && child != null && callback != null) {
                    callback.onLongPress(child, position)
                    parent.hasFired = true
                }
            }
        }
    }

    interface LongPressCallback {
        fun onLongPress(child: View?, position: Int)

        fun onLongPressCancel(child: View, position: Int)
    }

    companion object {
        private val TAG: String = LongPressTouchListener::class.java.simpleName

        private const val LONG_PRESS_DELAY_MS = 1750
    }
}
