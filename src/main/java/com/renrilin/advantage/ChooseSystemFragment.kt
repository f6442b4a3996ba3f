/*
 * Shows up to ten systems in fixed slots and starts a connection to the one the user taps.
 * onCreateView binds each slot's layout, name view and hidden description view into sparse arrays
 * keyed by slot number 1 to 10. onResume takes a copy of the stored systems, registers the
 * discovery receiver and fills the slots; each discovery broadcast refills them until onPause
 * unregisters. The slot number links a clicked name view, through its tag, to the hidden view
 * whose tag holds the system id, and to systemType, which onClick uses to choose a remote or local
 * connection.
 */
package com.renrilin.advantage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.drawable.Animatable
import android.os.Bundle
import android.util.SparseArray
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renrilin.advantage.data.DataCache
import com.renrilin.advantage.data.DeviceRecord
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.firebase.FireAuthManager
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.libraryairconlightjson.ErrorLogger
import org.koin.java.KoinJavaComponent
import timber.log.Timber
import java.lang.ref.WeakReference

class ChooseSystemFragment : BaseControlFragment(), View.OnClickListener {

    private var llSystemList: View? = null
    /**
     * Copy taken in onResume, keyed by the same id that populateSystemList writes into the hidden
     * description view tags.
     */
    private var systems: HashMap<String, DeviceRecord>? = null
    private var findingSystemText: TextView? = null

    /**
     * Keyed by slot number 1 to 10, as are the other two view arrays; bindSystemSlot fills them
     * and populateSystemList reads them by index.
     */
    private val layoutSystems = SparseArray<View>(10)
    private val textViewSystemIps = SparseArray<TextView>(10)
    private val textViewSystemNames = SparseArray<TextView>(10)
    private val dataReceiver = SystemDiscoveredReceiver(this)

    /**
     * Kind of each filled slot; onClick takes the remote path only for TYPE_DISCOVERED. append
     * replaces the value when a slot is refilled.
     */
    private val systemType = SparseIntArray()

    /**
     * The fragment is held weakly, so a registered receiver does not keep it reachable; once it is
     * collected, broadcasts are ignored.
     */
    private class SystemDiscoveredReceiver internal constructor(fragament: ChooseSystemFragment) : BroadcastReceiver() {
        private val fragmentRef: WeakReference<ChooseSystemFragment> = WeakReference(fragament)

        override fun onReceive(context: Context, intent: Intent) {
            val fragment = fragmentRef.get() ?: return
            val action = intent.action
            if (action != null) {
                if (action == "com.renrilin.advantage.systemDiscovered") {
                    Timber.d("systemDiscovered")
                    fragment.populateSystemList()
                }
            } else {
                Timber.d("Warning null intent.getAction")
            }
        }
    }

