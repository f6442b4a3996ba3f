/*
 * Fills a launcher page with a grid of app tiles from the AppItemViewModel scoped to the activity.
 * AppListFragment reads the same instance, so a show/hide change made there reaches this grid
 * through the same LiveData. Taps are left to AppListAdapter.
 */
package com.renrilin.advantage.launcher.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.launcher.adapter.AppListAdapter
import com.renrilin.advantage.launcher.livedata.AppItemViewModel
import com.renrilin.advantage.launcher.tools.Utility
import com.renrilin.advantage.launcher.views.LockableViewPager

/** Drawer page 7: the apps chosen to be shown, in a grid; a tap starts the app. */
class AppGridFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.launcher_recycler, container, false)
        // The grid page hides the title that launcher_recycler holds; the other pages that use the
        // layout set their own text.
        view.findViewById<View>(R.id.launcherPageTitle).visibility = View.GONE
        val adapter = AppListAdapter(requireActivity(), R.layout.launcher_app_grid_item)
        view.findViewById<RecyclerView>(R.id.launcherRecycler).let {
            // The column count comes from the screen width and a 100-unit cell. maxOf keeps at
            // least one column, because GridLayoutManager rejects a span count below one.
            it.layoutManager = GridLayoutManager(requireContext(), maxOf(1, Utility.calculateColumnCount(requireContext(), 100f)))
            it.adapter = adapter
        }
        val viewModel = ViewModelProvider(requireActivity()).get(AppItemViewModel::class.java)
        // Only items with isShown reach the adapter. Each emission replaces the grid's whole list,
        // and viewLifecycleOwner stops updates once the view is destroyed.
        viewModel.appItems.observe(viewLifecycleOwner, Observer { items -> adapter.setItems(items.filter { it.isShown }) })
        // Brings the stored list in line with the installed apps that assets/applist.json names
        viewModel.cleanup()
        return view
    }

    companion object {
        /**
         * The page position is kept in the arguments under Utility.ARG_POSITION.
         */
        fun newInstance(position: Int, pager: LockableViewPager?) =
            AppGridFragment().apply { arguments = Bundle().apply { putInt(Utility.ARG_POSITION, position) } }
    }
}
