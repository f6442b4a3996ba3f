/*
 * A text view built on AutoScaleEmojiTextView that gives the base class two SparseIntArray maps
 * from its companion object, so one pair serves every instance of this class.
 */
package com.renrilin.advantage.aircon

import android.content.Context
import android.util.AttributeSet
import android.util.SparseIntArray
import com.renrilin.advantage.AutoScaleEmojiTextView
import kotlin.jvm.JvmOverloads

class ViewScaledAllPowerButtonText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AutoScaleEmojiTextView(context, attrs, defStyleAttr) {
    init {
        // Runs after the superclass constructor returns, so the base class receives these maps
        // only once its own setup is done.
        setFontSizeCaches(baseSizes, scaledSizes)
    }

    companion object {
        // Size caches shared by every instance of this view
        private val baseSizes = SparseIntArray()
        private val scaledSizes = SparseIntArray()
    }
}
