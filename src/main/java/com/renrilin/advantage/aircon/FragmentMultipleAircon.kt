/*
 * Lists the aircons in a single-column grid through AirconAdapter, which is also given the layout
 * manager. The adapter's listener is registered in onResume, followed by a full redraw, and
 * unregistered in onPause. The list therefore tracks changes only while the screen is in front and
 * is redrawn whenever it returns.
 */
package com.renrilin.advantage.aircon

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.BaseControlFragment
import com.renrilin.advantage.ezone.R

/** The house's aircons (tag FragmentMultipleAircon), one AirconAdapter row each. */
class FragmentMultipleAircon : BaseControlFragment() {
    private lateinit var adapter: AirconAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_multiple_aircon, container, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.airconRecyclerView)
        // A span count of 1 makes the grid a single column.
        val layoutManager = GridLayoutManager(view.context, 1)
        recyclerView.layoutManager = layoutManager
        adapter = AirconAdapter(layoutManager)
        recyclerView.adapter = adapter
        return view
    }

    override fun onResume() {
        super.onResume()
        adapter.registerListener()
        // Redraws every row, which picks up changes made while the screen was paused.
        adapter.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()
        adapter.unregisterListener()
    }
}
