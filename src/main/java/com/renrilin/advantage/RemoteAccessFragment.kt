package com.renrilin.advantage

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.launcher.adapter.LauncherPagerAdapter
import com.renrilin.advantage.launcher.tools.Utility

/**
 * The screen of "FragmentRemoteAccess": the devices the system lets reach it from outside the
 * house, by name in the order of system.deviceIds (RemoteDeviceAdapter removes one). Its help page
 * is HelpFragment, which ActivityMain's help button shows.
 */
class RemoteAccessFragment : BaseControlFragment() {
    private var adapter: RemoteDeviceAdapter? = null
    private var fromMyView = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_remote_access, container, false)
        fromMyView = SharedPreferencesStore.previousFragment == "FRAGMENT_TAG_APPS_TAB_PACKAGE"
        val names = synchronized(MasterStore::class.java) {
            val system = MasterStore.getInstance().masterData.system
            system.deviceIds.orEmpty().mapTo(ArrayList()) { id -> system.deviceNames?.get(id) ?: id }
        }
        adapter = RemoteDeviceAdapter(names)
        view.findViewById<RecyclerView>(R.id.remote_device_list).let {
            it.layoutManager = LinearLayoutManager(context)
            it.adapter = adapter
        }
        view.findViewById<View>(R.id.btnBack).setOnClickListener {
            if (fromMyView) AppUtils.dispatchActivityAction(activity, "FRAGMENT_TAG_APPS_TAB_PACKAGE", 0)
            else AppUtils.dispatchActivityActionWithExtra(activity, "FragmentAdvancedSetup", 0, SharedPreferencesStore.getActionExtra())
        }
        return view
    }

    override fun onPause() {
        // Opened from MyView's settings page, however it is left it returns to that page of the
        // launcher pager (whose own onPause stored another page before this screen was shown).
        if (fromMyView) Utility.savePageIndex(context, Utility.PAGE_KEY, LauncherPagerAdapter.PAGE_9)
        super.onPause()
    }

    override fun onDestroyView() {
        adapter?.dismissDialog()
        super.onDestroyView()
    }
}
