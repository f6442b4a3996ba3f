package com.renrilin.advantage.things

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.BaseControlFragment
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore

/**
 * MyPlace home: the pinned light groups and thing groups with their lights and things
 * (ThingsSummaryAdapter), each group's header across the whole row.
 */
class FragmentThingsSummary : BaseControlFragment() {
    private var adapter: ThingsSummaryAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_things_summary, container, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view_things_summary)
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val layoutManager = GridLayoutManager(requireContext(),
            resources.getInteger(if (landscape) R.integer.number_things_horizontal else R.integer.number_things_portrait))
        val summaryAdapter = ThingsSummaryAdapter()
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int = when (summaryAdapter.getItemViewType(position)) {
                4, 12 -> layoutManager.spanCount
                else -> 1
            }
        }
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = summaryAdapter
        adapter = summaryAdapter
        return view
    }

    override fun onResume() {
        super.onResume()
        // The rows follow the pins, which change without the store hearing of it: the store takes
        // the rows as they are now, so its next change is told against what this list shows.
        synchronized(MasterStore::class.java) { MasterStore.getInstance().stores.myPlaceFavourites.refresh() }
        adapter?.registerFavouriteListener()
        adapter?.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()
        adapter?.unregisterFavouriteListener()
    }
}
