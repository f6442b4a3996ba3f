/*
 * Linear layout that forces its height to a fixed fraction of its measured width, using one ratio
 * in landscape and another in portrait, both read from layout attributes.
 */
package com.renrilin.advantage.lights

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.ezone.R
import timber.log.Timber

class RatioLinearLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    private var landscapeRatio: Float = 0f
    private var portraitRatio: Float = 0f
    private var maxWidth = 0
    private var maxHeight = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Re-reads the main view size whenever the value obtained in init was zero.
        if (this.maxWidth == 0)
            this.maxWidth = AppUtils.getMainViewWidth(this.getContext())
        if (this.maxHeight == 0)
            this.maxHeight = AppUtils.getMainViewHeight(this.getContext())
        // apply the configured height ratio unless the width exceeds the main view width
        if ((width != 0) && ((this.maxWidth == 0) || (width <= this.maxWidth))) {
            // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE; with width 400 and ratio 0.75
            // the height becomes 300.
            val newHeight = if (resources.configuration.orientation == 2) {
                Math.round(width.toFloat() * landscapeRatio)
            } else {
                Math.round(width.toFloat() * portraitRatio)
            }
            // Both specs are EXACTLY, so children are measured inside the computed box, and
            // setMeasuredDimension then pins the result.
            val newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
            val newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY)

            super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec)
            setMeasuredDimension(width, newHeight)

        } else {
            // A zero width, or one wider than a known main view width, falls back to normal
            // LinearLayout measuring.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            Timber.i(("super - width ${super.getWidth()} height ${super.getHeight()}"))
        }
    }

    companion object {
        private val TAG = RatioLinearLayout::class.java.simpleName
    }

    init {
        val attributesArray = context.obtainStyledAttributes(
            attrs, R.styleable.ViewRatioLinearLayout, defStyle, 0
        )
        try {
            // Attribute indexes 0 and 1 hold the landscape and portrait ratios; each defaults to
            // 0.75 when unset, and recycle runs in finally even if reading throws.
            landscapeRatio = attributesArray.getFloat(0, 0.75f)
            portraitRatio = attributesArray.getFloat(1, 0.75f)

        } finally {
            attributesArray.recycle()
        }
        maxWidth = AppUtils.getMainViewWidth(context)
        maxHeight = AppUtils.getMainViewHeight(context)
    }
}
