/*
 * Lists every stored app item, hidden ones included, in a single column under a title, so the user
 * can choose which apps the grid page shows. It observes the same activity-scoped AppItemViewModel
 * as AppGridFragment.
 */
package com.renrilin.advantage.launcher.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.launcher.adapter.AppListAdapter
import com.renrilin.advantage.launcher.livedata.AppItemViewModel
import com.renrilin.advantage.launcher.tools.Utility
import com.renrilin.advantage.launcher.views.LockableViewPager

/** Drawer page 8 (app settings): every listed app with a checkbox that shows or hides it. */
class AppListFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.launcher_recycler, container, false)
        // Same shared layout as the grid page, but here its title is set instead of hidden.
        view.findViewById<TextView>(R.id.launcherPageTitle).setText(R.string.launcher_apps_select_title)
        // Same adapter class as the grid page, given the list row layout instead of the grid tile.
        val adapter = AppListAdapter(requireActivity(), R.layout.app_drawer_package_item_list)
        view.findViewById<RecyclerView>(R.id.launcherRecycler).let {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = adapter
        }
        // Unlike the grid page, the list is not filtered, so hidden apps stay listed. Each
        // emission replaces the adapter's items.
        ViewModelProvider(requireActivity()).get(AppItemViewModel::class.java)
            .appItems.observe(viewLifecycleOwner, Observer { adapter.setItems(it) })
        return view
    }

    companion object {
        /**
         * The page position is kept in the arguments under Utility.ARG_POSITION.
         */
        fun newInstance(position: Int, pager: LockableViewPager?) =
            AppListFragment().apply { arguments = Bundle().apply { putInt(Utility.ARG_POSITION, position) } }
    }
}
