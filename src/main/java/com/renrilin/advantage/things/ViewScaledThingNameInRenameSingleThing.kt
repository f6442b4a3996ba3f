/*
 * Auto-scaling emoji text view that ignores touches and keeps font-size caches separate from the
 * other scaled name view. It exposes a longer sample string through exampleString.
 */
package com.renrilin.advantage.things

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.util.SparseIntArray
import android.view.MotionEvent
import com.renrilin.advantage.AutoScaleEmojiTextView

class ViewScaledThingNameInRenameSingleThing @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AutoScaleEmojiTextView(context, attrs, defStyleAttr) {


    companion object {
        /**
         * There is one cache pair per class, not one per view.
         */
        private val keyMap = SparseIntArray()
        private val valueMap = SparseIntArray()
    }

    init {
        super.setFontSizeCaches(keyMap, valueMap)
    }

    override val exampleString: String
        get() = exampleText2

    private val exampleText2 = "Lpwing Room Eawwds"

    /**
     * Touches are not consumed here and go on to the parent view.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean = false
}
