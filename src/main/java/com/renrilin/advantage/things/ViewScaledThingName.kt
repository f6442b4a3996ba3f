/*
 * Auto-scaling emoji text view that ignores touches and gives its base class font-size caches
 * shared by every instance of this class.
 */
package com.renrilin.advantage.things

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.util.SparseIntArray
import android.view.MotionEvent
import com.renrilin.advantage.AutoScaleEmojiTextView

class ViewScaledThingName @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AutoScaleEmojiTextView(context, attrs, defStyleAttr) {


    override val exampleString: String
        get() = "Lpwing Room"

    companion object {

        /**
         * Kept in the companion, so all instances share one pair of caches.
         */
        private val keyMap = SparseIntArray()
        private val valueMap = SparseIntArray()
    }

    init {
        super.setFontSizeCaches(keyMap, valueMap)
    }

    /**
     * Returning false leaves each touch unconsumed, so it passes on to the parent view.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean = false
}
