/*
 * An AutoScaleEmojiTextView whose every instance, on construction, hands the same two class-wide
 * SparseIntArray objects to setFontSizeCaches.
 */
package com.renrilin.advantage.aircon

import android.content.Context
import android.util.AttributeSet
import android.util.SparseIntArray
import com.renrilin.advantage.AutoScaleEmojiTextView

/*
Font size caches are shared by all instances of this view.
 */
class PresetMapView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
) : AutoScaleEmojiTextView(context, attrs, defStyle) {

    init {
        setFontSizeCaches(keyMap, valueMap)
    }

    companion object {
        /**
         * Companion fields, so one pair exists per process and is shared by all instances.
         */
        private val keyMap = SparseIntArray()
        private val valueMap = SparseIntArray()
    }
}
