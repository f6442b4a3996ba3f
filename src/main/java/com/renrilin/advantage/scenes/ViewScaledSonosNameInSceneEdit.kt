/*
 * Subclass of AutoScaleEmojiTextView that supplies its own fixed sample string and, at
 * construction, registers this class's companion SparseIntArray pair with the base class.
 */
package com.renrilin.advantage.scenes

import android.content.Context
import android.util.AttributeSet
import android.util.SparseIntArray
import com.renrilin.advantage.AutoScaleEmojiTextView

class ViewScaledSonosNameInSceneEdit @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AutoScaleEmojiTextView(context, attrs, defStyleAttr)
{
    companion object {
        // Font size caches shared by all instances of this view
        private val scaleKeys = SparseIntArray()
        private val scaleValues = SparseIntArray()
    }

    override val exampleString: String
        get() = "Lpwing Room)"

    init {
        // Each class has its own companion pair, so these arrays are shared only among instances
        // of this class, not with the sibling views.
        setFontSizeCaches(scaleKeys, scaleValues)
    }
}
