/*
 * Scales a text view's font so a sample string fits the view's inner area, and works the size out
 * again whenever the view gets a nonzero size. onSizeChanged first checks two optional caches, one
 * keyed by inner width and one by inner height, which setFontSizeCaches installs. On a miss it
 * measures throwaway TextViews at rising sizes and stores the result. Sizes are applied through
 * super.setTextSize, because this class's own setTextSize ignores its callers.
 */
package com.renrilin.advantage

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.util.SparseIntArray
import android.view.MotionEvent
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.renrilin.advantage.ezone.R
import timber.log.Timber

abstract class AutoScaleAppCompatTextView : AppCompatTextView {

    constructor(context: Context) : this(context, null) {
        this.paintFlags = (this.paintFlags or Paint.LINEAR_TEXT_FLAG) or  Paint.SUBPIXEL_TEXT_FLAG
    }
    constructor(context: Context, attrs:AttributeSet?) : this(context, attrs,0) {
        this.paintFlags = (this.paintFlags or Paint.LINEAR_TEXT_FLAG) or  Paint.SUBPIXEL_TEXT_FLAG
    }
    constructor(context: Context, attrs:AttributeSet?, defStyle:Int) : super(context,attrs,defStyle) {
        this.paintFlags = (this.paintFlags or Paint.LINEAR_TEXT_FLAG) or  Paint.SUBPIXEL_TEXT_FLAG
        // getString returns null when the attribute is absent. That null overwrites the
        // empty-string initializer, which has already run, and makes getExampleString fall back to
        // its built-in sample.
        val styleArray = context.theme.obtainStyledAttributes(attrs,R.styleable.ViewScaledText,0,0)
        try {
            exampleText = styleArray.getString(0)
        } finally {
            styleArray.recycle()
        }
    }

    /**
     * Maps an inner width to the largest size found to fit; while this is null, nothing is looked
     * up or stored for widths.
     */
    private var widthFontSizes:SparseIntArray? = null
    private var heightFontSizes:SparseIntArray? = null
    private var exampleText:String?=""

    fun setFontSizeCaches(widthFontSizes:SparseIntArray?,heightFontSizes:SparseIntArray?) {
        this.widthFontSizes = widthFontSizes
        this.heightFontSizes = heightFontSizes
    }

    protected open fun getExampleString():String? {
        return exampleText ?: "Lpwing Room Ea)"
    }

    protected fun getLogTag():String {
        return this::class.java.simpleName
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        Timber.tag(getLogTag()).d("onSizeChanged")
        if ((h != 0) && (w != 0)) {

            val localWidth = w - this.paddingRight - this.paddingLeft
            val localHeight = h - this.paddingTop - this.paddingBottom

            // A negative index means a miss, and a null cache also counts as a miss through -1.
            val cachedWidthIndex = widthFontSizes?.indexOfKey(localWidth) ?: -1
            // without a height cache the width lookup result decides
            val cachedHeightIndex = heightFontSizes?.indexOfKey(localHeight) ?: cachedWidthIndex
            var fontsize = -1
            if ((cachedWidthIndex >= 0) && (cachedHeightIndex >= 0)) {
                fontsize = widthFontSizes?.get(localWidth) ?: -1
            }
            // A height hit can stand alone or lower a width hit. With width cache {300: 20} and
            // height cache {100: 15}, a 300 by 100 inner area gets 15, and so does a 250 by 100
            // one.
            if (cachedHeightIndex >= 0) {
                val possibleFontSize = heightFontSizes?.get(localHeight) ?: fontsize
                if ((fontsize == -1) || (possibleFontSize < fontsize)) {
                    fontsize = possibleFontSize
                }
            }
            if (fontsize != -1) {
                super.setTextSize(fontsize.toFloat())
                return
            } else {
                Timber.tag(getLogTag()).d("onSizeChanged - calculate new font size for width - " + localWidth.toString() + " height " + localHeight.toString()
                )
                // Each probe is measured at most w by h. The first size whose probe reaches the
                // inner width (checked first) or the inner height is one too big, so one less is
                // applied and cached. If size 24 reaches 300 wide against an inner width of 300,
                // then 23 is stored under 300. If no size up to 200 reaches a bound, the text size
                // stays as it was.
                for (i in 2..200) {
                    val textView = TextView(context)
                    textView.text = getExampleString()
                    textView.textSize = i.toFloat()
                    textView.measure(
                        MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST)
                    )
                    val textWidth = textView.measuredWidth
                    val textHeight = textView.measuredHeight
                    if (textWidth >= localWidth) {
                        val newFontSize = i - 1
                        widthFontSizes?.put(localWidth, newFontSize)
                        super.setTextSize(newFontSize.toFloat())
                        return
                    } else if (textHeight >= localHeight) {
                        val newFontSize = i - 1
                        heightFontSizes?.put(localHeight, newFontSize)
                        super.setTextSize(newFontSize.toFloat())
                        return
                    }
                }
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return super.onTouchEvent(event)
    }


    override fun setTextSize(size: Float) {
        Timber.tag(getLogTag()).d("This is auto scaling - calling this does nothing")
    }

}
