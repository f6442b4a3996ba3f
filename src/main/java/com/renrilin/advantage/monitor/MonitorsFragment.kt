package com.renrilin.advantage.monitor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.BaseControlFragment
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import timber.log.Timber

/**
 * The monitors list (MonitorAdapter) of the aircon, lights and things monitor screens. Tapping a
 * monitor shows its summary (when it is active and what it does). The code holds no monitor
 * editor, so edit and add stop after the activation check their rows make.
 */
class MonitorsFragment : BaseControlFragment(), MonitorViewHolder.MonitorClickListener {
    private var adapter: MonitorAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_monitors, container, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view_monitors)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        adapter = MonitorAdapter(this)
        recyclerView.adapter = adapter
        return view
    }

    override fun onResume() {
        super.onResume()
        adapter?.startListening()
        adapter?.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()
        adapter?.stopListening()
    }

    override fun onMonitorSelected(position: Int) {
        val summary = synchronized(MasterStore::class.java) {
            MasterStore.getInstance().stores.monitorStore.getMonitorAtPosition(position)?.monitorSummary
        }
        AppUtils.dispatchActivityMessage(activity, summary)
    }

    override fun onMonitorEdit(position: Int) {
        Timber.d("No monitor editor for monitor row $position")
    }
}
