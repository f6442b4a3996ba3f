/*
 * An AutoScaleEmojiTextView that gives setFontSizeCaches two companion SparseIntArray caches
 * shared by every instance, and supplies a fixed sample string via exampleString.
 */
package com.renrilin.advantage.things

import android.content.Context
import android.util.AttributeSet
import android.util.SparseIntArray
import android.view.MotionEvent
import com.renrilin.advantage.AutoScaleEmojiTextView

class ViewScaledThingInRenameName @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    AutoScaleEmojiTextView(context, attrs, defStyleAttr) {

    companion object {
        private val stateIds = SparseIntArray()
        private val valueIds = SparseIntArray()
    }

    init {
        super.setFontSizeCaches(stateIds, valueIds)
    }

    override val exampleString: String
        get() = "Lpwing Ro"

    /**
     * Returning false means this view does not consume touches, so they go back to its parent's
     * handling.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return false  // ignore touch events
    }

}
