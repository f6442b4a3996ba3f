/*
 * Light name text view for the dim offset screen that never consumes touches, so each touch goes
 * on to its parent. It gives its base class its own fixed exampleString and its own font size
 * caches, shared by every instance.
 */
package com.renrilin.advantage.lights

import android.content.Context
import android.util.AttributeSet
import android.util.SparseIntArray
import android.view.MotionEvent
import com.renrilin.advantage.AutoScaleEmojiTextView

class ViewScaledLightNameInSetDimOffset @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AutoScaleEmojiTextView(context, attrs, defStyleAttr) {

    override val exampleString: String
        get() = "Lpwing Room1"

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return false
    }

    companion object {
        /**
         * Held in the companion object, so these caches are shared by all views of this class and
         * by no other class.
         */
        private val primaryFontSizeCache = SparseIntArray()
        private val secondaryFontSizeCache = SparseIntArray()
    }

    init {
        super.setFontSizeCaches(primaryFontSizeCache, secondaryFontSizeCache)
    }
}
