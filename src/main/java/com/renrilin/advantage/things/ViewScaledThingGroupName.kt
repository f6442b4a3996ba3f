/*
 * An AutoScaleEmojiTextView that passes two companion SparseIntArray caches, shared by all its
 * instances, to setFontSizeCaches and supplies a fixed sample string via exampleString. Unlike the
 * sibling views, it keeps the default touch handling.
 */
package com.renrilin.advantage.things

import android.content.Context
import android.util.AttributeSet
import android.util.SparseIntArray
import com.renrilin.advantage.AutoScaleEmojiTextView

class ViewScaledThingGroupName @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    AutoScaleEmojiTextView(context, attrs, defStyleAttr) {

    companion object {
        private val stateIds = SparseIntArray()
        private val valueIds = SparseIntArray()
    }

    init {
        super.setFontSizeCaches(stateIds, valueIds)
    }

    override val exampleString: String
        get() = "Lpwing Room E"

}
