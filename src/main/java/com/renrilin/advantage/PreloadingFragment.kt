/*
 * Base fragment that, when attached to ActivityMain, keeps that activity as its PreloadListener so
 * subclasses can call onPreloadingContinue.
 */
package com.renrilin.advantage

import android.content.Context

open class PreloadingFragment : BaseControlFragment() {
    var listener: PreloadListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ActivityMain) {
            listener = context as PreloadListener
        }
    }


    interface PreloadListener {
        fun onPreloadingContinue()
    }
}
