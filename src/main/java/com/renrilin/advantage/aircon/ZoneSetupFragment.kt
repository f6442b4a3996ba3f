/*
 * Shows up to ten zone tiles on a setup screen and keeps them in step with aircon data. Each tile
 * has a name button, a warning icon and two sensor icons. onCreateView stores each tile's views in
 * SparseArrays keyed by zone number 1 to 10. onResume registers a local broadcast receiver and
 * calls updateZoneCount, which refreshes each shown tile through updateZoneView. Broadcasts then
 * refresh single tiles or flash a sensor-press icon, which a delayed runnable hides again. Clicks
 * either navigate to other screens through AppUtils or open a self-closing error dialog, and
 * onPause unregisters the receiver and closes that dialog.
 */
package com.renrilin.advantage.aircon

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.SparseArray
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.BaseControlFragment
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.launcher.tools.Utility
import com.renrilin.advantage.uart.UartConfig
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask
import timber.log.Timber

/**
 * Acts as its own click listener for the back button, every zone button and every warning icon;
 * onClick tells them apart by view id and reads the zone number from the view tag.
 */
class ZoneSetupFragment : BaseControlFragment(), View.OnClickListener {
    /**
     * dialog, timer and isDialogShowing describe the one error dialog that can be open; onPause,
     * onResume, the OK button and the timer task all read them to close it.
     */
    private var dialog: Dialog? = null
    private var timer: Timer? = null
    private var isDialogShowing = false
    /**
     * Every array below is keyed by zone number 1 to 10 and filled by bindZoneViews, so lookups
     * elsewhere assume all ten keys exist.
     */
    private val constraintLayoutZones = SparseArray<ConstraintLayout>()
    private val zoneButtons = SparseArray<Button>()
    private val warningImages = SparseArray<ImageView>()
    private val sensorPairingStatusImages = SparseArray<ImageView>()
    private val sensorPairButtonPressImages = SparseArray<ImageView>()
    /**
     * Holds one runnable per zone that hides that zone's button-press image; the same instance is
     * reused, so removeCallbacks can cancel an earlier post of it.
     */
    private val clearSensorRunnables = SparseArray<ClearSensorStatusTask>()

    /**
     * Created once with the fragment, so the same instance is registered in onResume and
     * unregistered in onPause.
     */
    private val dataReceiver = DataReceiver(this)

