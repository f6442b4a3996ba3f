/*
 * Drives a setup screen that pairs, unpairs and calibrates wireless devices (an aircon, garage
 * door controllers and garage door sensors) by sending JSON command bodies through
 * AppUtils.sendJsonMessageWithSanitising and showing the replies. Taps arrive in onClick by view
 * id, which either swaps the visible screen through the show methods, each of which records
 * screenState and the title, or builds an RfPairingCommand or RfCalibrationCommand. Replies come
 * back as local broadcasts to PairingReceiver, which is registered only on tablets in onResume.
 * The receiver updates the status line, the tick and button enablement, and remembers the device
 * type whose pairing is in progress so that Back can cancel it. Each pairing or unpair send starts
 * a 3-second busy timer, which a pairing reply cancels. The garage controller id that the adapter
 * callback writes into myGCSelectedText is the address used for every sensor command.
 */
package com.renrilin.advantage

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.aircon.AirconFunctions
import com.renrilin.advantage.connectivity.ConnectionStatus
import com.renrilin.advantage.data.RfCalibrationCommand
import com.renrilin.advantage.data.RfPairingCommand
import com.renrilin.advantage.di.subscribeObservableMain
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.launcher.views.LockableViewPager
import com.renrilin.advantage.membership.model.MembershipStatus
import com.renrilin.advantage.uart.HandlerAircon
import com.google.gson.Gson
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * onCreateView sets this fragment as the click listener of each button, so every tap lands in
 * onClick and is told apart by view id.
 */
class RfSetupFragment : BaseControlFragment(), View.OnClickListener {

    private lateinit var buttonPairMyAircon: Button
    private lateinit var buttonSendMyAirconPairingCommand: Button
    private lateinit var buttonSendMyGarageControllerPairingCommand: Button
    private lateinit var buttonSendMyGarageSensor1PairingCommand: Button
    private lateinit var buttonSendMyGarageSensor2PairingCommand: Button
    private lateinit var buttonCalibrateMyGarageSensor1:Button
    private lateinit var buttonCalibrateMyGarageSensor2:Button
    private lateinit var buttonSendMyGarageSensorUpCalibration: Button
    private lateinit var buttonSendMyGarageSensorDownCalibration: Button
    private lateinit var buttonUnpairSensor1:Button
    private lateinit var buttonUnpairSensor2:Button
    /**
     * Holds the garage controller id chosen in the list; sensor pairing, unpairing, calibration
     * and cancellation all read their target id back from this view's text.
     */
    private lateinit var myGCSelectedText: TextView
    private lateinit var myGCSetupLayout: ConstraintLayout
    /**
     * Shown after a pairing or calibration success broadcast; hidden again on reset and on Back.
     */
    private lateinit var pairingTick: ImageView
    private lateinit var statusInfoText: TextView
    private lateinit var textTitle: TextView

    private lateinit var buttonMyGarageSetup: Button
    private lateinit var buttonBack: Button
    private lateinit var buttonPairMyGC: Button
    private lateinit var buttonMyGCSetupBack:Button
    private lateinit var buttonHelp: Button

    private lateinit var initialGreetingText: TextView
    private lateinit var myGCTitleText: TextView

    private lateinit var pairingInstruction1: TextView
    private lateinit var pairingInstruction2: TextView

    /**
     * Held weakly and set only by newInstance, not stored in the arguments, so a fragment built
     * any other way has null here and Back falls back to an activity action.
     */
    private var viewPagerRef: WeakReference<LockableViewPager?>? = null

    /**
     * Which screen is showing, as one of initialScreenState or the four screen-state constants
     * below; Back and sendCancelPairing branch on it.
     */
    private var screenState: Int = 0
    private val disposable = CompositeDisposable()

    /**
     * Screen ids 1 to 4, distinct from initialScreenState (0), so setTitleForState can pick
     * exactly one title for each.
     */
    private val myGarageSetupScreenState:Int = 1
    private val pairingMyGcScreenState:Int = 2
    private val pairAirconScreenState:Int = 3
    private val pairingMyGsScreenState:Int = 4

    private lateinit var infoNoMyGCDetectedText:TextView

    /**
     * One receiver instance for the fragment's life, so the unregister calls in onResume and
     * onDestroyView always refer to the same registration.
     */
    private val dataReceiver = PairingReceiver(this)

    /**
     * Reassigned by each calibrate or unpair dialog; closeDialog is called only from buttons of
     * the dialog just stored here, so it is set by then.
     */
    private lateinit var dialog: Dialog

    /**
     * Kept apart from disposable so cancelTimer can drop pending busy timers without touching the
     * click subscription.
     */
    private val timerDisposable = CompositeDisposable()

    /**
     * The starting screen value; screenState equal to this means Back leaves the fragment instead
     * of stepping back a screen.
     */
    private var initialScreenState = 0

    /**
     * Set by the calibrate buttons to 1 or 2 and read later when the Up/Down dialog sends its
     * command, so those buttons must be tapped first.
     */
    private var sensorNumberToCalibrate = 0;

    /**
     * lateinit and created in onCreateView, which runs before onResume and the show methods that
     * use it.
     */
    private lateinit var adapter: MyGarageControllersAdapter

    /**
     * Nonzero only between a status-1 (in progress) pairing broadcast and the next pairing
     * broadcast; sendCancelPairing does nothing while it is 0.
     */
    private var currentPairingDeviceType: Int = 0

    private inner class ConnectionState(
        var membershipStatus: MembershipStatus,
        var connectionState: ConnectionStatus
    )


