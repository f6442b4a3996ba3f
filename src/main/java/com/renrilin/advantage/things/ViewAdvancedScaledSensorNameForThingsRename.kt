/*
 * An AutoScaleTextView whose instances all hand the same four companion SparseIntArray caches to
 * the superclass setCaches. It exposes a fixed sample text via exampleString and returns false for
 * every touch event, so none is consumed here.
 */
package com.renrilin.advantage.things

import android.content.Context
import android.util.AttributeSet
import android.util.SparseIntArray
import android.view.MotionEvent
import com.renrilin.advantage.AutoScaleTextView

class ViewAdvancedScaledSensorNameForThingsRename @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    AutoScaleTextView(context, attrs, defStyleAttr) {
    /**
     * These arrays are created once per class, so all instances of this view share them.
     */
    companion object {
        private val stateIds = SparseIntArray()
        private val valueIds = SparseIntArray()
        private val unitIds = SparseIntArray()
        private val iconIds = SparseIntArray()
    }

    init {
        super.setCaches(stateIds, valueIds, unitIds, iconIds)
    }

    override val exampleString: String
        get() = "Lpwing Rooomm"

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return false  // ignore touch events
    }
}
