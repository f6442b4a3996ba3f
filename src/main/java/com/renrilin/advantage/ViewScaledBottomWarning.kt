/*
 * A scaled text view for bottom warnings that gives AutoScaleEmojiTextView two font-size caches
 * kept in its companion object, so all instances share the same caches.
 */
package com.renrilin.advantage

import android.content.Context
import android.util.AttributeSet
import android.util.SparseIntArray

class ViewScaledBottomWarning  @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AutoScaleEmojiTextView(context, attrs, defStyleAttr) {

    companion object {
        private val primaryFontSizeCache = SparseIntArray()
        private val secondaryFontSizeCache = SparseIntArray()
    }
    init {
        super.setFontSizeCaches(primaryFontSizeCache, secondaryFontSizeCache)
    }
}
