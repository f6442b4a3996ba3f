/*
 * Text view for on/off labels that hands its base class a fixed sample string and two size caches
 * held in the companion object, so every instance shares the same caches.
 */
package com.renrilin.advantage.lights

import android.content.Context
import android.util.AttributeSet
import android.util.SparseIntArray
import com.renrilin.advantage.AutoScaleEmojiTextView

class OnOffSelectorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AutoScaleEmojiTextView(context, attrs, defStyle) {

    override val exampleString: String
        get() = "OoAll OffoO"

    companion object {
        private val onStringIds: SparseIntArray = SparseIntArray()
        private val offStringIds: SparseIntArray = SparseIntArray()
    }
    init {
        super.setFontSizeCaches(onStringIds, offStringIds)
    }
}
