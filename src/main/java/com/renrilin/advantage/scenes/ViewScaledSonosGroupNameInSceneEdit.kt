/*
 * Subclass of AutoScaleEmojiTextView that overrides only the sample string and, at construction,
 * hands the base class one SparseIntArray pair owned by this class.
 */
package com.renrilin.advantage.scenes

import android.content.Context
import android.util.AttributeSet
import android.util.SparseIntArray
import com.renrilin.advantage.AutoScaleEmojiTextView

class ViewScaledSonosGroupNameInSceneEdit @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AutoScaleEmojiTextView(context, attrs, defStyleAttr)
{
    companion object {
        // Font size caches shared by all instances of this view
        private val scaleKeys = SparseIntArray()
        private val scaleValues = SparseIntArray()
    }

    override val exampleString: String
        get() = "Lpwing Room E"

    init {
        setFontSizeCaches(scaleKeys, scaleValues)
    }
}
