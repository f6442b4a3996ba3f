/*
 * Shows the things in a vertical list whose adapter is created with the view and kept for the
 * resume and pause hooks. The adapter's rename listener is registered only between onResume and
 * onPause. A full refresh on each resume shows names changed while the list was not in front.
 */
package com.renrilin.advantage.things

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.BaseControlFragment
import com.renrilin.advantage.ezone.R

/**
 * The sensors and things to rename (ThingRenameAdapter), with their live controls; a row's name
 * opens FragmentThingsRenameSingleThing, Back the things setup.
 */
class FragmentThingsRename : BaseControlFragment() {
    /**
     * Null until onCreateView, so the hooks call through ?. and do nothing before then.
     */
    private var adapter: ThingRenameAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_things_rename, container, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view_things_rename)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        adapter = ThingRenameAdapter()
        recyclerView.adapter = adapter
        view.findViewById<View>(R.id.btnBack).setOnClickListener {
            AppUtils.dispatchActivityAction(activity, "FragmentThingsSetup", 0)
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        adapter?.registerRenameListener()
        adapter?.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()
        // Stops rename updates while another screen is in front.
        adapter?.unregisterRenameListener()
    }
}
