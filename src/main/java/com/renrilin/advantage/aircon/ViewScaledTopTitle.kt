package com.renrilin.advantage.aircon

import android.content.Context
import android.util.AttributeSet
import android.util.SparseIntArray
import com.renrilin.advantage.AutoScaleEmojiTextView

/**
 * A special text view that scales the text size to fit the
 * width of the view's container
 */
class ViewScaledTopTitle @JvmOverloads
    constructor ( context: Context,
                  attrs: AttributeSet? = null,
                  defStyleAttr: Int = 0) :
    AutoScaleEmojiTextView(context, attrs, defStyleAttr)
{
    init {
        // share the size caches with every ViewScaledTopTitle
        setFontSizeCaches(sizeMapPrimary, sizeMapSecondary)
    }

    companion object {

        /**
         * Kept in the companion object, so one pair of maps exists per process and every instance
         * reads and fills the same caches.
         */
        private val sizeMapPrimary = SparseIntArray()
        private val sizeMapSecondary = SparseIntArray()
    }
}