    /**
     * Handles both the pairing and the calibration reply actions and pushes the results into the
     * fragment's views and state.
     */
    private class PairingReceiver(fragment: RfSetupFragment) :
        BroadcastReceiver() {
        /**
         * LocalBroadcastManager is a process-wide singleton that keeps the receiver, so a weak
         * reference stops it from keeping a gone fragment alive; a cleared reference makes
         * onReceive return at once.
         */
        private val fragmentRef: WeakReference<RfSetupFragment> =
            WeakReference<RfSetupFragment>(fragment)

        override fun onReceive(context: Context, intent: Intent) {
            val fragment = fragmentRef.get() ?: return
            if (intent.action != null) {
                // Every pairing reply, whatever its status, first cancels the pending busy timer,
                // so the "System busy" message appears only when no reply came within 3 seconds.
                if (intent.action == "com.renrilin.advantage.RFDevicePairingMessageReceived") {
                    fragment.cancelTimer()
                    Timber.tag(TAG).d("RFDevicePairingMessageReceived changed")
                    // Missing int extras default to 0, which matches no status or type branch
                    // below; a missing pairingStatus therefore re-enables the buttons and clears
                    // the in-progress type.
                    val deviceOriginId = intent.getStringExtra("RFDeviceOriginUid")
                    val pairingStatus = intent.getIntExtra("pairingStatus", 0)
                    val deviceType = intent.getIntExtra("rfDeviceType", 0)
                    val channelNo = intent.getIntExtra("channelNo", 0)
                    val deviceName =
                        intent.getStringExtra("RFDeviceUid")

                    // Types outside the seven mapped codes keep "Unknown", which then appears in
                    // the in-progress and unpaired messages.
                    var deviceTypeFriendlyName: String = "Unknown"
                    when (deviceType) {
                        1 -> deviceTypeFriendlyName =
                            "CB Gateway"
                        3 -> deviceTypeFriendlyName =
                            "FJ Split CB"
                        255 -> deviceTypeFriendlyName =
                            "Non RF Device"
                        2 -> deviceTypeFriendlyName =
                            "Garage Door Gateway"
                        129 -> deviceTypeFriendlyName =
                            "Wireless Temp sensor"
                        128 -> deviceTypeFriendlyName =
                            "Garage Door Sensor"
                        130 ->   deviceTypeFriendlyName =
                            "Wireless Temp Motion Sensor"
                    }


                    // pairing status: 1 in progress, 2 paired, 3 no device found, 4 unpaired
                    when (pairingStatus) {
                        1 -> {
                            fragment.setStatusText("Pairing in progress (" + deviceTypeFriendlyName + ")")
                        }
                        // When either id extra is null, status 2 changes nothing; with both
                        // present, the tick is shown even for a type other than 3, 2 or 128, which
                        // sets no message.
                        2 -> if (deviceOriginId != null && deviceName != null) {
                            if (deviceType == 3) {
                                fragment.setStatusText("Aircon Pairing successful (" + deviceName + ")")
                            } else if (deviceType == 2) {
                                // Type 2 is the type the controller pairing button sends, so this
                                // branch answers that command.
                                fragment.setStatusText("Garage Door Controller Pairing successful (" + deviceName + "). Please label the controller with this ID")
                            } else if (deviceType == 128) {
                                fragment.setStatusText("Garage Door Sensor Pairing successful (" + deviceName + ")")
                            }
                            fragment.pairingTick.visibility = View.VISIBLE
                        }
                        // No branch for other status values, so they leave the text as it was and
                        // only reach the enable step below.
                        3 -> fragment.setStatusText("No device found, please try again")

                        // After an unpair, the device is also removed with a setRemoveDevice
                        // message whose id is the origin id followed by the channel in lowercase
                        // hex.
                        4 -> {
                            fragment.setStatusText("Unpairing successful (" + deviceTypeFriendlyName + ")")
                            if (deviceOriginId != null) {
                                // At least two hex digits: channelNo 5 gives "05" and 10 gives
                                // "0a", so origin "X" sends "X0a"; 256 gives "100", three digits.
                                val channelNoStr = String.format(
                                    Locale.ENGLISH,
                                    "%02x",
                                    channelNo
                                )
                                AppUtils.sendJsonMessageWithSanitising(
                                    context,
                                    "setRemoveDevice",
                                    deviceOriginId + channelNoStr, false
                                )
                            }
                        }
                    }
                    // Buttons are locked only while the board reports progress, and the type is
                    // saved so Back can send a cancel for that same type.
                    if (pairingStatus == 1) {
                        fragment.setButtonsEnabled(false)
                        fragment.currentPairingDeviceType = deviceType
                    } else {
                        // Any other status, including success, failure and unpaired, unlocks the
                        // buttons and clears the type, so Back sends no cancel afterwards.
                        fragment.setButtonsEnabled(true)
                        fragment.currentPairingDeviceType = 0
                    }
                }
                else if (intent.action == "com.renrilin.advantage.RFDeviceCalibrationMessageReceived") {
                    // Calibration replies neither cancel the busy timer nor change button
                    // enablement; they only set the status text and the tick.
                    Timber.tag(TAG).d("RFDeviceCalibrationMessageReceived changed")

                    val deviceOriginId = intent.getStringExtra("RFDeviceOriginUid")
                    val calibrationStatus = intent.getIntExtra("calibrationStatus", 0)
                    val channelNo = intent.getIntExtra("channelNo", 0)

                    // calibration status: 1 in progress, 2 success, 3 failure
                    when (calibrationStatus) {

                        1 -> {
                            fragment.setStatusText("Calibration in progress")
                        }
                        2 -> {

                            // A success without an origin id shows neither the message nor the
                            // tick.
                            if (deviceOriginId != null) {
                                fragment.setStatusText("Calibration successful (" + deviceOriginId + ", channel: "+channelNo+").")
                                fragment.pairingTick.visibility = View.VISIBLE
                            }
                        }
                        3 -> {
                            fragment.setStatusText("Calibration failed, please try again")
                        }
                        else -> {
                        }
                    }
                }

            } else {
                // Reached only for an intent without an action; nothing else is done with it.
                Timber.d("Warning null intent.getAction")
            }
        }
    }

    /**
     * An instance method that returns a new fragment; the caller's own instance is left unchanged.
     */
    fun newInstance(position: Int, lockableViewPager: LockableViewPager?): RfSetupFragment {
        val fragment = RfSetupFragment()
        // The pager is kept out of the Bundle, so it is lost if the system rebuilds the fragment
        // from its arguments.
        fragment.viewPagerRef = WeakReference<LockableViewPager?>(lockableViewPager)
        val args = Bundle()
        args.putInt(ARG_POSITION, position)
        fragment.arguments = args
        return fragment
    }

