/*
 * A text view subclass whose instances all share one class-wide pair of SparseIntArray caches.
 * Each view hands these caches to its parent through setFontSizeCaches as soon as it is
 * constructed.
 */
package com.renrilin.advantage

import android.content.Context
import android.util.AttributeSet
import android.util.SparseIntArray

class StyledAttributeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyledAttr: Int = 0)
    : AutoScaleEmojiTextView(context, attrs = attrs, defStyleAttr = defStyledAttr) {
    companion object{
        private val heightFontSizes = SparseIntArray()
        private val attrValues = SparseIntArray()
    }

    init {
        super.setFontSizeCaches(heightFontSizes, attrValues)
    }
}