    /**
     * Fills slots upward from 1, stopping after slot 10. Copied systems come first, showing the
     * cached name and TYPE_LOCAL when DataCache also holds the id. Cache-only ids then take the
     * remaining slots. When both loops finish, i is one past the last filled slot.
     */
    private fun populateSystemList() {
        var i = 1
        val ids = ArrayList<String>()
        val dataCache = KoinJavaComponent.get<DataCache>(DataCache::class.java)
        if (this.systems != null) {
            val discoveredIds = this.systems!!.keys
            for (id in discoveredIds) {
                Timber.d("Testing " + id)
                ids.add(id)
                val localData = dataCache.get(id)
                if (localData == null) {
                    textViewSystemNames.get(i).text = this.systems!![id]!!.name
                    textViewSystemIps.get(i).tag = id
                    systemType.append(i, TYPE_DISCOVERED)
                } else {
                    Timber.d("Local found " + id)
                    textViewSystemNames.get(i).text = localData.system.name
                    textViewSystemIps.get(i).tag = id
                    systemType.append(i, TYPE_LOCAL)
                }
                layoutSystems.get(i).visibility = View.VISIBLE
                findingSystemText!!.visibility = View.GONE
                i++
                if (i > 10) break
            }
        }

        val cachedIds = dataCache.keys
        for (id in cachedIds) {
            // Skipping ids shown by the first loop gives a system that is both discovered and
            // cached only one slot.
            if (ids.contains(id))
                continue
            if (i >= 11)
                break
            val localData = dataCache.get(id)
            Timber.d("Local found " + id)
            textViewSystemNames.get(i).text = localData!!.system.name
            textViewSystemIps.get(i).tag = id
            systemType.append(i, TYPE_LOCAL)
            layoutSystems.get(i).visibility = View.VISIBLE
            findingSystemText!!.visibility = View.GONE
            i++
        }

        // Last System Position, so hide the remaining rows
        val systemsPosition = i - 1
        // Empty slots are hidden by grid row: four slots per row in landscape, two in portrait.
        // Slots in the last filled row, and slots in the first landscape row or the first three
        // portrait rows, stay INVISIBLE and keep their space; the rest become GONE.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val currentRow = (systemsPosition - 1) / 4
            while (i <= 10) {
                val thisRow = (i - 1) / 4
                if (thisRow != currentRow && i > 4)
                    layoutSystems.get(i).visibility = View.GONE
                else
                    layoutSystems.get(i).visibility = View.INVISIBLE
                i++
            }
        } else {
            // Example with three systems in portrait: i is 4 and currentRow is 1. Slot 4 shares
            // row 1, and slots 5 and 6 pass i <= 6, so they stay INVISIBLE; slots 7 to 10 become
            // GONE. With no systems, (0 - 1) / 2 truncates to 0.
            val currentRow = (systemsPosition - 1) / 2
            while (i <= 10) {
                val thisRow = (i - 1) / 2
                if (thisRow != currentRow && i > 6)
                    layoutSystems.get(i).visibility = View.GONE
                else
                    layoutSystems.get(i).visibility = View.INVISIBLE
                i++
            }
        }
        llSystemList!!.requestLayout()
    }

    /**
     * The name view gets this fragment as its click listener and the slot number as its tag. The
     * description view is hidden and only carries the system id in its tag.
     */
    private fun bindSystemSlot(view: View, systemNumber: Int, resourceID: Int) {
        val systemSlot = view.findViewById<View>(resourceID)
        layoutSystems.append(systemNumber, systemSlot)
        val systemName = systemSlot.findViewById<TextView>(R.id.txtSystemName)
        systemName.setOnClickListener(this)
        systemName.tag = systemNumber
        textViewSystemNames.append(systemNumber, systemName)

        val systemIpAddress = systemSlot.findViewById<TextView>(R.id.txtSystemDesc)
        textViewSystemIps.append(systemNumber, systemIpAddress)
        systemIpAddress.visibility = View.GONE
    }

    companion object {
        private val TAG = ChooseSystemFragment::class.java.name

        private const val TYPE_DISCOVERED = 1
        private const val TYPE_LOCAL = 2
    }


    /**
     * Undoes the registration made in onResume; an IllegalArgumentException is logged rather than
     * thrown.
     */
    override fun onPause() {
        super.onPause()
        try {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(dataReceiver)
        } catch (e: IllegalArgumentException) {
            ErrorLogger.logError(e)
        }

    }

    override fun onResume() {
        super.onResume()
        this.systems = StoredSystems.getInstance(requireContext()).systemsCopy

        // populateSystemList hides this text again as soon as it fills a slot.
        if (tabletInfo.isAaConfigFound()) {
            findingSystemText!!.visibility = View.VISIBLE
        } else {
            findingSystemText!!.visibility = View.GONE
        }
        // The receiver is registered before the list is filled, so a system found meanwhile is
        // either read here or announced to the receiver. Later discovery broadcasts refill the
        // same slots.
        val filter = IntentFilter("com.renrilin.advantage.systemDiscovered")
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(dataReceiver, filter)
        populateSystemList()
    }

    /**
     * A TYPE_DISCOVERED slot with a non-empty rid connects remotely: it joins the poller, clears
     * the stores under the MasterStore lock, sets the remote id and sets updateState to 4. Any
     * other slot with an id works only inside ActivityMain. There it blocks Firebase, sets
     * updateState to 1 and connects to the cached system, or dispatches FragmentLoading when the
     * cache has none.
     */
    override fun onClick(view: View) {
        val systemNameControl = view.tag as Int?
        if (systemNameControl != null) {
            val activity = activity
            val systemIpControl = textViewSystemIps[systemNameControl]
            val systemIpAddress = systemIpControl.tag as String?
            val selectedDevice = this.systems!![systemIpAddress]

            val remoteId = selectedDevice?.rid

            var foundRemote = false
            if (systemType[systemNameControl] == TYPE_DISCOVERED && selectedDevice != null && remoteId != null && remoteId.isNotEmpty()) {
                foundRemote = true
            }

            if (foundRemote) {
                PollingThread.joinPoller()
                synchronized(MasterStore::class.java) {   MasterStore.getInstance().stores.clearAllDataStores() }

                KoinJavaComponent.get<FireAuthManager>(FireAuthManager::class.java).setRemoteId(remoteId!!)
                MasterStore.updateState.set(4)
                AppUtils.dispatchActivityAction(activity, "FragmentLoading", 0)
            } else if (systemIpAddress != null) {
                val foundLocal = KoinJavaComponent.get<DataCache>(DataCache::class.java).get(systemIpAddress)
                if (activity is ActivityMain) {
                    KoinJavaComponent.get<ApiClient?>(ApiClient::class.java)?.setFirebaseBlocked(true)
                    MasterStore.updateState.set(1)
                    if (foundLocal != null) {
                        activity.connectToLocalSystem(foundLocal)
                    } else {
                        AppUtils.dispatchActivityAction(activity, "FragmentLoading", 0)
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_choose_system, container, false)
        // Clearing first makes every slot refer to a view from this inflation, not from an earlier
        // view of the same instance.
        layoutSystems.clear()
        textViewSystemNames.clear()
        textViewSystemIps.clear()
        bindSystemSlot(view, 1, R.id.system_select_1)
        bindSystemSlot(view, 2, R.id.system_select_2)
        bindSystemSlot(view, 3, R.id.system_select_3)
        bindSystemSlot(view, 4, R.id.system_select_4)
        bindSystemSlot(view, 5, R.id.system_select_5)
        bindSystemSlot(view, 6, R.id.system_select_6)
        bindSystemSlot(view, 7, R.id.system_select_7)
        bindSystemSlot(view, 8, R.id.system_select_8)
        bindSystemSlot(view, 9, R.id.system_select_9)
        bindSystemSlot(view, 10, R.id.system_select_10)

        val versionText = view.findViewById<TextView>(R.id.aa_version_text)
        versionText.text = "v15.1476 "

        llSystemList = view.findViewById<View>(R.id.system_list)
        llSystemList!!.requestLayout()

        findingSystemText = view.findViewById<TextView>(R.id.finding_system_text)
        val myplaceLogo = view.findViewById<ImageView>(R.id.myplace_logo)
        val drawable = myplaceLogo.drawable
        if (drawable is Animatable) {
            val animatable = drawable as Animatable

            animatable.start()

        }

        if (AppUtils.isAnywair) {
            view.findViewById<View>(R.id.aa_logo).visibility = View.INVISIBLE
        }

        return view
    }

}
