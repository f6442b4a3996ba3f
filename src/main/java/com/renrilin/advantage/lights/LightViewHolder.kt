package com.renrilin.advantage.lights

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.AppState
import org.koin.java.KoinJavaComponent

/**
 * Base ViewHolder for rows in the lights lists.
 */
abstract class LightViewHolder(view: View?) : RecyclerView.ViewHolder(view!!),
    View.OnClickListener {
    protected val appSettings: AppState = KoinJavaComponent.get(
        AppState::class.java
    )

    /**
     * Subclasses receive the row's adapter position and look the item up themselves.
     */
    abstract fun bind(favouritePosition: Int)
}

/** The MyPlace light tile's base (things/LightViewHolder): the lights row holder. */
typealias LightViewHolderBase = LightViewHolder
