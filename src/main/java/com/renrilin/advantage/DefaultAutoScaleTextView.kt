/*
 * Concrete auto-scaling emoji text view; every instance installs the same two caches held in the
 * companion object, so a size measured for one inner width or height is reused by all other
 * instances.
 */
package com.renrilin.advantage

import android.content.Context
import android.util.AttributeSet
import android.util.SparseIntArray

class DefaultAutoScaleTextView : AutoScaleEmojiTextView {
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs:AttributeSet?) : this(context, attrs,0)

    constructor(context: Context, attrs:AttributeSet?, defStyle:Int) : super(context,attrs,defStyle) {
        super.setFontSizeCaches(widthFontSizes,heightFontSizes)
    }
    companion object {
        private val widthFontSizes = SparseIntArray()
        private val heightFontSizes = SparseIntArray()
    }
}
