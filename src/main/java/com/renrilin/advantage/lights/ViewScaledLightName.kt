/*
 * Text view for a light name that never consumes touches, so each touch goes on to its parent. It
 * gives its base class a fixed exampleString and hands over font size caches that every instance
 * of this class shares.
 */
package com.renrilin.advantage.lights

import android.content.Context
import android.util.AttributeSet
import android.util.SparseIntArray
import android.view.MotionEvent
import com.renrilin.advantage.AutoScaleEmojiTextView

class ViewScaledLightName @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AutoScaleEmojiTextView(context, attrs, defStyleAttr) {

    override val exampleString: String
        get() = "Lpwing Room"

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return false
    }

    companion object {
        /**
         * Held in the companion object, so all ViewScaledLightName views share these two caches,
         * kept apart from those of the other subclasses.
         */
        private val primaryFontSizeCache = SparseIntArray()
        private val secondaryFontSizeCache = SparseIntArray()
    }

    init {
        super.setFontSizeCaches(primaryFontSizeCache, secondaryFontSizeCache)
    }
}
