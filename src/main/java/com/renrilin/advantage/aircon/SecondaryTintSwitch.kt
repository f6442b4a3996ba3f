/*
 * Subclasses AutoScaleEmojiTextView only to give setFontSizeCaches a pair of companion
 * SparseIntArrays, so all SecondaryTintSwitch instances share one pair, distinct from the other
 * switch classes.
 */
package com.renrilin.advantage.aircon

import android.content.Context
import android.util.AttributeSet
import android.util.SparseIntArray
import com.renrilin.advantage.AutoScaleEmojiTextView

class SecondaryTintSwitch @JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AutoScaleEmojiTextView(context, attrs, defStyle) {
    companion object {
        private val fromColors = SparseIntArray()
        private val toColors = SparseIntArray()
    }

    init {
        super.setFontSizeCaches(fromColors, toColors)
    }
}
