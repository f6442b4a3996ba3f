/*
 * Picks its own font size each time the view gets a non-zero size. It first looks up sizes cached
 * by drawable width and by drawable height and uses the smaller hit. Otherwise it measures a
 * throwaway TextView that holds sample text, at sizes 2 to 200, until the text fills the width or
 * the height. It then applies one size below that and caches it for the dimension that was filled.
 * Callers supply the caches through setSizeCaches, and outside calls to setTextSize(Float) are
 * ignored.
 */
package com.renrilin.advantage

import android.content.Context
import android.util.AttributeSet
import android.util.SparseIntArray
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.renrilin.advantage.ezone.R
import timber.log.Timber

abstract class AutoScaleTextView2 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(
    context, attrs, defStyleAttr
) {
    /**
     * Filled from the styled attribute in init, and may be null when the attribute is absent, in
     * which case exampleString falls back.
     */
    private var exampleText: String? = ""

    private val logTag: String
        get() = javaClass.simpleName

    /**
     * Keys are drawable sizes in pixels and values are text sizes passed to setTextSize(Float),
     * which are sp. A null map turns off caching for that dimension.
     */
    private var widthSizes: SparseIntArray? = null
    private var heightSizes: SparseIntArray? = null

    /**
     * The arrays are stored as given, so several views handed the same arrays share sizes. Changes
     * apply on the next onSizeChanged.
     */
    fun setSizeCaches(widthSizes: SparseIntArray?, heightSizes: SparseIntArray?) {
        this.widthSizes = widthSizes
        this.heightSizes = heightSizes
    }

    /**
     * A no-op, so that only onSizeChanged, through super.setTextSize, sets the size.
     */
    override fun setTextSize(size: Float) {
        Timber.tag(logTag).d("This is auto scaling - calling this does nothing")
    }

    /**
     * A view that is not clickable reports touches as unhandled, so they pass on to its parent.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (!isClickable) {
            false
        } else super.onTouchEvent(event)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        Timber.tag(logTag).d("onSizeChanged")
        if (h != 0 && w != 0) {
            val drawableWidthForWordWrap = w - paddingRight - paddingLeft
            val drawableHeightForWordWrap = h - paddingTop - paddingBottom
            // -1 means no cached size was found yet.
            var textSize = -1
            // A missing cache counts as a found key (index 0)
            var indexOfKey = if (widthSizes != null) {
                widthSizes!!.indexOfKey(drawableWidthForWordWrap)
            } else 0
            if (indexOfKey >= 0 && widthSizes != null) {
                textSize = widthSizes!![drawableWidthForWordWrap]
            }
            if (heightSizes != null) {
                indexOfKey = heightSizes!!.indexOfKey(drawableHeightForWordWrap)
            }
            // When both caches hit, the smaller size wins: width 30 and height 24 give 24.
            if (indexOfKey >= 0 && heightSizes != null) {
                val heightTextSize = if (heightSizes != null) {
                    heightSizes!![drawableHeightForWordWrap]
                } else 0
                if (textSize == -1 || heightTextSize < textSize) {
                    textSize = heightTextSize
                }
            }
            if (textSize != -1) {
                super.setTextSize(textSize.toFloat())
                return
            }
            Timber.tag(logTag).d("onSizeChanged - calculate new font size for width - " +
                        drawableWidthForWordWrap + " height " +
                        drawableHeightForWordWrap
            )
            // The probe is measured against the full w and h, but compared with the padded sizes.
            // If size 18 first reaches the drawable width, 17 is applied and cached under that
            // width. If no size reaches either limit, nothing changes and nothing is cached.
            for (i in 2..200) {
                val testView = TextView(context)
                testView.text = exampleString
                testView.textSize = i.toFloat()
                testView.measure(
                    View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST)
                )
                val measuredWidth = testView.measuredWidth
                val measuredHeight = testView.measuredHeight
                // Width is tested first, so when both limits are reached at once only the width
                // cache gets the entry.
                if (measuredWidth >= drawableWidthForWordWrap) {
                    val result = i - 1
                    if (widthSizes != null) {
                        widthSizes!!.put(drawableWidthForWordWrap, result)
                    }
                    super.setTextSize(result.toFloat())
                    return
                } else if (measuredHeight >= drawableHeightForWordWrap) {
                    val result = i - 1
                    if (heightSizes != null) {
                        heightSizes!!.put(drawableHeightForWordWrap, result)
                    }
                    super.setTextSize(result.toFloat())
                    return
                }
            }
        }
    }

    private val exampleString: String
        get() = exampleText ?: "Lpwing Room Ea)"

    init {
        val a = context.theme.obtainStyledAttributes(
            attrs, R.styleable.ViewScaledText, 0, 0
        )
        try {
            // Index 0 is the first attribute in R.styleable.ViewScaledText. The recycle in finally
            // returns the TypedArray even if reading fails.
            exampleText = a.getString(0)
        } finally {
            a.recycle()
        }
    }
}