    /**
     * Maps a screen value to its title; a value matching no branch leaves the title as it was.
     */
    private fun setTitleForState(status:Int)
    {
        if (status == initialScreenState)
        {
            textTitle.text = "Wireless Device Setup"
        }
        else if (status == pairAirconScreenState)
        {
            textTitle.text = "MyAircon Setup"
        }
        else if (status == myGarageSetupScreenState)
        {
            // The three garage titles have a shorter variant when AppUtils.isAnywair() is true,
            // while the aircon and initial titles do not.
            if (AppUtils.isAnywair())
            {
                textTitle.text = "Garage Setup"
            }
            else {
                textTitle.text = "MyGarage Setup"
            }
        }
        else if (status == pairingMyGcScreenState)
        {
            if (AppUtils.isAnywair())
            {
                textTitle.text = "GarageController Setup"
            }
            else {
                textTitle.text = "MyGarageController Setup"
            }
        }
        else if (status == pairingMyGsScreenState)
        {
            if (AppUtils.isAnywair())
            {
                textTitle.text = "GarageSensor Setup"
            }
            else {
                textTitle.text = "MyGarageSensor Setup"
            }
        }
    }

    private fun dismissDialog()
    {
        dialog.dismiss()
    }

    /**
     * Both dialog buttons end here, so it closes whichever dialog was stored last.
     */
    private fun closeDialog()
    {
        dismissDialog()
    }

    /**
     * Used only by the RxView back handler in onResume, to leave from the initial screen.
     */
    private fun openMainActivity() {
        val intent = Intent(context, ActivityMain::class.java)
        val flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or   // If set, and the activity being launched is already running
                // in the current task, then instead of launching a new instance of that activity,
                // all of the other activities on top of it will be closed and this Intent will be
                // delivered to the (now on top) old activity as a new Intent.
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
        intent.flags = flags
        startActivity(intent)
    }

    /**
     * Tells the board to stop the pairing whose type the receiver saved; called by Back before the
     * screen changes.
     */
    private fun sendCancelPairing() {
        if (currentPairingDeviceType != 0) {
            // The timer is cancelled before the ready check, so leaving a screen drops the busy
            // message even when no cancel can be sent.
            cancelTimer()

            if (AirconFunctions.isReadyToSend()) {
                // Locks the MasterStore class object, the same monitor every MasterStore block in
                // this fragment uses, while masterData is read.
                synchronized(MasterStore::class.java) {
                    val masterStore = MasterStore.requireInstance()

                    // MyGC uses the system ID, but GS needs to use the paired GC ID
                    var uid:String?
                    if (screenState == pairingMyGcScreenState || screenState == pairAirconScreenState) {
                        // Controller and aircon pairing go to the system id; on the sensor screen
                        // the id comes from the selected controller text.
                        uid = masterStore.masterData.system.mid
                    }
                    else {
                        uid = myGCSelectedText.text.toString()
                    }
                    // The system mid must be present even when the target is the controller id,
                    // and a null or empty target sends nothing.
                    if (masterStore.masterData.system.mid != null && uid != null && uid != "") {


                        // A six-character id loses its first character, for example "A12345"
                        // becomes "12345"; ids of other lengths pass unchanged.
                        if (uid.length == 6) {
                            uid = uid.drop(1);
                        }

                        Timber.d("sendCancelPairingProcess currentPairingDeviceType: " + currentPairingDeviceType +", uid: "+uid)
                        // command 0 cancels the pairing in progress
                        val message = RfPairingCommand(
                            uid,
                            0, currentPairingDeviceType, 0

                        )
                        // The body is form-style, "json=" followed by the Gson text of the command
                        // object.
                        val body = "json=" + Gson().toJson(message)
                        AppUtils.sendJsonMessageWithSanitising(requireContext(),"setRFPairing",body,false)
                        // Back clears the status right after this returns, so this text does not
                        // stay on screen.
                        setStatusText("Command sent")
                    }
                }
            }

        }
    }

    /**
     * Locks or unlocks every send, unpair and calibrate button together; the navigation buttons
     * and the Up/Down calibration buttons keep their state.
     */
    private fun setButtonsEnabled(enabled: Boolean) {
        buttonSendMyAirconPairingCommand.isEnabled = enabled
        buttonSendMyGarageControllerPairingCommand.isEnabled = enabled
        buttonSendMyGarageSensor1PairingCommand.isEnabled = enabled
        buttonSendMyGarageSensor2PairingCommand.isEnabled = enabled
        buttonUnpairSensor1.isEnabled = enabled
        buttonUnpairSensor2.isEnabled = enabled
        buttonCalibrateMyGarageSensor1.isEnabled = enabled
        buttonCalibrateMyGarageSensor2.isEnabled = enabled
        // Disabled buttons are dimmed to 30% opacity as well as made unclickable.
        val alpha = if (enabled) 1.0.toFloat() else 0.3.toFloat()
        buttonSendMyAirconPairingCommand.alpha = alpha
        buttonSendMyGarageControllerPairingCommand.alpha = alpha
        buttonSendMyGarageSensor1PairingCommand.alpha = alpha
        buttonSendMyGarageSensor2PairingCommand.alpha = alpha
        buttonUnpairSensor1.alpha = alpha
        buttonUnpairSensor2.alpha = alpha
        buttonCalibrateMyGarageSensor1.alpha = alpha
        buttonCalibrateMyGarageSensor2.alpha = alpha
    }

