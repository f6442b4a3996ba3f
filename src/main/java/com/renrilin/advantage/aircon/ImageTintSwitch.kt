/*
 * Subclasses AutoScaleTextView2 only to hand its superclass two caches in init; the caches are
 * companion fields, so all ImageTintSwitch instances share one pair, apart from the other switch
 * classes.
 */
package com.renrilin.advantage.aircon

import android.content.Context
import android.util.AttributeSet
import android.util.SparseIntArray
import com.renrilin.advantage.AutoScaleTextView2

class ImageTintSwitch @JvmOverloads
constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : AutoScaleTextView2(context, attrs, defStyle) {
          companion object {
                private val fromColors = SparseIntArray()
                private val toColors = SparseIntArray()
          }
          init {
            super.setSizeCaches(fromColors, toColors)
          }
}
