/*
 * Scene text view that gives its base class a fixed exampleString and hands over font size caches
 * shared by all instances of this class. Unlike the light name views, it leaves touch handling to
 * its base class.
 */
package com.renrilin.advantage.lights

import android.content.Context
import android.util.AttributeSet
import android.util.SparseIntArray
import com.renrilin.advantage.AutoScaleEmojiTextView

class ViewScaledSceneNoLocation @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AutoScaleEmojiTextView(context, attrs, defStyleAttr) {

    override val exampleString: String
        get() = "Location??"

    companion object {
        /**
         * These companion caches belong to this class alone and are kept apart from the caches of
         * the light name views.
         */
        private val primaryFontSizeCache = SparseIntArray()
        private val secondaryFontSizeCache = SparseIntArray()
    }

    init {
        super.setFontSizeCaches(primaryFontSizeCache, secondaryFontSizeCache)
    }
}
