/*
 * Group header text view that adds only a pair of font size caches, held in its companion object
 * and shared by every instance of this class. It overrides neither exampleString nor touch
 * handling, so both come from its base class.
 */
package com.renrilin.advantage.lights

import android.content.Context
import android.util.AttributeSet
import android.util.SparseIntArray
import com.renrilin.advantage.AutoScaleEmojiTextView

class ViewScaledTextAllOnAllOffGroupHeader @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AutoScaleEmojiTextView(context, attrs, defStyleAttr) {

    companion object {
        private val primaryFontSizeCache = SparseIntArray()
        private val secondaryFontSizeCache = SparseIntArray()
    }

    init {
        super.setFontSizeCaches(primaryFontSizeCache, secondaryFontSizeCache)
    }
}
