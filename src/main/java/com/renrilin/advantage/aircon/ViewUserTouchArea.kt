package com.renrilin.advantage.aircon

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

/**
 * A transparent touch area laid over a button's look (a layout drawn beneath it): it takes the
 * clicks, and the look shows pressed while the area is.
 */
class ViewUserTouchArea @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private var buttonLook: LinearLayout? = null

    init {
        isClickable = true
    }

    fun setButtonLookLayout(layout: LinearLayout) {
        buttonLook = layout
    }

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        buttonLook?.isPressed = pressed
    }
}
