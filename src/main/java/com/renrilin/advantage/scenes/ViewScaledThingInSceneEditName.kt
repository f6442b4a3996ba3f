package com.renrilin.advantage.scenes

import android.content.Context
import android.util.AttributeSet
import android.util.SparseIntArray
import android.view.MotionEvent
import com.renrilin.advantage.AutoScaleEmojiTextView

class ViewScaledThingInSceneEditName @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
)
    : AutoScaleEmojiTextView(context, attrs, defStyleAttr)
{
    companion object {
        // Font size caches shared by all instances of this view
        private val scaleKeys = SparseIntArray()
        private val scaleValues = SparseIntArray()
    }

    override val exampleString: String
        get() = "Lpwing Room"

    init {
        setFontSizeCaches(scaleKeys, scaleValues)
    }

    // This override never calls super, so TextView's own touch handling is skipped. Returning
    // false on ACTION_DOWN also sends the rest of the gesture to the parent instead of this view.
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Always return false so touch is not consumed by this view.
        return false
    }
}
