/*
 * Scales the font the same way as AutoScaleAppCompatTextView, on top of the emoji-aware text view,
 * with the same two optional caches and the same measuring loop. It differs in three ways. The
 * probe views copy this view's paint flags. A cached height only lowers a size already cached for
 * the width. Touches are passed on unless the view is clickable.
 */
package com.renrilin.advantage

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.util.SparseIntArray
import android.view.MotionEvent
import android.widget.TextView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrilin.advantage.ezone.R
import timber.log.Timber

abstract class AutoScaleEmojiTextView : EmojiAppCompatTextView {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs,0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context,attrs,defStyleAttr) {
        // Turns on linear text and subpixel positioning; only this three-argument constructor does
        // so, and the shorter constructors delegate to it.
        this.paintFlags = (this.paintFlags or Paint.LINEAR_TEXT_FLAG) or  Paint.SUBPIXEL_TEXT_FLAG
        val styleArray = context.theme.obtainStyledAttributes(attrs,
                R.styleable.ViewScaledText,0,0)
        try {
            // A missing attribute yields null here, which makes exampleString fall back to its
            // default sample.
            exampleText = styleArray.getString(0)
        } finally {
            styleArray.recycle()
        }
    }

    private var widthFontSizes:SparseIntArray? = null
    private var heightFontSizes:SparseIntArray? = null
    private var exampleText:String?=""

    protected open val exampleString: String?
        get() = exampleText ?: "Lpwing Room Ea)"

    protected open fun getLogTag(): String = this::class.java.simpleName

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        Timber.tag(this.getLogTag()).d("onSizeChanged")
        if (h != 0 && w != 0) {
            val adjustedWidth = w - this.paddingRight - this.paddingLeft
            val adjustedHeight = h - this.paddingTop - this.paddingBottom
            val hasCachedWidth =  widthFontSizes?.indexOfKey(adjustedWidth) ?: 0 >= 0
            // without a height cache the width lookup result decides
            val hasCachedHeight =  heightFontSizes?.let { it.indexOfKey(adjustedHeight) >= 0 } ?: hasCachedWidth
            var fontsize = -1
            if (hasCachedWidth && hasCachedHeight) {
                fontsize = widthFontSizes?.get(adjustedWidth) ?: -1
            }
            if (hasCachedHeight) {
                val fontSizeFromHeight =  heightFontSizes?.get(adjustedHeight) ?: 0
                // Keyed by height alone, so valid only if the width allows it: below the size cached
                // for this width. Without that size the text is measured below.
                if (fontsize != -1 && fontSizeFromHeight < fontsize) {
                    fontsize = fontSizeFromHeight
                }
            }
            if (fontsize != -1) {
                super.setTextSize(fontsize.toFloat())
                return
            } else {
                Timber.tag(this.getLogTag()).d("onSizeChanged - calculate new font size for width - $adjustedWidth height $adjustedHeight")
                // With an inner height of 40, if size 31 first measures 40 or more tall while it
                // is still narrower than the inner width, then 30 goes into the height cache.
                // Padding at least as large as the view gives an inner width of zero or less,
                // which the first try at size 2 reaches, so the result is size 1.
                for (i in 2..200) {
                    val textView = TextView(this.context)
                    // Copies the paint flags so the probe is measured with the same paint as this
                    // view.
                    textView.paintFlags = this.paintFlags
                    textView.text = this.exampleString
                    textView.textSize = i.toFloat()
                    textView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST))
                    if (textView.measuredWidth >= adjustedWidth) {
                        val newFontSize = i-1
                        fontsize = newFontSize
                        widthFontSizes?.put(adjustedWidth, fontsize)
                        super.setTextSize(fontsize.toFloat())
                        return
                    }
                    if (textView.measuredHeight >= adjustedHeight) {
                        fontsize = i-1
                        heightFontSizes?.put(adjustedHeight, fontsize)
                        super.setTextSize(fontsize.toFloat())
                        return
                    }
                }
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // When the view is not clickable, && skips super.onTouchEvent and returns false, so the
        // event is not consumed and goes to the parent.
        return this.isClickable && super.onTouchEvent(event)
    }

    override fun setTextSize(size: Float) {
        Timber.tag(this.getLogTag()).d("This is auto scaling - calling this does nothing")
    }
    /**
     * Installs the caches that onSizeChanged reads and fills; a null cache is never written to.
     */
    fun setFontSizeCaches(widthFontSizes:SparseIntArray?,heightFontSizes:SparseIntArray?) {
        this.widthFontSizes = widthFontSizes
        this.heightFontSizes = heightFontSizes
    }

}