    /**
     * Shows only the controller pairing button and its two instruction texts, and hides the garage
     * list and the selected-controller texts.
     */
    private fun showPairingMyGcScreen() {
        myGCSetupLayout.visibility = View.INVISIBLE
        buttonPairMyAircon.visibility = View.GONE
        buttonMyGarageSetup.visibility = View.GONE
        myGCSelectedText.visibility = View.INVISIBLE
        myGCTitleText.visibility = View.INVISIBLE
        buttonSendMyAirconPairingCommand.visibility = View.GONE
        buttonSendMyGarageControllerPairingCommand.visibility = View.VISIBLE
        buttonSendMyGarageSensor1PairingCommand.visibility = View.GONE
        buttonSendMyGarageSensor2PairingCommand.visibility = View.GONE
        buttonUnpairSensor1.visibility = View.GONE
        buttonUnpairSensor2.visibility = View.GONE
        buttonCalibrateMyGarageSensor1.visibility = View.GONE
        buttonCalibrateMyGarageSensor2.visibility = View.GONE
        buttonSendMyGarageSensorUpCalibration.visibility = View.GONE
        buttonSendMyGarageSensorDownCalibration.visibility = View.GONE

        var instruction = getString(R.string.instruction_pairing_top)
        // The instruction strings hold HTML markup; trim removes surrounding whitespace and
        // newlines left by the conversion, which would otherwise pad the text view.
        pairingInstruction1.text =
            Html.fromHtml(instruction, Html.FROM_HTML_MODE_LEGACY).trim()
        pairingInstruction1.visibility = View.VISIBLE
        instruction = getString(R.string.instruction_mygc)
        pairingInstruction2.text =
            Html.fromHtml(instruction, Html.FROM_HTML_MODE_LEGACY).trim()
        pairingInstruction2.visibility = View.VISIBLE

        initialGreetingText.visibility = View.INVISIBLE
        // Setting screenState here is what makes Back send a cancel and return to the garage setup
        // screen instead of the initial one.
        screenState = pairingMyGcScreenState
        setTitleForState(screenState)
    }

    private fun showMyGarageSetupScreen() {
        // The garage screen starts from the initial screen's state, however it is reached.
        resetToInitialScreen()
        myGCSetupLayout.visibility = View.VISIBLE
        // The hint saying no controller was detected is shown only when the adapter has no items;
        // onResume's subscription refreshes it as controller data changes.
        if ((adapter?.getItemCount() ?:0) >0) {
            infoNoMyGCDetectedText.visibility = View.INVISIBLE
        }
        else {
            infoNoMyGCDetectedText.visibility = View.VISIBLE
        }
        screenState = myGarageSetupScreenState
        setTitleForState(screenState)
    }

    /**
     * Same layout as the controller pairing screen but with the aircon send button and the aircon
     * instruction text.
     */
    private fun showPairAirconScreen() {
        buttonPairMyAircon.visibility = View.GONE
        buttonMyGarageSetup.visibility = View.GONE
        myGCSelectedText.visibility = View.INVISIBLE
        myGCTitleText.visibility = View.INVISIBLE
        buttonSendMyAirconPairingCommand.visibility = View.VISIBLE
        buttonSendMyGarageControllerPairingCommand.visibility = View.GONE
        buttonSendMyGarageSensor1PairingCommand.visibility = View.GONE
        buttonSendMyGarageSensor2PairingCommand.visibility = View.GONE
        buttonUnpairSensor1.visibility = View.GONE
        buttonUnpairSensor2.visibility = View.GONE
        buttonCalibrateMyGarageSensor1.visibility = View.GONE
        buttonCalibrateMyGarageSensor2.visibility = View.GONE
        buttonSendMyGarageSensorUpCalibration.visibility = View.GONE
        buttonSendMyGarageSensorDownCalibration.visibility = View.GONE

        var instruction = getString(R.string.instruction_pairing_top)
        pairingInstruction1.text =
            Html.fromHtml(instruction, Html.FROM_HTML_MODE_LEGACY).trim()
        pairingInstruction1.visibility = View.VISIBLE
        instruction = getString(R.string.instruction_aircon)
        pairingInstruction2.text =
            Html.fromHtml(instruction, Html.FROM_HTML_MODE_LEGACY).trim()
        pairingInstruction2.visibility = View.VISIBLE

        initialGreetingText.visibility = View.INVISIBLE
        screenState = pairAirconScreenState
        setTitleForState(screenState)
    }

    /**
     * Built from the adapter callback: isPairing chooses the pair buttons or the unpair and
     * calibrate buttons, and sensor 1 picks the first set while any other value picks the second.
     */
    private fun showMyGsPairingScreen(isPairing:Boolean, sensor: Int, gcId: String) {

        myGCSetupLayout.visibility = View.INVISIBLE
        buttonMyGarageSetup.visibility = View.GONE
        buttonPairMyAircon.visibility = View.GONE
        myGCTitleText.visibility = View.VISIBLE
        myGCSelectedText.visibility = View.VISIBLE

        // Stores the chosen controller id that later sensor commands read back as their target.
        myGCSelectedText.setText(gcId)

        buttonSendMyAirconPairingCommand.visibility = View.GONE
        buttonSendMyGarageControllerPairingCommand.visibility = View.GONE

        // Example: isPairing false with sensor 2 leaves unpair 2 and calibrate 2 visible and hides
        // both pair buttons.
        if (isPairing)
        {
            buttonUnpairSensor1.visibility = View.GONE
            buttonUnpairSensor2.visibility = View.GONE
            if (sensor == 1) {
                buttonSendMyGarageSensor1PairingCommand.visibility = View.VISIBLE
                buttonSendMyGarageSensor2PairingCommand.visibility = View.GONE
            } else
            {
                buttonSendMyGarageSensor1PairingCommand.visibility = View.GONE
                buttonSendMyGarageSensor2PairingCommand.visibility = View.VISIBLE
            }
        } else {
            buttonSendMyGarageSensor1PairingCommand.visibility = View.GONE
            buttonSendMyGarageSensor2PairingCommand.visibility = View.GONE
            if (sensor == 1) {
                buttonUnpairSensor1.visibility = View.VISIBLE
                buttonUnpairSensor2.visibility = View.GONE
            } else
            {
                buttonUnpairSensor1.visibility = View.GONE
                buttonUnpairSensor2.visibility = View.VISIBLE
            }
        }

        buttonCalibrateMyGarageSensor1.visibility = View.GONE
        buttonCalibrateMyGarageSensor2.visibility = View.GONE
        // A paired sensor (unpair mode) can also be calibrated.
        if (!isPairing) (if (sensor == 1) buttonCalibrateMyGarageSensor1 else buttonCalibrateMyGarageSensor2).visibility = View.VISIBLE

        // The Up/Down buttons stay hidden until a calibrate button is tapped.
        buttonSendMyGarageSensorUpCalibration.visibility = View.GONE
        buttonSendMyGarageSensorDownCalibration.visibility = View.GONE

        var instruction = getString(R.string.instruction_pairing_top)
        pairingInstruction1.text =
            Html.fromHtml(instruction, Html.FROM_HTML_MODE_LEGACY).trim()

        instruction = getString(R.string.instruction_mygs)
        pairingInstruction2.text =
            Html.fromHtml(instruction, Html.FROM_HTML_MODE_LEGACY).trim()
        pairingInstruction2.visibility = View.VISIBLE

        // Both instruction texts are filled in either way but shown only in pairing mode.
        if (isPairing) {
            pairingInstruction1.visibility = View.VISIBLE
            pairingInstruction2.visibility = View.VISIBLE
        }
        else {
            pairingInstruction1.visibility = View.INVISIBLE
            pairingInstruction2.visibility = View.INVISIBLE
        }
        initialGreetingText.visibility = View.INVISIBLE
        screenState = pairingMyGsScreenState
        setTitleForState(screenState)
    }