    private class DataReceiver internal constructor(fragment: ZoneSetupFragment) :
        BroadcastReceiver() {

        // Holds the fragment weakly, so a registered receiver does not keep the fragment alive.
        private val fragmentRef: WeakReference<ZoneSetupFragment> =
            WeakReference<ZoneSetupFragment>(fragment)

        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts that arrive after the fragment has been collected are dropped.
            val fragment = fragmentRef.get() ?: return

            val action: String? = intent.action
            if (action != null) {
                when (action) {
                    "com.renrilin.advantage.systemDataUpdate" -> {
                        Timber.d("systemData changed - updating")
                        // this is included to detect any change in zones enabled
                        if (fragment.numberZones != AirconFunctions.getNumberOfZones()) {
                            fragment.updateZoneCount()
                        }
                    }
                    "com.renrilin.advantage.zoneDataUpdate" -> {
                        Timber.d("DBG zoneData changed - updating")
                        // A missing extra gives 0, which falls outside 1..10 and updates nothing.
                        val zoneNo: Int =
                            intent.getIntExtra("zoneNumber", 0)
                        if (zoneNo in 1..10) {
                            fragment.updateZoneView(zoneNo)
                        }
                        // With VAMS the whole grid is recalculated as well, because zones 1 and 2
                        // are hidden there and the zone count can change.
                        if (AppUtils.isVams()) {
                            fragment.updateZoneCount()
                        }
                    }
                    "com.renrilin.advantage.zoneSensorPairingMessageReceived" -> {
                        val airconUid =
                            intent.getStringExtra("airconUid")
                        val sensorUid = intent.getStringExtra("sensorUid")
                        val sensorMajorRev = intent.getIntExtra("sensorMajorRev", 0)
                        if (airconUid != null && sensorUid != null) {
                            Timber.tag(TAG).d(
                                "Zone sensor pairing message received, airconUID: $airconUid, sensorUID: $sensorUid, sensor" +
                                    " major rev: $sensorMajorRev"
                            )
                            // Takes the same MasterStore class lock that onClick uses when setting
                            // the selected zone.
                            synchronized(MasterStore::class.java) {
                                var zoneNumber: Int? = null
                                // currentAircon and its zones must be non-null at this point; the
                                // !! throws otherwise.
                                val zones = MasterStore.getInstance().currentAircon?.zones!!
                                for (zone in zones.values.filterNotNull()) {
                                    // look for the zone number where the sensor is used;
                                    // this assumes that the same sensor cannot appear twice
                                    // in the system
                                    val thisSensorUid = zone.sensorUid
                                    if (thisSensorUid != null && thisSensorUid == sensorUid) {
                                        zoneNumber = zone.number
                                        Timber.d("Sensor UID: $sensorUid, is used by zone $zoneNumber")
                                        break
                                    }
                                }
                                // Shows the press icon and restarts its clear timer: a pending
                                // hide is removed and a fresh one is posted. For example, presses
                                // at 0 ms and 2000 ms hide the icon at 5000 ms, not at 3000 ms.
                                zoneNumber?.let {
                                    fragment.sensorPairButtonPressImages[it].visibility =
                                        View.VISIBLE
                                    val mainInstance = ActivityMain.getInstance()
                                    if (mainInstance != null) {
                                        val runnable =
                                            fragment.clearSensorRunnables[it]
                                        if (runnable != null) {
                                            mainInstance.handler.removeCallbacks(runnable)
                                        }
                                        mainInstance.handler.postDelayed(
                                            runnable!!,
                                            delayMs.toLong()
                                        )
                                    }
                                }
                            }
                        } else {
                            Timber.d("Error - received incomplete/invalid sensor pairing message")
                        }
                    }
                }
            } else {
                Timber.d("Warning null intent.getAction")
            }
        }
    }

    /**
     * Holds the image weakly, so a hide still pending on the handler does not keep the view alive;
     * if the view has been collected, run does nothing.
     */
    private class ClearSensorStatusTask(imageView: ImageView) : Runnable {
        private val imageRef: WeakReference<ImageView> = WeakReference(imageView)

        override fun run() {
            val imageView = imageRef.get()
            imageView?.visibility = View.INVISIBLE
        }
    }

    /**
     * Starts at 10 until updateZoneCount reads the real count; the receiver compares against this
     * value to spot a change in enabled zones.
     */
    private var numberZones = 10

    companion object {
        private val TAG = ZoneSetupFragment::class.java.simpleName

        /**
         * Delay in milliseconds before a sensor-press icon is hidden again; the receiver reads it
         * through delayMs.
         */
        private const val CLEAR_SENSOR_DELAY_MS = 3000
        val delayMs
            get() = CLEAR_SENSOR_DELAY_MS
    }

    // update the number of zone buttons visible
    // with VAMS, zones 1 and 2 are hidden
    private fun updateZoneCount() {
        // Example with 5 zones and no VAMS: zones 1 to 5 are shown, zone 6 is INVISIBLE to keep
        // the pairs aligned, and zones 7 to 10 are GONE. With VAMS and 4 zones, zones 1 and 2 are
        // GONE, 3 and 4 are shown, and 5 to 10 are GONE, since 4 is even.
        numberZones = AirconFunctions.getNumberOfZones()
        for (zoneNo in 1..10) {
            if (zoneNo <= numberZones) {
                if (AppUtils.isVams() && zoneNo <= 2) {
                    constraintLayoutZones[zoneNo].visibility = View.GONE
                } else {
                    constraintLayoutZones[zoneNo].visibility = View.VISIBLE
                    // Only tiles that end up visible get their content refreshed; hidden tiles
                    // keep whatever they showed before.
                    updateZoneView(zoneNo)
                }
            } else if (numberZones % 2 != 0 && zoneNo == numberZones + 1) {
                // second button of a pair, show invisible (to preserve layout)
                constraintLayoutZones[zoneNo].visibility = View.INVISIBLE
            } else {
                constraintLayoutZones[zoneNo].visibility = View.GONE
            }
        }
    }

    /**
     * Each sub-view is looked up inside its own zone layout, so every tile can reuse the same
     * child ids; zoneId picks which included tile to bind.
     */
    private fun bindZoneViews(view: View, zoneNo: Int, zoneId: Int) {
        val relativeLayout = view.findViewById<ConstraintLayout>(zoneId)
        constraintLayoutZones.append(zoneNo, relativeLayout)

        val zoneButton = relativeLayout.findViewById<Button>(R.id.zoneButton)
        // store the zone number on the view
        zoneButton.tag = zoneNo
        zoneButton.setOnClickListener(this)
        zoneButtons.append(zoneNo, zoneButton)
        val warningImage = relativeLayout.findViewById<ImageView>(R.id.zoneWarningExclamation)
        // store the zone number on the view
        warningImage.tag = zoneNo
        warningImage.setOnClickListener(this)
        warningImages.append(zoneNo, warningImage)

        val zoneSensorButtonPressImage = relativeLayout.findViewById<ImageView>(
            R.id.zoneSensorPairButtonPressStatusImage
        )
        // store the zone number on the view
        zoneSensorButtonPressImage.tag = zoneNo;
        sensorPairButtonPressImages.append(zoneNo, zoneSensorButtonPressImage)

        val zoneSensorPairingImage = relativeLayout.findViewById<ImageView>(R.id.zoneSensorPairingStatusImage)
        // store the zone number on the view
        zoneSensorPairingImage.tag = zoneNo;
        sensorPairingStatusImages.append(zoneNo, zoneSensorPairingImage)

        // Bound to this zone's press image, so the receiver can clear exactly that icon.
        val clearSensorStatusTask = ClearSensorStatusTask(zoneSensorButtonPressImage)
        clearSensorRunnables.append(zoneNo, clearSensorStatusTask)
    }

    // update specific zone button with zone name and icon
    private fun updateZoneView(zoneNo: Int) {
        // A missing zone keeps its earlier text and icons unchanged.
        if (ZoneHelper.isZoneMissing(zoneNo)) return  // don't update missing zone

        zoneButtons[zoneNo].text = ZoneHelper.getZoneName(zoneNo)

        // Picks the pairing icon from three cases, all needing sensor support from both the aircon
        // and the tablet: a non-empty UID shows the paired icon; a null UID shows the wired-temp
        // icon only for type 2; anything else, including a non-null empty UID, hides it.
        val sensorUid = ZoneHelper.getSensorUid(zoneNo)
        if (!sensorUid.isNullOrEmpty() &&
            AirconFunctions.isSensorSupported() &&
            tabletInfo.hasSensorSupport()) {
            sensorPairingStatusImages[zoneNo]
                .setImageResource(R.drawable.zone_sensor_paired_svg)
            sensorPairingStatusImages[zoneNo].visibility = View.VISIBLE
        } else if (null == sensorUid &&
            AirconFunctions.isSensorSupported() &&
            tabletInfo.hasSensorSupport()) {
            // No sensor uid is shown if sensor "in use" and is a Temp Sensor
            if (ZoneHelper.getType(zoneNo) == 2){
                sensorPairingStatusImages[zoneNo]
                    .setImageResource(R.drawable.zone_sensor_wired_temp_svg)
                sensorPairingStatusImages[zoneNo].visibility = View.VISIBLE
            } else {
                sensorPairingStatusImages[zoneNo].visibility = View.INVISIBLE
            }
        } else {
            sensorPairingStatusImages[zoneNo].visibility = View.INVISIBLE
        }

        // Records whether the override or zone error checks already require the warning, so the
        // VAMS branch below does not hide it.
        var vamsStatus = false
        if (AirconFunctions.isSensorOverrideEnabled() ||
                ZoneHelper.hasErrorA(zoneNo) ||
                    ZoneHelper.hasErrorB(zoneNo)) {
            vamsStatus = true
            warningImages[zoneNo].visibility = View.VISIBLE
        } else {
            warningImages[zoneNo].visibility = View.INVISIBLE
        }

        // With VAMS, a present sensor forces the warning on; otherwise the warning is hidden only
        // if none of the checks above set it.
        if (AppUtils.isVams()) {
            // with VAMS, the warning is always shown while a sensor is present
            if (UartConfig.isSensorPresent()) {
                warningImages[zoneNo].visibility = View.VISIBLE
            } else if (!vamsStatus){
                warningImages[zoneNo].visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Cancelling the timer stops a pending auto-close from running after the fragment is paused.
     */
    override fun onPause() {
        super.onPause()
        timer?.cancel()
        // close any active dialog
        if (isDialogShowing) {
            isDialogShowing = false
            dialog!!.dismiss()
        }

        // Unregistering a receiver that is not registered throws IllegalArgumentException; it is
        // only logged here.
        try {
            LocalBroadcastManager.getInstance(requireContext())
                .unregisterReceiver(dataReceiver)
        } catch (iae: IllegalArgumentException) {
            AppUtils.logErrorMessage(iae)
        }
    }

    /**
     * Any dialog still marked open is closed first, so the screen always resumes without one.
     */
    override fun onResume() {
        super.onResume()

        // close any active dialog
        if (isDialogShowing) {
            isDialogShowing = false
            dialog!!.dismiss()
        }

        // Add broadcast intents here
        val filter = IntentFilter("com.renrilin.advantage.systemDataUpdate")
        filter.addAction("com.renrilin.advantage.zoneDataUpdate")

        // The pairing broadcast is only listened for when the tablet supports sensors, so without
        // that support no press icons are ever shown.
        if (tabletInfo.hasSensorSupport()) {
            filter.addAction("com.renrilin.advantage.zoneSensorPairingMessageReceived")
        }

        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(dataReceiver, filter)

        // Refreshes every tile, because broadcasts sent while paused were not received.
        updateZoneCount()
    }

    override fun onClick(view: View) {
        // The back button has no tag, so zoneNo is null for it.
        val zoneNo = view.tag as Int?
        when (view.id) {
            R.id.btnBack -> AppUtils.dispatchActivityAction(
                activity,
                "FragmentAirconsSetup",
                0
            )

            R.id.zoneButton -> {
                if (zoneNo == null) return
                // selectedZone is set under the MasterStore lock before navigating, so the next
                // screen reads this zone's number.
                synchronized<Unit>(MasterStore::class.java) {
                    val masterStore = MasterStore.getInstance()
                    masterStore.selectedZone = zoneNo
                    AppUtils.dispatchActivityAction(
                        activity,
                        "FragmentZoneRenameAndSetupSensor",
                        0
                    )
                }
            }

            // The VAMS check runs before the null check, so it works no matter which warning icon
            // was tapped.
            R.id.zoneWarningExclamation -> {
                // VAMS with a sensor present: go to the aircon setup screen
                if (AppUtils.isVams() && UartConfig.isSensorPresent()) {
                    AppUtils.dispatchActivityAction(
                        activity,
                        "FragmentAirconsSetup",
                        R.anim.slide_out_left
                    )
                    return
                }
                // return if no zone
                if (zoneNo == null) return

                // sensor override: go to the aircon setup screen and ignore others
                if (AirconFunctions.isSensorOverrideEnabled()){
                    AppUtils.dispatchActivityAction(
                        activity,
                        "FragmentAirconsSetup",
                        R.anim.slide_out_left
                    )
                    return
                }

                // otherwise show sensor communications problem(s)

                val messageText: String
                val renameText: String
                val code: String
                // Error A takes priority over error B; the code text depends on tablet sensor
                // support and is passed through Utility.normalizeAaToFg before the message is
                // appended. With neither error set, no dialog is shown.
                if (ZoneHelper.hasErrorA(zoneNo)) {
                    if (tabletInfo.hasSensorSupport()) {
                        code = Utility.normalizeAaToFg("Error AA89 - ")
                    } else {
                        code = Utility.normalizeAaToFg("Error AA88 - ")
                    }
                    messageText = resources.getString(R.string.tsTempSensorClash)
                    renameText = code + resources.getString(R.string.tsSensorErrorLong)
                } else if (ZoneHelper.hasErrorB(zoneNo)) {
                    if (tabletInfo.hasSensorSupport()) {
                        code = Utility.normalizeAaToFg("Error AA86 - ")
                    } else {
                        code = Utility.normalizeAaToFg("Error AA85 - ")
                    }
                    messageText = resources.getString(R.string.tsLowBatteryWarning)
                    renameText = code + resources.getString(R.string.tsCheckBatteryWarning)
                } else {
                    return
                }
                // Stored in the field so onPause, onResume and the timer can close it later.
                val dialog = Dialog(view.context)
                this.dialog = dialog
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.program_clash_dialog_layout)
                val okButton = dialog.findViewById<Button>(R.id.buttonOK)
                // Cancels the auto-close timer so it cannot act on this dialog after it is
                // dismissed.
                okButton.setOnClickListener {
                    timer?.cancel()
                    this.dialog!!.dismiss()
                }
                // The window background is made transparent, so only the layout's own background
                // is drawn.
                dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
                val layoutParams = dialog.window!!.attributes
                val messageTextView = dialog.findViewById<TextView>(R.id.Message)
                messageTextView.text = messageText
                val renameDescriptionTextView = dialog.findViewById<TextView>(R.id.renameDescription)
                renameDescriptionTextView.text = renameText
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL

                // show the dialog while it is not focusable
                this.dialog!!.window!!.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                )
                this.dialog!!.show()

                // copy the activity's system UI visibility, then make the dialog focusable again
                this.dialog!!.window!!.decorView.systemUiVisibility =
                    requireActivity().window.decorView.systemUiVisibility

                // Cleared only after show and after the UI visibility copy; until then the dialog
                // window cannot take focus.
                this.dialog!!.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)

                this.dialog!!.setCanceledOnTouchOutside(false)
                // Set last, after the dialog is shown, because the close paths in onPause,
                // onResume and the timer check this flag.
                isDialogShowing = true

                // Dialog automatically closes if no button is pressed
                timer?.cancel()
                // Each dialog gets a new Timer; the previous one was cancelled just above, so only
                // one auto-close is pending at a time.
                val dialogTimer = Timer()
                timer = dialogTimer
                dialogTimer.schedule(object : TimerTask() {
                    override fun run() {
                        // close this dialog if it is still the active one
                        if (isDialogShowing && this@ZoneSetupFragment.dialog === dialog) {
                            isDialogShowing = false
                            dialog.dismiss()
                        }
                        // Cancelling the timer ends its background thread once the task has run.
                        dialogTimer.cancel()
                    }
                }, 120000)  // close dialog after 2 minutes
            }
        }
    }

    /**
     * Binds tiles 1 to 10 in the same order as the 1..10 loops in updateZoneCount and the
     * receiver, so every key they use exists after this returns.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // clear the maps (Even though they should already be empty)
        constraintLayoutZones.clear()
        zoneButtons.clear()
        warningImages.clear()
        sensorPairingStatusImages.clear()

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_zone_setup, container, false)
        val btnBack = view.findViewById<View>(R.id.btnBack)
        btnBack.setOnClickListener(this)

        val title = view.findViewById<TextView>(R.id.titleTxt)
        // The longer title is used only when both the aircon and the tablet support sensors, the
        // same pair of conditions that updateZoneView uses for the pairing icons.
        if (AirconFunctions.isSensorSupported() && tabletInfo.hasSensorSupport()) {
            title.setText(R.string.zoneSetupStringWithSysIdSensor)
        } else {
            title.setText(R.string.zoneSetupString)
        }

        bindZoneViews(view, 1, R.id.zone_1)
        bindZoneViews(view, 2, R.id.zone_2)
        bindZoneViews(view, 3, R.id.zone_3)
        bindZoneViews(view, 4, R.id.zone_4)
        bindZoneViews(view, 5, R.id.zone_5)
        bindZoneViews(view, 6, R.id.zone_6)
        bindZoneViews(view, 7, R.id.zone_7)
        bindZoneViews(view, 8, R.id.zone_8)
        bindZoneViews(view, 9, R.id.zone_9)
        bindZoneViews(view, 10, R.id.zone_10)
        return view
    }
}
