/*
 * Picks a text size that fits a fixed sample text inside the padded view bounds, in place of any
 * size a caller asks for. On each size change, onSizeChanged first checks four optional
 * SparseIntArray caches supplied through setCaches and applies the smaller cached size that fits.
 * Otherwise it measures a throwaway TextView at growing sizes until the sample text reaches the
 * padded width or height. The result goes through the superclass setter, because this class makes
 * its own setTextSize do nothing. The caches stay null and unused until setCaches is called.
 */
package com.renrilin.advantage

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.util.SparseIntArray
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrilin.advantage.ezone.R
import timber.log.Timber

abstract class AutoScaleTextView : EmojiAppCompatTextView {

    /**
     * Caches keyed by padded width: widthToTextSize holds the largest fitting size found for that
     * width, and heightToTextSize holds the sample's measured height at the first size that
     * overflowed.
     */
    private var widthToTextSize: SparseIntArray? = null
    private var heightToTextSize: SparseIntArray? = null
    /**
     * Caches keyed by padded height: textSizeToHeight holds the fitting size, and textSizeToWidth
     * holds the sample's measured width at the first size that overflowed.
     */
    private var textSizeToHeight: SparseIntArray? = null
    private var textSizeToWidth: SparseIntArray? = null

    private var exampleText: String? = ""

    /**
     * Subclasses may override this to size against other text; the fallback applies only when
     * exampleText is null.
     */
    protected open val exampleString: String?
        get() = exampleText ?: "Lpwing Room Ea)"

    protected val logTag: String
        get() = javaClass.simpleName

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {

        // Linear and subpixel text so that sizes scale smoothly
        paintFlags = paintFlags or Paint.LINEAR_TEXT_FLAG or Paint.SUBPIXEL_TEXT_FLAG

        // Attributes are read with no default style, and the TypedArray is recycled in finally
        // even if getString throws.
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.ViewAdvancedScaledText, 0, 0)
        try {
            exampleText = a.getString(0)
        } finally {
            a.recycle()
        }
    }

    override fun onSizeChanged(width: Int, height: Int, oldwidth: Int, oldheight: Int) {
        Timber.tag(logTag).i("onSizeChanged")
        // With a zero dimension nothing can fit, so the current size is kept.
        if (height == 0 || width == 0) return

        var maxTextSizeForWidth = 0
        // Here -1 means no cached size yet; for the width, 0 means the search below has not hit
        // the width limit.
        var maxTextSizeForHeight = -1

        //Fit for absolute value
        val specialWidth = width - (paddingRight + paddingLeft)
        // Sizes are compared against the content area: a 300 px wide view with 16 px padding on
        // each side gives specialWidth 268.
        val specialHeight = height - (paddingTop + paddingBottom)


        // Look up a cached text size for this width, then for this height
        var indexOfKey = if (widthToTextSize != null) widthToTextSize!!.indexOfKey(specialWidth) else 0
        // When widthToTextSize is null, indexOfKey stays 0 and passes this check.
        // SparseIntArray.get returns 0 for a missing key, so an absent height entry passes
        // whenever specialHeight is not negative.
        if (indexOfKey >= 0 && heightToTextSize != null) {
            if (specialHeight >= heightToTextSize!!.get(specialWidth)) {
                maxTextSizeForHeight = if (widthToTextSize != null) widthToTextSize!!.get(specialWidth) else -1
            }
        }
        if (textSizeToHeight != null) {
            indexOfKey = textSizeToHeight!!.indexOfKey(specialHeight)
        }
        if (indexOfKey >= 0 && textSizeToWidth != null) {
            if (specialWidth >= textSizeToWidth!!.get(specialHeight)) {
                val tempTextSize = if (textSizeToHeight != null) textSizeToHeight!!.get(specialHeight) else 0
                // The smaller of the width-based and height-based candidates wins, so the text
                // fits both ways: a cached 18 for the width and 14 for the height applies 14.
                if ((maxTextSizeForHeight == -1) || (tempTextSize < maxTextSizeForHeight)) {
                    maxTextSizeForHeight = tempTextSize
                }
            }
        }
        // A cache hit skips all measuring.
        if (maxTextSizeForHeight != -1) {
            super.setTextSize(maxTextSizeForHeight.toFloat())
            return
        }

        //If we got here, then text size was not found in our cached map so I must calculate new data.
        Timber.tag(logTag).i("onSizeChanged - calculate new font size for width - $specialWidth height $specialHeight")
        var foundNewMeasurements = false

        //Find best Height
        for (i in 2..200) {
            val testSize = i
            // A fresh TextView on each step keeps measuring away from this view's own layout; its
            // textSize setter uses sp, like super.setTextSize(Float).
            val textView = TextView(context)
            textView.text = exampleString

            textView.textSize = testSize.toFloat()

            //And set maximum available width based on view instantiations
            textView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST))
            val textWidth = textView.measuredWidth
            val textHeight = textView.measuredHeight

            // The first size whose measured width reaches the padded width marks the limit, and
            // one size smaller is kept: reaching the width at 24 caches and applies 23.
            if (textWidth >= specialWidth) {
                maxTextSizeForWidth = testSize - 1
                foundNewMeasurements = true
            }

            if (textHeight >= specialHeight) {
                maxTextSizeForHeight = testSize - 1
                foundNewMeasurements = true
            }

            if (foundNewMeasurements) {
                // The width wins when both limits are hit on the same step. If no size up to 200
                // reaches either limit, the loop ends and the text size is left unchanged.
                if (maxTextSizeForWidth != 0) {
                    // Safe calls skip caching when setCaches has not supplied arrays.
                    widthToTextSize?.put(specialWidth, maxTextSizeForWidth)
                    heightToTextSize?.put(specialWidth, textHeight)
                    //Return next size smallest (safety factor)
                    super.setTextSize(maxTextSizeForWidth.toFloat())
                    return
                }
                if (maxTextSizeForHeight != 0) {
                    textSizeToHeight?.put(specialHeight, maxTextSizeForHeight)
                    textSizeToWidth?.put(specialHeight, textWidth)
                    //Return next size smallest (safety factor)
                    super.setTextSize(maxTextSizeForHeight.toFloat())
                    return
                }
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A non-clickable view returns false, so the touch is left for its parents.
        return if (!isClickable) {
            false
        } else super.onTouchEvent(event)
    }

    //This must not be called externally
    override fun setTextSize(size: Float) {
        // Internal sizing calls super.setTextSize directly, so only outside calls land here, and
        // they are dropped.
        Timber.tag(logTag).d("This is auto scaling - calling this does nothing")
    }

    /**
     * The given arrays themselves are kept, not copies, so views handed the same arrays share
     * sizes found by any of them. Passing null for an argument turns that cache off.
     */
    fun setCaches(widthToTextSize: SparseIntArray?, heightToTextSize: SparseIntArray?, textSizeToHeight: SparseIntArray?, textSizeToWidth: SparseIntArray?) {
        this.widthToTextSize = widthToTextSize
        this.heightToTextSize = heightToTextSize
        this.textSizeToHeight = textSizeToHeight
        this.textSizeToWidth = textSizeToWidth
    }
}