    /**
     * calibrationCommand is 1 for Up and 0 for Down, as passed from onClick; the sensor number is
     * used only in the warning text.
     */
    private fun showCalibrateDialog(calibrationCommand: Int, sensorNumber: Int)
    {
        dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // Reuses the snapshot-edit dialog layout, renaming btnDelete to act as the confirm button
        // and hiding btnEditProgram.
        dialog.setContentView(R.layout.dialog_snapshot_edit)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        dialog.findViewById<TextView>(R.id.dialog_title).text = "calibrate garage sensor"

        synchronized(MasterStore::class.java) {

            val calibrateButton = dialog.findViewById<Button>(R.id.btnDelete)
            calibrateButton.visibility = View.VISIBLE
            calibrateButton.text = "calibrate"

            val helpButton = dialog.findViewById<Button>(R.id.btnEditProgram)
            helpButton.visibility = View.GONE

            val description = dialog.findViewById<TextView>(R.id.renameDescription)
            description.text = "Warning!!! This will operate the garage door "+sensorNumber+". Please keep clear of the area.\n" +
                    "Once you pressed the Calibrate button, hold the pairing button on the sensor for 6 seconds to start the calibration process at which the garage door will start to move"
            // The confirm handler reads the controller id when it is tapped, not when the dialog
            // opens.
            calibrateButton.setOnClickListener(View.OnClickListener {

                var uid:String
                if (AirconFunctions.isReadyToSend()) {
                    synchronized(MasterStore::class.java) {
                        val masterStore = MasterStore.requireInstance()
                        uid = myGCSelectedText.text.toString()
                        // Only the empty string is rejected here; the id is then shortened the
                        // same way as in the other sensor sends.
                        if (masterStore.masterData.system.mid != null && uid != "") {

                            if (uid.length == 6) {
                                uid = uid.drop(1);
                            }
                            // The sensor comes from sensorNumberToCalibrate, the field the
                            // calibrate button set, rather than from the sensorNumber argument.
                            val message = RfCalibrationCommand(
                                uid, 1, calibrationCommand, sensorNumberToCalibrate
                            )
                            val body = "json=" + Gson().toJson(message)
                            // Calibration starts no busy timer, unlike the pairing and unpair
                            // sends.
                            AppUtils.sendJsonMessageWithSanitising(requireContext(),"setRFCalibration",body,false)
                            setStatusText("Command sent")
                        }
                        else
                        {
                            setStatusText("Invalid system mid or controller id, please select the right garage controller")
                        }
                    }
                }
                // The dialog closes whether or not a command went out; when the system is not
                // ready, no status text is shown.
                closeDialog()
            })
        }

        val cancelButton = dialog.findViewById<Button>(R.id.btnCancel)
        cancelButton.text = "cancel"
        cancelButton.setOnClickListener(View.OnClickListener {
            closeDialog()
        })

        // Touches outside the dialog do not dismiss it, so only its two buttons close it.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * Confirms and sends an unpair for garage sensor 1 or 2 on the selected controller.
     */
    private fun showUnpairDialog(sensorNumber: Int)
    {
        dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialog.setContentView(R.layout.dialog_snapshot_edit)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        dialog.findViewById<TextView>(R.id.dialog_title).text = "unpair garage sensor"

        synchronized(MasterStore::class.java) {

            val unPairButton = dialog.findViewById<Button>(R.id.btnDelete)
            unPairButton.visibility = View.VISIBLE
            unPairButton.text = "unpair"

            val helpButton = dialog.findViewById<Button>(R.id.btnEditProgram)
            helpButton.visibility = View.GONE

            val description = dialog.findViewById<TextView>(R.id.renameDescription)
            description.text = "are you sure? This will remove your garage door "+sensorNumber+" control"
            unPairButton.setOnClickListener(View.OnClickListener {

                var uid:String
                if (AirconFunctions.isReadyToSend()) {
                    synchronized(MasterStore::class.java) {
                        val masterStore = MasterStore.requireInstance()
                        uid = myGCSelectedText.text.toString()
                        if (masterStore.masterData.system.mid != null && uid != "") {

                            if (uid.length == 6) {
                                uid = uid.drop(1);
                            }
                            // Second argument 4 and type 128, the code the receiver names Garage
                            // Door Sensor; a reply with status 4 then triggers the setRemoveDevice
                            // follow-up.
                            val message = RfPairingCommand(
                                uid, 4, 128, sensorNumber
                            )
                            val body = "json=" + Gson().toJson(message)
                            AppUtils.sendJsonMessageWithSanitising(requireContext(),"setRFPairing",body,false)
                            setStatusText("Command sent")
                            // Starts the 3-second busy timer, which the receiver cancels when a
                            // pairing reply arrives.
                            scheduleBusyTimeout()
                        }
                        else
                        {
                            setStatusText("Invalid system mid or controller id")
                        }
                    }
                }
                closeDialog()
            })
        }

        val cancelButton = dialog.findViewById<Button>(R.id.btnCancel)
        cancelButton.text = "cancel"
        cancelButton.setOnClickListener(View.OnClickListener {
            closeDialog()
        })

        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * Hides the garage list and every send, unpair and calibrate button, and re-enables them for
     * the next screen. It also clears the instructions and the status line, and returns
     * screenState to initialScreenState.
     */
    private fun resetToInitialScreen() {
        myGCSetupLayout.visibility = View.GONE
        buttonPairMyAircon.visibility = View.GONE
        buttonMyGarageSetup.visibility = View.VISIBLE
        myGCSelectedText.visibility = View.INVISIBLE
        myGCTitleText.visibility = View.INVISIBLE
        buttonSendMyAirconPairingCommand.visibility = View.GONE
        buttonSendMyGarageControllerPairingCommand.visibility = View.GONE
        buttonSendMyGarageSensor1PairingCommand.visibility = View.GONE
        buttonSendMyGarageSensor2PairingCommand.visibility = View.GONE
        buttonUnpairSensor1.visibility = View.GONE
        buttonUnpairSensor2.visibility = View.GONE
        buttonCalibrateMyGarageSensor1.visibility = View.GONE
        buttonCalibrateMyGarageSensor2.visibility = View.GONE
        buttonSendMyGarageSensorUpCalibration.visibility = View.GONE
        buttonSendMyGarageSensorDownCalibration.visibility = View.GONE
        pairingTick.visibility = View.GONE
        // Unlocks the buttons even if a pairing is still reported in progress, so a new screen
        // never starts with dimmed buttons.
        setButtonsEnabled(true)
        pairingInstruction1.text = ""
        pairingInstruction2.text = ""

        initialGreetingText.visibility = View.VISIBLE
        screenState = initialScreenState
        setTitleForState(screenState)
        setStatusText("")
    }

    /**
     * The back-button override and the tablet-only registration are both set up here, on every
     * resume.
     */
    override fun onResume() {
        super.onResume()
        Timber.d("onResume")

        try {
            // requireArguments throws IllegalStateException when there are no arguments; the catch
            // below ignores it, so the normal onClick Back handling stays.
            val calledFromActivityRFPairing = requireArguments().getBoolean("calledFromActivityRFPairing", false);
            if (calledFromActivityRFPairing) {
                // RxView.clicks installs its own click listener on buttonBack, replacing this
                // fragment as listener, so in this mode Back skips the cancel step in onClick.
                disposable.add(
                    RxView.clicks(buttonBack)
                        .subscribe {
                                if (screenState == initialScreenState) {
                                    openMainActivity()
                                }
                                else {
                                    resetToInitialScreen()
                                }
                            }
                )
            }
        }
        catch (e: IllegalStateException) {

        }

        // Only the tablet hears the board's replies, so only there is the receiver registered and
        // the screen reset here.
        if (tabletInfo.isTablet()) {
            // Each resume on a tablet starts again from the initial screen.
            resetToInitialScreen()
            // One filter carries both the pairing and the calibration actions, and onReceive tells
            // them apart.
            val iFilter = IntentFilter("com.renrilin.advantage.RFDevicePairingMessageReceived")
            iFilter.addAction("com.renrilin.advantage.RFDeviceCalibrationMessageReceived")
            // LocalBroadcastManager keeps each registration as a separate record, so unregistering
            // first keeps a single registration when onResume runs again and avoids duplicate
            // onReceive calls.
            context?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(dataReceiver) }
            context?.let { LocalBroadcastManager.getInstance(it).registerReceiver(dataReceiver,
                iFilter
            ) }

            synchronized(MasterStore::class.java) {
                val masterStore = MasterStore.requireInstance()

                // distinctUntilChanged drops an emission equal to the one before it, so repeated
                // identical controller data does not redraw the list.
                val dataMyGCObservable = masterStore.dataMyGarageControllersSubject.distinctUntilChanged()
                subscribeObservableMain(dataMyGCObservable) { dataToUse ->
                        Timber.d("update from the dataMyGarageControllersSubject: " + dataToUse.garageControllers)
                        // res is true when the list is null or empty, and in that case the hint
                        // saying no controller was detected is shown.
                        val res = dataToUse.garageControllers?.isNullOrEmpty() ?: true
                        if (!res)
                            infoNoMyGCDetectedText.visibility = View.INVISIBLE
                            else
                                infoNoMyGCDetectedText.visibility = View.VISIBLE

                        // Redraws the whole list; the adapter itself supplies the rows.
                        adapter.notifyDataSetChanged()
                    }
            }

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops any pending busy timer so it cannot write to the views of a destroyed layout.
        cancelTimer()
        try {
            // Unregistration runs even when onResume never registered the receiver, as happens on
            // phones. An IllegalArgumentException here is logged, not rethrown.
            context?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(dataReceiver) }
        } catch (e: IllegalArgumentException) {
            AppUtils.logFatalErrorMessage(e)
        }
        // clear, not dispose, keeps the container usable, so onResume can add a new back
        // subscription when a view is created again.
        disposable.clear()
    }

    /**
     * Routes each tap by view id; ids not listed here are ignored.
     */
    override fun onClick(v: View) {
        when (v.getId()) {
            R.id.pairmyAircon -> {
                showPairAirconScreen()
            }
            R.id.pairmyGController -> {
                showPairingMyGcScreen()
            }
            R.id.sendMyAirconPairingCommand -> {

                // The aircon pairing has two sources for its id: the system mid when
                // AirconFunctions reports ready, otherwise the value held by
                // HandlerAircon.getLastStatusRef.
                var uid:String?
                if (AirconFunctions.isReadyToSend()) {
                    synchronized(MasterStore::class.java) {
                        val masterStore = MasterStore.requireInstance()
                        // Both paths send second argument 1 with type 3, the code the receiver
                        // treats as aircon in its success message.
                        uid = masterStore.masterData.system.mid
                        if (uid != null) {
                            val message = RfPairingCommand(
                                uid,
                                1, 3, 0
                            )
                            val body = "json=" + Gson().toJson(message)
                            AppUtils.sendJsonMessageWithSanitising(requireContext(),"setRFPairing",body,false)
                            setStatusText("Command sent")
                            scheduleBusyTimeout()
                        }
                        else
                        {
                            setStatusText("Invalid system mid")
                        }
                    }
                }
                else {
                    synchronized(MasterStore::class.java) {
                        uid = HandlerAircon.getLastStatusRef().get() as String
                        // An empty id is refused with a message instead of sending a command with
                        // no target.
                        if (uid != "") {
                            val message = RfPairingCommand(
                                uid, 1, 3, 0
                            )
                            val body = "json=" + Gson().toJson(message)
                            AppUtils.sendJsonMessageWithSanitising(requireContext(),"setRFPairing",body,false)
                            setStatusText("Command sent")
                            scheduleBusyTimeout()
                        }
                        else
                        {
                            setStatusText("Empty pairing ID - unknown system")
                        }
                    }
                }
            }

            // Controller pairing uses the system mid and type 2; when the system is not ready,
            // nothing is sent and no status is shown.
            R.id.sendMyGCPairingCommand -> {
                if (AirconFunctions.isReadyToSend()) {
                    synchronized(MasterStore::class.java) {
                        val masterStore = MasterStore.requireInstance()
                        val uid = masterStore.masterData.system.mid
                        if (uid != null) {
                            val message = RfPairingCommand(
                                uid,
                                1, 2, 0
                            )
                            val body = "json=" + Gson().toJson(message)
                            AppUtils.sendJsonMessageWithSanitising(requireContext(),"setRFPairing",body,false)
                            setStatusText("Command sent")
                            scheduleBusyTimeout()
                        }
                        else
                        {
                            setStatusText("Invalid system mid")
                        }
                    }
                }

            }
            R.id.btnMyGCSetupBack -> {
                resetToInitialScreen()
            }
            R.id.buttonMyGarageSetup -> {
                showMyGarageSetupScreen()
            }

            // Back depends on the screen: from the initial screen it leaves, and from any other
            // screen it cancels any pairing in progress and steps back.
            R.id.btnBack -> {
                if (screenState == initialScreenState) {
                    // Without a pager, the advanced setup screen is opened through an activity
                    // action instead.
                    val viewPager = viewPagerRef?.get()
                    if (viewPager != null) {
                        viewPager.setCurrentItem(
                            9, // advanced setup screen
                            false
                        )
                    }
                    else {
                        AppUtils.dispatchActivityActionWithExtra(activity,"FragmentAdvancedSetup",0,SharedPreferencesStore.getActionExtra())
                    }
                }
                else {
                    // Controller and sensor screens return to the garage setup screen, while the
                    // aircon screen returns to the initial one.
                    if (screenState == pairingMyGcScreenState || screenState == pairingMyGsScreenState) {
                        sendCancelPairing()
                        showMyGarageSetupScreen()
                    }
                    else {
                        sendCancelPairing()
                        resetToInitialScreen()
                    }
                }
                // Runs after either branch, so the "Command sent" text from sendCancelPairing is
                // cleared straight away.
                pairingTick.visibility = View.GONE
                setStatusText("")
            }
            // Pairs sensor 1 with the selected controller using type 128 and sensor number 1 as
            // the last argument.
            R.id.sendMyGS1PairingCommand -> {
                if (AirconFunctions.isReadyToSend()) {
                    synchronized(MasterStore::class.java) {
                        val masterStore = MasterStore.requireInstance()
                        // The controller id comes from the view text, so an empty text gives the
                        // invalid-id message instead of a send.
                        var uid = myGCSelectedText.text.toString()
                        if (masterStore.masterData.system.mid != null && uid != "") {

                            if (uid.length == 6) {
                                uid = uid.drop(1);
                            }
                            val message = RfPairingCommand(
                                uid,
                                1, 128, 1
                            )
                            val body = "json=" + Gson().toJson(message)
                            AppUtils.sendJsonMessageWithSanitising(requireContext(),"setRFPairing",body,false)
                            setStatusText("Command sent")
                            scheduleBusyTimeout()
                        }
                        else
                        {
                            setStatusText("Invalid system mid or controller id")
                        }
                    }
                }

            }
            // Only records which sensor to calibrate and shows the Up/Down buttons; the command is
            // sent later from the dialog.
            R.id.calibrateMyGS1, R.id.calibrateMyGS2 -> {
                // calibrateMyGS1 gives 1, and the other id gives 2.
                sensorNumberToCalibrate = if (v.id == R.id.calibrateMyGS1) 1 else 2
                buttonSendMyGarageSensorUpCalibration.visibility = View.VISIBLE
                buttonSendMyGarageSensorDownCalibration.visibility = View.VISIBLE
            }
            R.id.sendMyGSUpCalibrationCommand -> {
                // Up sends calibration command 1, Down sends 0.
                showCalibrateDialog(1,sensorNumberToCalibrate )

            }
            R.id.sendMyGSDownCalibrationCommand -> {
                showCalibrateDialog(0,sensorNumberToCalibrate )

            }
            // Same as the sensor 1 send but with 2 as the last argument.
            R.id.sendMyGS2PairingCommand -> {
                if (AirconFunctions.isReadyToSend()) {
                    synchronized(MasterStore::class.java) {
                        val masterStore = MasterStore.requireInstance()
                        var uid = myGCSelectedText.text.toString()
                        if (masterStore.masterData.system.mid != null && uid != "") {

                            if (uid.length == 6) {
                                uid = uid.drop(1);
                            }
                            val message = RfPairingCommand(
                                uid,
                                1, 128, 2
                            )
                            val body = "json=" + Gson().toJson(message)
                            AppUtils.sendJsonMessageWithSanitising(requireContext(),"setRFPairing",body,false)
                            setStatusText("Command sent")
                            scheduleBusyTimeout()
                        }
                        else
                        {
                            setStatusText("Invalid system mid or controller id")
                        }
                    }
                }

            }
            // Unpairing goes through a confirm dialog first; nothing is sent until its unpair
            // button is tapped.
            R.id.sendMyGS1UnPairCommand  -> {
                showUnpairDialog(1)
            }
            R.id.sendMyGS2UnPairCommand  -> {
                showUnpairDialog(2)
            }
        }
    }



    /**
     * Inflates the layout, binds every view into the lateinit fields and builds the adapter; all
     * of these must be in place before onResume uses them.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ):  View? {


        val view: View = inflater.inflate(R.layout.fragment_rf_setup, container, false)

        /* Initialize views etc */
        buttonPairMyAircon = view.findViewById<Button>(R.id.pairmyAircon)
        // Each clickable button gets the fragment as its listener; text and layout views only get
        // bound.
        buttonPairMyAircon.setOnClickListener( this)

        buttonPairMyGC = view.findViewById<Button>(R.id.pairmyGController)
        buttonPairMyGC.setOnClickListener( this)

        myGCSetupLayout = view.findViewById<ConstraintLayout>(R.id.MyGarageSetupLayout)

        buttonSendMyAirconPairingCommand =
            view.findViewById<Button>(R.id.sendMyAirconPairingCommand)
        buttonSendMyAirconPairingCommand.setOnClickListener( this)

        buttonSendMyGarageControllerPairingCommand =
            view.findViewById<Button>(R.id.sendMyGCPairingCommand)
        buttonSendMyGarageControllerPairingCommand.setOnClickListener( this)

        buttonSendMyGarageSensor1PairingCommand =
            view.findViewById<Button>(R.id.sendMyGS1PairingCommand)
        buttonSendMyGarageSensor1PairingCommand.setOnClickListener( this)

        buttonSendMyGarageSensor2PairingCommand =
            view.findViewById<Button>(R.id.sendMyGS2PairingCommand)
        buttonSendMyGarageSensor2PairingCommand.setOnClickListener( this)

        buttonUnpairSensor1 =
            view.findViewById<Button>(R.id.sendMyGS1UnPairCommand)
        buttonUnpairSensor1.setOnClickListener( this)

        buttonUnpairSensor2 =
            view.findViewById<Button>(R.id.sendMyGS2UnPairCommand)
        buttonUnpairSensor2.setOnClickListener( this)

        buttonCalibrateMyGarageSensor1 =
            view.findViewById<Button>(R.id.calibrateMyGS1)
        buttonCalibrateMyGarageSensor1.setOnClickListener( this)

        buttonCalibrateMyGarageSensor2 =
            view.findViewById<Button>(R.id.calibrateMyGS2)
        buttonCalibrateMyGarageSensor2.setOnClickListener( this)

        buttonSendMyGarageSensorUpCalibration =
            view.findViewById<Button>(R.id.sendMyGSUpCalibrationCommand)
        buttonSendMyGarageSensorUpCalibration.setOnClickListener( this)

        buttonSendMyGarageSensorDownCalibration =
            view.findViewById<Button>(R.id.sendMyGSDownCalibrationCommand)
        buttonSendMyGarageSensorDownCalibration.setOnClickListener( this)

        buttonBack = view.findViewById<Button>(R.id.btnBack)
        buttonBack.setOnClickListener( this)

        initialGreetingText = view.findViewById<TextView>(R.id.initial_greeting_text)

        myGCSelectedText = view.findViewById<TextView>(R.id.myGCSelectedText)

        pairingTick = view.findViewById<ImageView>(R.id.pairing_tick)
        // The tick starts hidden and appears only after a success broadcast.
        pairingTick.visibility = View.GONE

        pairingInstruction1 = view.findViewById<TextView>(R.id.instruction_text)

        pairingInstruction2 = view.findViewById<TextView>(R.id.instruction_text_2)

        statusInfoText = view.findViewById<TextView>(R.id.info_status_text)

        textTitle = view.findViewById<TextView>(R.id.title)

        myGCTitleText = view.findViewById<TextView>(R.id.myGCTitleText)

        infoNoMyGCDetectedText = view.findViewById<TextView>(R.id.no_garage_controller_info_text)

        buttonMyGarageSetup = view.findViewById<Button>(R.id.buttonMyGarageSetup)
        buttonMyGarageSetup.setOnClickListener( this)

        buttonMyGCSetupBack = view.findViewById<Button>(R.id.btnMyGCSetupBack)
        buttonMyGCSetupBack.setOnClickListener( this)

        // The adapter reports the user's choice of controller through this callback; its onStatus
        // is left empty.
        val statusCallback: StatusCallback = object : StatusCallback  {
            override fun onStatus(progress: Int) {
            }

            // A null controller id is ignored, so the sensor screen opens only with a known target
            // id.
            override fun onResult(isPairing: Boolean, sensor: Int, gcId: String?) {
                Timber.d("showMyGSPairingScreen " + isPairing + ", " + sensor + ", " + gcId)
                if (gcId != null) {
                    showMyGsPairingScreen(isPairing,sensor,gcId)
                }
            }
        }

        adapter = MyGarageControllersAdapter(statusCallback)

        val list = view.findViewById<RecyclerView>(R.id.recyclerViewMyGC)
        // setHasFixedSize lets RecyclerView skip re-measuring itself when items change, and a
        // one-column grid lays the controllers out as a plain list.
        list.setHasFixedSize(true)
        list.setAdapter(adapter)
        list.setLayoutManager(GridLayoutManager(context, 1))

        return view
    }

