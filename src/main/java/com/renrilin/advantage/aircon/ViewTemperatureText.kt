package com.renrilin.advantage.aircon

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.ezone.R

/**
 * Used to display and manage the temperature text on the zone screen
 * This text view will scale to fill the entire width of the view
 * and it will position and layout text into centered positions within its parent
 */
class ViewTemperatureText @JvmOverloads
constructor (context: Context,
             attrs: AttributeSet? = null,
             defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr)
{
    private var textSize:Float = 0f
    private val degreeBounds: Rect = Rect()
    private val valueBounds: Rect = Rect()
    private val myZoneBounds: Rect = Rect()
    private var temperature:String = "22"
    private var myZoneFontSize: Float = 1.0F
    private val dividerFactor: TypedValue = TypedValue()

    companion object {
        private val smallScale = 0.80f
        private val largeScale = 0.95f
        private val degreeScale = 0.5F
        private val degreeSymbol = "\u00B0"
    }

    var myZoneText:String = "myzone is"
        set(text) {
            field = text
            invalidate()
        }

    private var textColor: Int = resources.getColor(R.color.background)
    val currentTextColor: Int
    get() { return textColor }

    private val myZoneTextColor: Int = resources.getColor(R.color.darkgrey)
    private val thinTypeface: Typeface = Typeface.create(Typeface.createFromAsset(context.assets,
            "fonts/Roboto-Thin.ttf"), Typeface.NORMAL)
    private val lightTypeface = Typeface.create(Typeface.createFromAsset(context.assets,
        "fonts/Roboto-Light.ttf"), Typeface.NORMAL)
    private val textPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        textPaint.typeface = thinTypeface
        // Views more than twice as wide as tall may use 95% of each dimension, others 80%; e.g.
        // 400x150 allows 380 px width.
        val targetScale = if (width > height * 2) largeScale else smallScale
        // fix the size of the my zone text to our standard setting for this view
        textPaint.textSize = myZoneFontSize
        // Only the first 11 characters, "MyZone is g", are measured, so the height includes the
        // descender.
        textPaint.getTextBounds("MyZone is ggg", 0, 11, myZoneBounds)
        textSize = 0f
        // Steps one pixel at a time from 0. This leaves textSize at the first size whose bounds
        // pass either limit, or 601 if none do.
        while (textSize <= 600f) {  // work out the largest text size that fits on screen
            // measure the width of the temperature and text
            textPaint.textSize = textSize
            textPaint.getTextBounds(degreeSymbol, 0, 1, degreeBounds)
            // The fixed sample "24" is measured, so the chosen size does not change with the
            // displayed value.
            textPaint.getTextBounds("24", 0, 2, valueBounds)
            val fullWidth = degreeBounds.width() + valueBounds.width()
            // The height budget stacks the MyZone line, the degree symbol and the value.
            val fullHeight = myZoneBounds.height() + degreeBounds.height() + valueBounds.height()
            if ((fullWidth) > (width * targetScale)) {
                break
            }
            if (fullHeight > (height * targetScale)) {
                break
            }
            textSize++
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        textPaint.color = textColor
        // Both draw positions use the bounds measured in onSizeChanged for "24", not the current
        // temperature string.
        textPaint.textSize = textSize
        textPaint.typeface = thinTypeface
        // draw the temperature value in thin font
        canvas.drawText(temperature,
                ((width - valueBounds.width() - degreeBounds.width()) / 2).toFloat(),
                ((height + valueBounds.height()) / 2).toFloat(),
                textPaint)

        // draw the degree symbol next to the temperature in light font
        textPaint.textSize = textSize * degreeScale
        textPaint.typeface = lightTypeface
        textPaint.isLinearText = true
        textPaint.isSubpixelText = true
        canvas.drawText(
                degreeSymbol,
                ((width + valueBounds.width() - degreeBounds.width()) / 2).toFloat(),
                (height / 2).toFloat(),
                textPaint)


        // draw the my zone text below the temperature
        textPaint.color = myZoneTextColor
        textPaint.textSize = myZoneFontSize
        textPaint.typeface = Typeface.SANS_SERIF
        // work out where to draw the textblock so its below everything
        val textStartYAxis = valueBounds.height().toFloat() + myZoneBounds.height().toFloat() + (height - valueBounds.height().toFloat() - myZoneBounds.height()) * (dividerFactor.let {
            resources.getValue(R.dimen.myzone_spacing_divider_y_axis, it, true)
            it.getFloat()
        })
        resources.getValue(R.dimen.myzone_spacing_divider_x_axis, dividerFactor, true)
        // This overwrites the sample bounds from onSizeChanged with the current text measured at
        // myZoneFontSize.
        textPaint.getTextBounds(myZoneText, 0, myZoneText.length, myZoneBounds)
        // The text is centred, then shifted left by a fraction of the degree width.
        val myZoneXStart = (width.toFloat() - myZoneBounds.width().toFloat()) / 2f - degreeBounds.width()/(if (AppUtils.isAnywair()) 3.0f else 2.5f)
        canvas.drawText(myZoneText, myZoneXStart, textStartYAxis, textPaint)
    }

    fun setText(text: String) {
        temperature = text
        invalidate()
    }

    fun setTextColor(color: Int) {
        textColor = color
        invalidate()
    }


    // This runs after the property initializers, so myZoneFontSize holds 1.0 until this point.
    init {
        myZoneFontSize = resources.getDimensionPixelSize(R.dimen.mode_screen_my_zone_text_size).toFloat()
    }
}
