package com.renrilin.advantage.monitor

import android.content.Context
import android.util.AttributeSet
import android.util.SparseIntArray
import com.renrilin.advantage.AutoScaleEmojiTextView

/** A monitor's name on its button in the monitors list, scaled to fit. */
class ViewScaledMonitorName @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AutoScaleEmojiTextView(context, attrs, defStyleAttr)
{
    companion object {
        // Font size caches shared by all instances of this view
        private val scaleKeys = SparseIntArray()
        private val scaleValues = SparseIntArray()
    }

    override val exampleString: String
        get() = "Lpwing Room Ea)"

    init {
        setFontSizeCaches(scaleKeys, scaleValues)
    }
}