    /**
     * Shows the status line for any text and hides it for the empty string, which is how the other
     * methods clear it.
     */
    private fun setStatusText(text:String) {
        Timber.d("Status update: " + text)
        if (text == "") {
            statusInfoText.visibility = View.GONE
        }
        else {
            statusInfoText.visibility = View.VISIBLE
        }
        statusInfoText.text = text
    }

    /**
     * If no pairing reply arrives within 3 seconds, the status becomes a busy message; every call
     * adds its own timer.
     */
    private fun scheduleBusyTimeout() {
        // The timer fires on the io scheduler and its result is moved to the main thread, because
        // setStatusText changes views.
        val timerSubscription = Observable
            .timer(3, TimeUnit.SECONDS,Schedulers.io())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { setStatusText("System busy - please retry in 30 seconds") }
        timerDisposable.add(timerSubscription)
    }

    private fun cancelTimer() {
        // clear disposes every pending timer but leaves the container open, so later timers can
        // still be added; dispose would make later adds dispose at once.
        timerDisposable.clear()
    }

    companion object {
        /**
         * Tag for the receiver's Timber log lines.
         */
        private val TAG = RfSetupFragment::class.java.simpleName
        /**
         * Bundle key under which newInstance stores the position.
         */
        private const val ARG_POSITION = "position"
    }
}
