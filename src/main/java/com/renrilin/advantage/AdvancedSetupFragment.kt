/*
 * Drives the advanced setup screen. onCreateView inflates the layout and binds its views, then
 * decides which setting rows to show. It bases that on device type, feature flags, the last setup
 * screen and whether a pager was passed in, and hideUnavailableItems makes the final feature cuts.
 * onResume reloads every toggle and value from MasterStore, shared preferences and
 * AirconFunctions, and registers a local broadcast receiver that keeps them current until onPause
 * unregisters it. User changes arrive through onClick, onStateChanged and the MyComfort toggle
 * lambdas. Each one writes to MasterStore under its class lock, then pushes and notifies, or
 * navigates by name or by pager page.
 */
package com.renrilin.advantage

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.os.Bundle
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.ToggleButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renrilin.advantage.AppUtils.Feature
import com.renrilin.advantage.AppUtils.dispatchActivityAction
import com.renrilin.advantage.AppUtils.hasFeature
import com.renrilin.advantage.AppUtils.isAnywair
import com.renrilin.advantage.AppUtils.logFatalErrorMessage
import com.renrilin.advantage.aircon.AirconFunctions
import com.renrilin.advantage.aircon.ViewPowerToggleButton
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.launcher.views.LockableViewPager
import com.renrilin.advantage.libraryairconlightjson.ErrorLogger
import com.renrilin.advantage.locks.LocksRepository
import org.koin.java.KoinJavaComponent.get
import timber.log.Timber
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * Implements the click, editor-action, touch and toggle-change listener interfaces itself. One
 * instance is passed as the listener to most views, and each callback branches on the view id.
 */
class AdvancedSetupFragment : BaseControlFragment(), View.OnClickListener, TextView.OnEditorActionListener,
    View.OnTouchListener, ViewPowerToggleButton.OnChangeListener {

    private lateinit var textPostcodeValue: TextView
    private lateinit var buttonGarageDoorReminderWaitTime: Button
    /**
     * Garage door reminder wait in minutes, as shown on its button. onResume loads it from the
     * store, or uses 2 when absent. cycleGarageDoorReminderWaitTime steps it through
     * garageDoorReminderOptions.
     */
    private var garageDoorReminderWaitTime: Int = 0
    private lateinit var layoutGarageDoorReminder: ConstraintLayout
    private lateinit var titleOptionsForSystemLayout: View
    /**
     * Heading text saved the first time the system options title scrolls out of view;
     * updateTitleVisibility puts it back when the title returns. Nothing clears it once saved, so
     * every later restore reuses that first text.
     */
    private var titleSaved: String? = null
    /**
     * True when the system options title row was visible after onResume's updateAdvancedTitle. It
     * gates the scroll-driven heading swap and whether the receiver may show the MyAuto row again.
     */
    private var showingAirconSetup: Boolean = false
    private lateinit var buttonEditMyAutoSetting: Button
    private lateinit var textMyAutoSetting: TextView
    private lateinit var textMyAutoTo: TextView
    private lateinit var textMyAutoHeatTarget: TextView
    private lateinit var textMyAutoCoolTarget: TextView
    /**
     * Lock reminder wait in minutes, or -1 when the reminder is off. It defaults and cycles like
     * the garage value, but over lockDoorReminderOptions.
     */
    private var lockDoorReminderWaitTime: Int = 0
    private lateinit var layoutLockReminder: ConstraintLayout
    private lateinit var buttonSetupLock: Button
    private lateinit var buttonLockDoorReminderWaitTime: Button
    private lateinit var buttonMyViewRemoteAccess: Button
    private lateinit var buttonMyViewAdvanceInfo: Button
    private lateinit var layoutEnergyMonitoring: ConstraintLayout
    private lateinit var buttonEnergyMonitoring: Button
    private lateinit var titleEnergyMonitoring: TextView
    private lateinit var layoutEnableEnergyMonitoring: ConstraintLayout
    private lateinit var buttonToggleEnableEnergyMonitoring: ViewPowerToggleButton
    private lateinit var buttonToggleAlexa: ViewPowerToggleButton
    private lateinit var editActivationCode: EditText
    private lateinit var buttonEnterActivationCode: Button
    /**
     * True only while the activation code field is open for typing. The enter-code click sets it.
     * The editor action, a touch on the root view or any other click clears it. onResume leaves
     * the activation rows alone while it is set.
     */
    private var isEdittextActive: Boolean = false
    private lateinit var buttonToggleActualTemps: ViewPowerToggleButton
    private lateinit var buttonToggleQuietNightMode: ViewPowerToggleButton
    private lateinit var buttonToggleMyAutoFanSpeed: ViewPowerToggleButton
    private lateinit var textPairedAccountsTitle: TextView
    private lateinit var textNoOfPairedAccounts: TextView
    private lateinit var buttonToggleGoogleHome: ViewPowerToggleButton
    /**
     * Last values put on the measured-temperature and quiet-night toggles. The receiver compares
     * against these so that it only touches a toggle when the aircon value actually changed.
     */
    private var showMeasuredTemp: Boolean = false
    private var quietNightModeEnabled: Boolean = false
    /**
     * Starts as an empty string rather than null, so the receiver's first update can fill it. Once
     * getAirconNameValue returns null, the receiver stops tracking the name until onResume sets it
     * again.
     */
    private var airconName: String? = ""


    /**
     * Built with the fragment, registered in onResume and unregistered in onPause, so broadcast
     * updates reach the screen only while it is resumed.
     */
    private val dataReceiver = SystemDataReceiver(this)

    /**
     * Holds the fragment weakly so that a registered receiver does not keep a finished fragment in
     * memory. onReceive returns at once when the fragment has been collected.
     */
    private class SystemDataReceiver(fragment: AdvancedSetupFragment) : BroadcastReceiver() {

        private val fragmentRef: WeakReference<AdvancedSetupFragment> =
            WeakReference(fragment)

        override fun onReceive(context: Context, intent: Intent) {
            val fragment = fragmentRef.get() ?: return

            // Two actions are handled. The system data update refreshes every live value on
            // screen; the paired accounts update rewrites only the account count. A null action is
            // logged, and any other action does nothing.
            when (intent.action) {
                null -> Timber.d("Warning null intent.getAction")
                "com.renrilin.advantage.systemDataUpdate" -> {
                    Timber.d( "systemData changed - updating")
                    val aircon = AirconFunctions
                    // Toggles are updated only on a change against the cached field, and the cache
                    // is updated first so the next broadcast compares against the new value.
                    if (fragment.showMeasuredTemp != aircon.isShowMeasuredTemp()) {
                        fragment.showMeasuredTemp = aircon.isShowMeasuredTemp()
                        if (fragment.showMeasuredTemp) {
                            fragment.buttonToggleActualTemps
                                .state =
                                ViewPowerToggleButton.STATE_ON
                        } else {
                            fragment.buttonToggleActualTemps
                                .state =
                                ViewPowerToggleButton.STATE_OFF
                        }
                    }
                    // Name tracking runs only while the cached name is non-null. A null name from
                    // the aircon blanks the text and stops later updates until onResume refills
                    // the cache.
                    if (fragment.airconName != null) {
                        if (fragment.airconName != aircon.getAirconNameValue()) {
                            fragment.airconName = aircon.getAirconNameValue()

                            if (fragment.airconName != null) {
                                fragment.textAirconNameValue.text = fragment.airconName
                            } else {
                                fragment.textAirconNameValue.text = ""
                            }
                        }
                    }
                    if (fragment.quietNightModeEnabled != aircon.isQuietNightModeOn()) {
                        fragment.quietNightModeEnabled = aircon.isQuietNightModeOn()
                        if (fragment.quietNightModeEnabled) {
                            fragment.buttonToggleQuietNightMode.state = ViewPowerToggleButton.STATE_ON
                        } else {
                            fragment.buttonToggleQuietNightMode.state = ViewPowerToggleButton.STATE_OFF
                        }
                    }
                    // The MyAuto fan toggle is set on every update, with no change check. The
                    // current aircon key is read under the store lock.
                    synchronized(MasterStore::class.java) {
                        if (aircon.isAutoFanEnabledFor(MasterStore.getInstance().currentAirconKey)) {
                            fragment.buttonToggleMyAutoFanSpeed.state = ViewPowerToggleButton.STATE_ON
                        } else {
                            fragment.buttonToggleMyAutoFanSpeed.state = ViewPowerToggleButton.STATE_OFF
                        }
                    }

                    // When temperature control is unavailable, its rows are hidden as a group.
                    // When it is available, this code can show the MyAuto row but never hides it.
                    // Showing needs MyAuto available, MyComfort not hidden and the aircon setup
                    // title in use.
                    if (!aircon.isTemperatureControlAvailable()) {
                        fragment.temperatureControlMyComfortTitle.visibility = View.GONE
                        fragment.temperatureControlMyComfortLayout.visibility = View.GONE
                        fragment.viewSeparatorTemperatureControl.visibility = View.GONE
                        fragment.layoutMyAutoSetting.visibility = View.GONE
                        fragment.viewSeparatorMyAutoSetting.visibility = View.GONE
                    } else {
                        fragment.temperatureControlMyComfortTitle.visibility = View.VISIBLE
                        fragment.temperatureControlMyComfortLayout.visibility = View.VISIBLE
                        fragment.viewSeparatorTemperatureControl.visibility = View.VISIBLE
                        if (aircon.isMyAutoAvailable() && !aircon.isMyComfortHidden() && fragment.showingAirconSetup) {
                            fragment.layoutMyAutoSetting.visibility = View.VISIBLE
                            fragment.viewSeparatorMyAutoSetting.visibility = View.VISIBLE
                        }
                        // The three MyComfort buttons act as one choice. MyZone mode checks the
                        // climate control button, MyMode checks the MyMode button, and anything
                        // else checks MyZone. Only the MyMode case enables the MyAuto editing
                        // views. onResume applies the same mapping.
                        if (aircon.isMyZoneMode()) {
                            fragment.toggleButtonMyComfortMyZone.isChecked=false
                            fragment.toggleButtonMyComfortClimateControl.isChecked=true
                            fragment.toggleButtonMyComfortMyMode.isChecked=false
                            fragment.setMyAutoSettingEnabled(false)
                        }else if (aircon.isMyModeEnabled()) {
                            fragment.toggleButtonMyComfortMyZone.isChecked=false
                            fragment.toggleButtonMyComfortClimateControl.isChecked=false
                            fragment.toggleButtonMyComfortMyMode.isChecked=true
                            fragment.setMyAutoSettingEnabled(true)
                        }else {
                            fragment.toggleButtonMyComfortMyZone.isChecked=true
                            fragment.toggleButtonMyComfortClimateControl.isChecked=false
                            fragment.toggleButtonMyComfortMyMode.isChecked=false
                            fragment.setMyAutoSettingEnabled(false)
                        }
                    }
                    // intercept post code changes here
                    synchronized(MasterStore::class.java) {
                        val master = MasterStore.getInstance()
                        val postCode = master.masterData.system.postCode
                        // A null store postcode leaves the text as it is, so the "not set" text
                        // written by onResume stays until a real postcode arrives.
                        if (postCode != null) {
                            if (postCode != fragment.textPostcodeValue.text) {
                                Timber.d( "post code updated!")
                                fragment.textPostcodeValue.text = master.masterData.system.postCode
                            }
                        }
                    }
                }
                "com.renrilin.advantage.googleHomeNoOfPairedAccountsUpdate" -> {
                    // Read as a Long, with 0 when the extra is missing. Formatting with
                    // Locale.ENGLISH keeps the digits from following the device locale.
                    val pairedAccounts = intent.getLongExtra("com.renrilin.advantage.googleHomeNoOfPairedAccountsUpdate", 0L)
                    fragment.textNoOfPairedAccounts.text =
                        String.format(Locale.ENGLISH, "%d", pairedAccounts)
                }
            }
        }
    }

    /**
     * The one general-purpose dialog slot, used by the clear-accounts and energy monitoring
     * dialogs. Opening either one first dismisses whatever this slot holds, so at most one of them
     * shows at a time.
     */
    private var dialog: Dialog? = null
    private lateinit var scrollView: ScrollView
    /**
     * Kept so onDestroyView can remove the same listener instance that onCreateView added.
     */
    private var scrollChangedListener: ViewTreeObserver.OnScrollChangedListener? = null

    /**
     * Dismisses the shared dialog if there is one and drops the reference, so a second call does
     * nothing.
     */
    private fun dismissDialog() {
        dialog?.dismiss()
        dialog = null
    }

    /**
     * Same steps as dismissDialog; the energy monitoring dialog paths use this name.
     */
    private fun dismissDialogQuietly() {
        dialog?.dismiss()
        dialog = null
    }

    /**
     * A slot separate from dialog, so the garage pin confirmation has its own lifetime. onPause
     * dismisses both.
     */
    private var dialogDisableGarageDoorSecurityPin: Dialog? = null
    private lateinit var textGarageDoorSecurityPinTitle: TextView
    private lateinit var buttonToggleGarageDoorPin: ViewPowerToggleButton
    private lateinit var textGarageDoorPinValueTitle: TextView
    private lateinit var buttonSetupGarageDoorPin: Button
    private lateinit var textGarageDoorPinValue: TextView
    private lateinit var viewSeparatorGoogleHome: View
    private lateinit var layoutMyMembership: ConstraintLayout
    private lateinit var buttonAddGoogleHome: Button
    private lateinit var layoutTspBackup: ConstraintLayout
    private lateinit var layoutTechSetup: ConstraintLayout
    private lateinit var layoutPostcode: ConstraintLayout
    private lateinit var layoutMyViewRemoteAccess: ConstraintLayout
    private lateinit var layoutMyViewAdvanceInfo: ConstraintLayout
    private lateinit var layoutRFSetup: ConstraintLayout
    private lateinit var layoutAnalyticsLog: ConstraintLayout
    private lateinit var layoutZoneLog: ConstraintLayout
    private lateinit var viewSeparatorTechSetup: View
    private lateinit var viewSeparatorTspBackup: View
    private lateinit var viewSeparatorGarageDoorSecurityPin: View
    private lateinit var viewSeparatorTemperatureControl: View
    private lateinit var viewSeparatorMyAutoSetting: View
    private lateinit var viewSeparatorPairAccount: View
    private lateinit var layoutRenameDevice: ConstraintLayout
    private lateinit var temperatureControlMyComfortTitle: TextView
    private lateinit var temperatureControlMyComfortLayout: LinearLayout

    private fun dismissDisableGarageDoorPinDialog() {
        dialogDisableGarageDoorSecurityPin?.dismiss()
        dialogDisableGarageDoorSecurityPin = null
    }

    /**
     * Applies the enabled look (alpha 1.0, or 0.3 when off) to the energy monitoring row and saves
     * the choice in shared preferences. The views it touches are bound only in onCreateView's
     * energy monitoring branch. Its callers are that branch's toggle and dialog.
     */
    private fun setEnergyMonitoringEnabled(enabled: Boolean) {
        layoutEnergyMonitoring.isEnabled = enabled
        buttonEnergyMonitoring.isEnabled = enabled
        buttonEnergyMonitoring.alpha = if (enabled) 1.0f else 0.3f
        titleEnergyMonitoring.setAlpha(if (enabled) 1.0f else 0.3f)
        SharedPreferencesStore.setEnergyMonitoringEnabled(context, enabled)
    }

    /**
     * Enables or dims the MyAuto editing row, and always refreshes its two target temperatures
     * from the selected aircon under the store lock. A range that Aircon.isMyAutoRangeValid
     * rejects is first replaced in the aircon's info with cool 24 and heat 20, so the screen then
     * shows 24 and 20. With no selected aircon the texts stay unchanged.
     */
    private fun setMyAutoSettingEnabled(enabled: Boolean) {
        buttonEditMyAutoSetting.isEnabled = enabled
        textMyAutoSetting.setAlpha(if (enabled) 1.0f else 0.3f)
        textMyAutoCoolTarget.setAlpha(if (enabled) 1.0f else 0.3f)
        textMyAutoHeatTarget.setAlpha(if (enabled) 1.0f else 0.3f)
        textMyAutoTo.setAlpha(if (enabled) 1.0f else 0.3f)
        buttonEditMyAutoSetting.setAlpha(if (enabled) 1.0f else 0.3f)
        synchronized(MasterStore::class.java) {
            val aircon = MasterStore.getInstance().selectedAircon
            aircon?.let {
                if (!Aircon.isMyAutoRangeValid(it.info.myAutoCoolTargetTemp, it.info.myAutoHeatTargetTemp)) {
                    it.info.myAutoCoolTargetTemp = 24
                    it.info.myAutoHeatTargetTemp = 20
                }
                val coolTarget = it.info.myAutoCoolTargetTemp!!
                val heatTarget = it.info.myAutoHeatTargetTemp!!
                // Each text is the number followed by the setToTempUnitDegree string. The cool
                // target uses the cool gradient colour and the heat target the heat gradient
                // colour.
                textMyAutoCoolTarget.text = StringBuilder().append(coolTarget).append(resources.getString(R.string.setToTempUnitDegree)).toString()
                textMyAutoCoolTarget.setTextColor(resources.getColor(R.color.cool_centre_gradient))
                textMyAutoHeatTarget.text = StringBuilder().append(heatTarget).append(resources.getString(R.string.setToTempUnitDegree)).toString()
                textMyAutoHeatTarget.setTextColor(resources.getColor(R.color.heat_centre_gradient))
            }
        }
    }

    /**
     * Closes the code editor only if it is open: it hides the keyboard for the field's window,
     * hides the field and clears the flag. Showing the enter-code button again is left to the
     * caller.
     */
    private fun hideActivationCodeEditor() {
        if (isEdittextActive) {
            val keyboard = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            keyboard.hideSoftInputFromWindow(editActivationCode.windowToken, 0)
            editActivationCode.visibility = View.GONE
            isEdittextActive = false
        }
    }

    /**
     * True when the view's whole vertical span, from y to y plus height, lies inside the scroll
     * view's drawing rect, which moves with the scroll offset. For example, with the rect from 300
     * to 1100, a view at y 250 with height 80 spans 250 to 330 and is out. At y 320 it spans 320
     * to 400 and is in.
     */
    private fun isViewInScrollBounds(view: View): Boolean {
        val sc = Rect()
        scrollView.getDrawingRect(sc)
        val top = view.y
        val bot = top + view.height
        Timber.d( "top = $top, sc.top = ${sc.top}, bottom = $bot, sc.bot = ${sc.bottom}")
        return sc.top <= top && sc.bottom >= bot
    }

    /**
     * Runs on every scroll change and acts only on the aircon setup page. When the system options
     * title is fully in view, it restores the saved heading and shows the title row. Otherwise it
     * makes the row invisible but keeps its space, saves the heading once and shows the generic
     * advanced setup heading.
     */
    private fun updateTitleVisibility() {
        if (showingAirconSetup) {
            if (isViewInScrollBounds(titleOptionsForSystemLayout)) {
                Timber.d( "titleOptionsForSystemLayout visible???")
                if (titleSaved != null && titleSaved != "") {
                    advancedSetupOptionsTitle.text = titleSaved
                }
                titleOptionsForSystemLayout.visibility = View.VISIBLE
            } else {
                Timber.d( "titleOptionsForSystemLayout not visible!!!")
                titleOptionsForSystemLayout.visibility = View.INVISIBLE
                if (titleSaved == null || titleSaved == "") {
                    titleSaved = advancedSetupOptionsTitle.text.toString()
                    Timber.d( "titleSaved = $titleSaved")
                }
                advancedSetupOptionsTitle.setText(R.string.advancedSetupTitleString)
            }
        }

        // Debug logging only; the percentage does not affect the layout.
        Timber.d( "option visible percent:" + getVisiblePercent(titleOptionsForSystemLayout))
    }

    /**
     * Hides the system options title when neither rename aircon nor MyComfort is shown; if the
     * title still shows, the heading becomes the aircon variant. onResume sets layoutRenameAircon
     * before calling this, because that row decides the result, and reads showingAirconSetup only
     * afterwards.
     */
    private fun updateAdvancedTitle() {
        if (layoutRenameAircon.visibility == View.GONE) {
            if (layoutMyComfort.visibility == View.GONE) {
                layoutTitleOptionsForSystem.visibility = View.GONE
            }
        }

        if (layoutTitleOptionsForSystem.visibility == View.VISIBLE) {
            advancedSetupOptionsTitle.text =
                requireContext().resources.getString(R.string.advancedSetupTitleStringAirCon)
        }
    }

    /**
     * Enables or disables the pin value title, the value and the setup button as a group, and dims
     * them to 0.3 or restores full alpha.
     */
    private fun setGarageDoorPinViewsEnabled(enabled: Boolean) {
        textGarageDoorPinValueTitle.isEnabled = enabled
        textGarageDoorPinValue.isEnabled = enabled
        buttonSetupGarageDoorPin.isEnabled = enabled

        textGarageDoorPinValueTitle.setAlpha(if (enabled) 1.0f else 0.3f)
        textGarageDoorPinValue.setAlpha(if (enabled) 1.0f else 0.3f)
        buttonSetupGarageDoorPin.alpha = if (enabled) 1.0f else 0.3f
    }

    /**
     * Enabling or disabling the linked accounts views also covers the garage pin toggle beneath
     * them. When enabling, the pin value views come back only if the pin toggle is on. When
     * disabling, they are always disabled.
     */
    private fun setGoogleHomeViewsEnabled(enabled: Boolean) {
        textPairedAccountsTitle.isEnabled = enabled
        textNoOfPairedAccounts.isEnabled = enabled
        buttonAddGoogleHome.isEnabled = enabled

        textGarageDoorSecurityPinTitle.isEnabled = enabled
        buttonToggleGarageDoorPin.isEnabled = enabled

        if (enabled) {
            textPairedAccountsTitle.alpha = 1.0f
            textNoOfPairedAccounts.alpha = 1.0f
            buttonAddGoogleHome.alpha = 1.0f

            textGarageDoorSecurityPinTitle.alpha = 1.0f
            buttonToggleGarageDoorPin.overrideBackgroundModeColourScheme = ViewPowerToggleButton.ColourScheme.setting

            // Assigns the unchanged state again after the colour scheme changes, passing it
            // through the state property's setter once more.
            buttonToggleGarageDoorPin.state = buttonToggleGarageDoorPin.state
            buttonToggleGarageDoorPin.alpha = 1.0f

            if (buttonToggleGarageDoorPin.state == ViewPowerToggleButton.STATE_ON) {
                setGarageDoorPinViewsEnabled(true)
            }
        } else {
            textPairedAccountsTitle.alpha = 0.3f
            textNoOfPairedAccounts.alpha = 0.3f
            buttonAddGoogleHome.alpha = 0.3f

            textGarageDoorSecurityPinTitle.alpha = 0.3f
            buttonToggleGarageDoorPin.overrideBackgroundModeColourScheme = ViewPowerToggleButton.ColourScheme.disabled

            buttonToggleGarageDoorPin.state = buttonToggleGarageDoorPin.state
            buttonToggleGarageDoorPin.alpha = 0.3f

            setGarageDoorPinViewsEnabled(false)
        }
    }

    /**
     * Moves to the next option. The loop counts options up to and including the current value,
     * stops early at the first larger one, and wraps past the end. With options 2, 5, 10, 15: 5
     * reaches index 2 and becomes 10, 15 reaches index 4 and wraps to 2, and an off-list 7 stops
     * at 10 with index 2 and becomes 10.
     */
    private fun cycleGarageDoorReminderWaitTime() {
        var index = 0

        for (i in garageDoorReminderOptions) {
            if (i == garageDoorReminderWaitTime) {
                index++
                break
            } else {
                if (i > garageDoorReminderWaitTime) {
                    break
                }
                index++
            }
        }

        if (index >= garageDoorReminderOptions.size) {
            index = 0
        }

        garageDoorReminderWaitTime = garageDoorReminderOptions[index]
        updateGarageReminderButtonText(garageDoorReminderWaitTime)

        // The new value is written into system data, pushed and announced to local listeners, all
        // under the store lock.
        synchronized(MasterStore::class.java) {
            val master = MasterStore.getInstance()
            master.masterData.system.garageDoorReminderWaitTime = garageDoorReminderWaitTime
            master.pushSystem()
            localBroadcaster.notifyChanged()
        }
    }

    /**
     * Same stepping as the garage version, over -1, 2, 5, 10, 15. So -1 becomes 2, 15 wraps to -1
     * (which the button shows as disabled), and an off-list 0 stops at 2.
     */
    private fun cycleLockDoorReminderWaitTime() {
        var index = 0

        for (i in lockDoorReminderOptions) {
            if (i == lockDoorReminderWaitTime) {
                index++
                break
            } else {
                if (i > lockDoorReminderWaitTime) {
                    break
                }
                index++
            }
        }

        if (index >= lockDoorReminderOptions.size) {
            index = 0
        }

        lockDoorReminderWaitTime = lockDoorReminderOptions[index]
        updateLockReminderButtonText(lockDoorReminderWaitTime)

        synchronized(MasterStore::class.java) {
            val master = MasterStore.getInstance()
            master.masterData.system.lockDoorReminderWaitTime = lockDoorReminderWaitTime
            master.pushSystem()
            localBroadcaster.notifyChanged()
        }
    }

    /**
     * Confirms turning the garage door pin off; onStateChanged opens it after the toggle has
     * already gone off. Any earlier copy is dismissed first so only one exists.
     */
    private fun showDisableGarageDoorPinDialog() {
        dismissDisableGarageDoorPinDialog()

        val dialog = Dialog(requireContext())
        dialogDisableGarageDoorSecurityPin = dialog
        dialog.requestWindowFeature(1)

        dialog.setContentView(R.layout.dialog_snapshot_edit)
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)

        val title = dialog.findViewById<TextView>(R.id.dialog_title)
        title.text = "garage door security pin (google home)"

        val btnDelete = dialog.findViewById<Button>(R.id.btnDelete)
        btnDelete.visibility = View.VISIBLE
        btnDelete.text = "disable"

        val btneditProgram = dialog.findViewById<Button>(R.id.btnEditProgram)
        btneditProgram.visibility = View.GONE

        val renameDescription = dialog.findViewById<TextView>(R.id.renameDescription)
        renameDescription.text = "we recommend you keep this safety feature enabled,\nare you sure you want to disable it?"

        // Disable dims the pin views, then stores the pin flag as false, pushes and notifies. The
        // stored pin value itself is left as it is.
        btnDelete.setOnClickListener {
            dismissDisableGarageDoorPinDialog()
            setGarageDoorPinViewsEnabled(false)

            synchronized(MasterStore::class.java) {
                val master = MasterStore.getInstance()
                master.masterData.system.garageDoorSecurityPinEnabled = false
                master.pushSystem()
                localBroadcaster.notifyChanged()
            }
        }

        val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)
        btnCancel.text = "cancel"
        // Cancel flips the toggle whatever its state, undoing the switch that opened the dialog.
        btnCancel.setOnClickListener {
            dismissDisableGarageDoorPinDialog()

            val button = buttonToggleGarageDoorPin
            if (button.state == ViewPowerToggleButton.STATE_ON) {
                button.state = ViewPowerToggleButton.STATE_OFF
            } else {
                button.state = ViewPowerToggleButton.STATE_ON
            }
        }

        // Touches outside the dialog do not close it. The buttons are what resolve the toggle.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * Confirms clearing every linked account. It opens when the linked accounts toggle goes off
     * while the stored count is above zero. Clear runs clearGoogleHomeAccounts, and cancel flips
     * the toggle back.
     */
    private fun showClearGoogleHomeDialog() {
        dismissDialog()

        val dialog = Dialog(requireContext())
        this.dialog = dialog
        dialog.requestWindowFeature(1)
        dialog.setContentView(R.layout.dialog_snapshot_edit)
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)

        val title = dialog.findViewById<TextView>(R.id.dialog_title)
        title.text = "clear google home/alexa accounts"

        val btnDelete = dialog.findViewById<Button>(R.id.btnDelete)
        btnDelete.text = "clear"
        btnDelete.visibility = View.VISIBLE

        val btneditProgram = dialog.findViewById<Button>(R.id.btnEditProgram)
        btneditProgram.visibility = View.GONE

        val renameDescription = dialog.findViewById<TextView>(R.id.renameDescription)
        renameDescription.text = "this will unlink all devices, are you sure?"

        btnDelete.setOnClickListener {
            dismissDialog()
            clearGoogleHomeAccounts()
        }

        val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)
        btnCancel.text = "cancel"
        btnCancel.setOnClickListener {
            dismissDialog()

            val button = buttonToggleGoogleHome
            if (button.state == ViewPowerToggleButton.STATE_ON) {
                button.state = ViewPowerToggleButton.STATE_OFF
            } else {
                button.state = ViewPowerToggleButton.STATE_ON
            }
        }

        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * Asks before turning energy monitoring on. Enable applies setEnergyMonitoringEnabled(true),
     * and cancel flips the toggle back. Unlike the other two dialogs, this one is put in the
     * shared slot only after it is shown.
     */
    private fun showEnableEnergyMonitoringDialog() {
        dismissDialogQuietly()

        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(1)
        dialog.setContentView(R.layout.dialog_snapshot_edit)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val title = dialog.findViewById<TextView>(R.id.dialog_title)
        title.text = "Enable Energy Monitoring"

        val btnDelete = dialog.findViewById<Button>(R.id.btnDelete)
        btnDelete.text = "enable"
        btnDelete.visibility = View.VISIBLE
        btnDelete.setOnClickListener {
            onEnergyMonitoringEnableClicked(it)
        }

        val editProgram = dialog.findViewById<Button>(R.id.btnEditProgram)
        editProgram.visibility = View.GONE

        val renameDescription = dialog.findViewById<TextView>(R.id.renameDescription)
        renameDescription.text = "Energy Monitoring tracks your air conditioning usage to provide you with insights and consumption estimates. \n\nPlease note that these values are only approximate and may not reflect actual usage or consumption."

        val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)
        btnCancel.text = "cancel"
        btnCancel.setOnClickListener {
            onEnergyMonitoringCancelClicked(it)
        }

        dialog.setCanceledOnTouchOutside(false)
        dialog.show()

        this.dialog = dialog
    }

    private fun onEnergyMonitoringEnableClicked(view: View) {
        dismissDialog()
        setEnergyMonitoringEnabled(true)
    }

    /**
     * Flipping the toggle undoes the switch that opened the dialog. The stored preference is not
     * touched here, so it keeps its previous value.
     */
    private fun onEnergyMonitoringCancelClicked(view: View) {
        dismissDialogQuietly()
        val button = buttonToggleEnableEnergyMonitoring
        if (button.state == ViewPowerToggleButton.STATE_ON) {
            button.state = ViewPowerToggleButton.STATE_OFF
        } else {
            button.state = ViewPowerToggleButton.STATE_ON
        }
    }

    /**
     * Weak reference to the pager passed to newInstance. A null pager or a collected one both make
     * isPagerAttached false; with a live pager the screen switches to its reduced set of rows and
     * to page-based navigation.
     */
    private var pagerRef: WeakReference<LockableViewPager>? = null

    private fun isPagerAttached(): Boolean {
        return pagerRef?.get() != null
    }

    /**
     * Unpairs all linked accounts through the FirebaseComms instance obtained from Koin. It then
     * zeroes both the shown count and the store's count under the lock, disables the related views
     * and clears the remote flag. The text is set to 0 directly rather than waiting for a paired
     * accounts broadcast.
     */
    private fun clearGoogleHomeAccounts() {
        get<FirebaseComms>(FirebaseComms::class.java).unpairAllGoogleHomeAccounts()
        textNoOfPairedAccounts.text = "0"

        synchronized(MasterStore::class.java) {
            MasterStore.getInstance().noOfPairedAccounts.set(0L)
        }

        setGoogleHomeViewsEnabled(false)
        SharedPreferencesStore.setRemoteFlag(context, false)
    }

    /**
     * The garage reminder always shows a number of minutes; its options have no disabled value.
     */
    private fun updateGarageReminderButtonText(reminderWaitTime: Int) {
        buttonGarageDoorReminderWaitTime.text = "$reminderWaitTime mins"
    }

    /**
     * Zero or a negative wait shows as disabled; among the options only -1 does so.
     */
    private fun updateLockReminderButtonText(reminderWaitTime: Int) {
        if (reminderWaitTime > 0) {
            buttonLockDoorReminderWaitTime.text = "$reminderWaitTime mins"
        } else {
            buttonLockDoorReminderWaitTime.text = "disabled"
        }
    }

    private lateinit var toggleButtonMyComfortMyZone: ToggleButton
    private lateinit var toggleButtonMyComfortClimateControl: ToggleButton
    private lateinit var toggleButtonMyComfortMyMode: ToggleButton

    private lateinit var layoutMyComfort: ConstraintLayout
    private lateinit var layoutMyAutoSetting: ConstraintLayout
    private lateinit var layoutGoogleHome: ConstraintLayout
    private lateinit var layoutTitleOptionsForSystem: ConstraintLayout

    private lateinit var layoutHueSensorsSetup: ConstraintLayout

    /**
     * Name of the setup screen this was opened from, read from SharedPreferencesStore in
     * onCreateView. Most show and hide decisions test whether it contains FragmentAirconsSetup.
     */
    private var lastSetupFragmentTag: String? = null
    /**
     * Final visibility pass at the end of onCreateView, so it overrides rows the earlier code made
     * visible. It drops rows by feature flag and app revision. It then resizes the MyComfort box
     * to the number of visible option titles, and compacts the linked accounts box when the garage
     * pin toggle is gone.
     */
    private fun hideUnavailableItems(view: View) {
        synchronized(MasterStore::class.java) {
            val appVersion = MasterStore.getInstance().masterData.system.myAppRev
            // A missing app revision counts as supported here, although isAppVersionSupported
            // itself returns false for null.
            val supported: Boolean = appVersion == null || isAppVersionSupported(appVersion)
            val featurePermit = hasFeature(Feature.MY_COMFORT)
            if (!supported || !featurePermit) {
                view.findViewById<View>(R.id.layoutMyComfort).visibility = View.GONE
                view.findViewById<View>(R.id.titleMyComfort).visibility = View.GONE
            }
            // The postcode row stays when either the events or the MySunset feature is present.
            if (!hasFeature(Feature.EVENTS) && !hasFeature(Feature.MY_SUNSET)) {
                view.findViewById<View>(R.id.layoutPostcode).visibility = View.GONE
            }

            if (!hasFeature(Feature.PHILIPS_HUE)) {
                layoutHueSensorsSetup.visibility = View.GONE
            }
            // Without MY_PLACE, the garage reminder and garage pin views are hidden unless the
            // current fragment tag contains anywair. A null tag hides nothing.
            if (!hasFeature(Feature.MY_PLACE)) {
                val fragmentTag = ActivityMain.currentFragmentTag()
                if (fragmentTag != null && !fragmentTag.contains("anywair")) {
                    layoutGarageDoorReminder.visibility = View.GONE
                    textGarageDoorSecurityPinTitle.visibility = View.GONE
                    viewSeparatorGarageDoorSecurityPin.visibility = View.GONE
                    buttonToggleGarageDoorPin.visibility = View.GONE
                    textGarageDoorPinValueTitle.visibility = View.GONE
                    viewSeparatorGoogleHome.visibility = View.GONE
                    textGarageDoorPinValue.visibility = View.GONE
                    buttonSetupGarageDoorPin.visibility = View.GONE
                }
            }
        }

        if(!AirconFunctions.isMyAutoFanShown()) {
            view.findViewById<View>(R.id.fanSpeedTitle).visibility = View.GONE
            view.findViewById<View>(R.id.btnToggleMyAutoFanSpeed).visibility = View.GONE
        }

        // Counts the visible titles among temperature control, quiet night mode and fan speed. A
        // count of 1, 2 or 3 picks the single, double or triple item height, and 0 leaves the
        // height as laid out.
        var itemCount = 0
        if (view.findViewById<View>(R.id.temperatureControlMyComfortTitle).visibility == View.VISIBLE){
            itemCount++
        }
        if (view.findViewById<View>(R.id.quietNightModeTitle).visibility == View.VISIBLE){
            itemCount++
        }
        if (view.findViewById<View>(R.id.fanSpeedTitle).visibility == View.VISIBLE){
            itemCount++
        }

        // Adjust layout height to the number of visible items
        if (itemCount == 1) {
            layoutMyComfort.layoutParams.height =
                resources.getDimensionPixelSize(R.dimen.advanced_setup_item_height)

        } else if (itemCount == 2) {
            layoutMyComfort.layoutParams.height =
                resources.getDimensionPixelSize(R.dimen.advanced_setup_item_height_double)
        } else if (itemCount == 3) {
            layoutMyComfort.layoutParams.height =
                resources.getDimensionPixelSize(R.dimen.advanced_setup_item_height_triple)
        }

        layoutMyComfort.requestLayout()

        // Google Home
        if (view.findViewById<View>(R.id.btnToggleGarageDoorSecurityPin).visibility == View.GONE) {
            layoutGoogleHome.layoutParams.height =
                resources.getDimensionPixelSize(R.dimen.advanced_setup_item_height_triple)

            layoutGoogleHome.requestLayout()

            val lp = buttonAddGoogleHome.layoutParams as ConstraintLayout.LayoutParams
            val outValue = TypedValue()
            // The dimen is resolved into a TypedValue with references followed, and its float is
            // used directly as the weight.
            resources.getValue(
                R.dimen.advanced_setup_layout_google_home_button_height,
                outValue, true
            )
            lp.verticalWeight = outValue.float
            buttonAddGoogleHome.requestLayout()

            // The ConstraintSet is cloned from the live layout, so applying it back changes only
            // the one bottom connection.
            val set = ConstraintSet()
            set.clone(layoutGoogleHome)
            set.connect(R.id.pairedAccountsTitle, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            set.applyTo(layoutGoogleHome)

            viewSeparatorPairAccount.visibility = View.GONE
        }
    }

    /**
     * Dismisses both dialogs and unregisters the receiver that onResume registered. An
     * IllegalArgumentException from unregistering is logged rather than allowed to break the
     * pause.
     */
    override fun onPause() {
        super.onPause()
        dismissDialog()
        dismissDisableGarageDoorPinDialog()

        try {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(dataReceiver)
        } catch (e: IllegalArgumentException) {
            ErrorLogger.log(e)
        }

        // Resets the window's soft input mode, which the enter-code click changes while the
        // keyboard is up.
        requireActivity().window.setSoftInputMode(16)
    }

    /**
     * A listener added to a view's observer can end up in the window's observer after the view
     * attaches, and the view's original observer is then no longer alive. Removal is therefore
     * tried on both, each only when alive, because calling remove on a dead observer throws.
     */
    override fun onDestroyView() {
        scrollChangedListener?.let { listener ->
            val viewObserver = scrollView.viewTreeObserver
            if (viewObserver.isAlive) viewObserver.removeOnScrollChangedListener(listener)
            val windowObserver = activity?.window?.decorView?.viewTreeObserver
            if (windowObserver != null && windowObserver.isAlive) windowObserver.removeOnScrollChangedListener(listener)
        }
        scrollChangedListener = null
        super.onDestroyView()
    }

    /**
     * Refreshes every live value each time the screen resumes, and the order matters. The rename
     * aircon row is set before updateAdvancedTitle, and showingAirconSetup is read only after
     * that. With a pager attached, it ends by hiding most rows and re-deciding the membership,
     * lock reminder and energy monitoring rows.
     */
    override fun onResume() {
        super.onResume()

        val filter = IntentFilter("com.renrilin.advantage.systemDataUpdate")
        filter.addAction("com.renrilin.advantage.googleHomeNoOfPairedAccountsUpdate")

        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(dataReceiver, filter)

        val fragmentTag = ActivityMain.currentFragmentTag()
        // Asks the cloud for the linked account count only on myair5 or ezone screens; the
        // receiver registered above handles the paired accounts action.
        if ((fragmentTag?.contains("myair5") == true) || (fragmentTag?.contains("ezone") == true)) {
            get<FirebaseComms>(FirebaseComms::class.java).requestGoogleHomeNoOfPairedAccounts()
        }

        showMeasuredTemp = AirconFunctions.isShowMeasuredTemp()
        if (showMeasuredTemp) {
            buttonToggleActualTemps.state = ViewPowerToggleButton.STATE_ON
        } else {
            buttonToggleActualTemps.state = ViewPowerToggleButton.STATE_OFF
        }
        quietNightModeEnabled = AirconFunctions.isQuietNightModeOn()
        if (quietNightModeEnabled) {
            buttonToggleQuietNightMode.state = ViewPowerToggleButton.STATE_ON
        } else {
            buttonToggleQuietNightMode.state = ViewPowerToggleButton.STATE_OFF
        }
        synchronized(MasterStore::class.java) {
            val master = MasterStore.getInstance()
            if (AirconFunctions.isAutoFanEnabledFor(master.currentAirconKey)) {
                buttonToggleMyAutoFanSpeed.state = ViewPowerToggleButton.STATE_ON
            } else {
                buttonToggleMyAutoFanSpeed.state = ViewPowerToggleButton.STATE_OFF
            }
            // A missing stored wait time falls back to 2 minutes for both reminders.
            garageDoorReminderWaitTime = 2
            master.masterData.system.garageDoorReminderWaitTime?.let {
                garageDoorReminderWaitTime = it
            }
            updateGarageReminderButtonText(garageDoorReminderWaitTime)

            lockDoorReminderWaitTime = 2
            master.masterData.system.lockDoorReminderWaitTime?.let {
                lockDoorReminderWaitTime = it
            }
            updateLockReminderButtonText(lockDoorReminderWaitTime)
        }

        if(AirconFunctions.isMyZoneMode()) {
            toggleButtonMyComfortMyZone.isChecked=false
            toggleButtonMyComfortClimateControl.isChecked=true
            toggleButtonMyComfortMyMode.isChecked=false
            setMyAutoSettingEnabled(false)
        }
        else if(AirconFunctions.isMyModeEnabled()){
            toggleButtonMyComfortMyZone.isChecked=false
            toggleButtonMyComfortClimateControl.isChecked=false
            toggleButtonMyComfortMyMode.isChecked=true
            setMyAutoSettingEnabled(true)
        }
        else {
            toggleButtonMyComfortMyZone.isChecked=true
            toggleButtonMyComfortClimateControl.isChecked=false
            toggleButtonMyComfortMyMode.isChecked=false
            setMyAutoSettingEnabled(false)
        }

        val editing = isEdittextActive
        if (!editing) {
            // not while a code is being entered
            val activationStatus = AirconFunctions.activationCodeStatus()
            // On a tablet with a status above noCode, the activation row shows with the code field
            // closed; otherwise both are hidden.
            if ((activationStatus.value > Aircon.ActivationCodeStatus.noCode.value) && deviceInfo.isTablet) {
                layoutActivationCode.visibility = View.VISIBLE
                editActivationCode.visibility = View.GONE
            } else {
                layoutActivationCode.visibility = View.GONE
                editActivationCode.visibility = View.GONE
            }
        }

        synchronized(MasterStore::class.java) {
            val master = MasterStore.getInstance()
            // only change aircon name if multiple aircons, and aircon setup is the parent fragment
            if (master.masterData.aircons.size > 1 &&
                lastSetupFragmentTag!!.contains("FragmentAirconsSetup")
            ) {
                // A null name is shown as an empty text and also stored in the cache, which stops
                // the receiver's name tracking.
                airconName = AirconFunctions.getAirconNameValue()
                if (airconName != null) {
                    textAirconNameValue.text = airconName
                } else {
                    textAirconNameValue.text = ""
                }
                layoutRenameAircon.visibility = View.VISIBLE
            } else {
                layoutRenameAircon.visibility = View.GONE
            }
            // The paired accounts count shown is the store's noOfPairedAccounts, which the cloud sets.
            // clearGoogleHomeAccounts resets it to 0.
            textNoOfPairedAccounts.text =
                String.format(
                    Locale.ENGLISH, "%d", master.noOfPairedAccounts.get()
                )
            // A null postcode shows as not set; the receiver later overwrites it only with a
            // non-null value.
            if (master.masterData.system.postCode != null) {
                textPostcodeValue.text = master.masterData.system.postCode
            } else {
                textPostcodeValue.text = "not set"
            }
        }
        val context = requireContext()
        textDeviceNameValue.text = AirconFunctions.getDeviceName(context)
        // The linked accounts toggle follows the stored enabled flag, and the views follow the
        // toggle. The pin block below then re-decides the pin views from the store's pin flag.
        val enabled: Boolean = get<SharedPreferencesStore>(SharedPreferencesStore::class.java).isGoogleHomeEnabled()
        if (enabled) {
            buttonToggleGoogleHome.state = ViewPowerToggleButton.STATE_ON
        } else {
            buttonToggleGoogleHome.state = ViewPowerToggleButton.STATE_OFF
        }
        setGoogleHomeViewsEnabled(enabled)
        synchronized(MasterStore::class.java) {
            val master = MasterStore.getInstance()
            val securityPinEnabled = master.masterData.system.garageDoorSecurityPinEnabled
            // Pin views are enabled only when the pin flag is true and linked accounts are
            // enabled; a null flag counts as off and disables them.
            if (securityPinEnabled != null && securityPinEnabled) {
                buttonToggleGarageDoorPin.state = ViewPowerToggleButton.STATE_ON
                if (enabled) {
                    setGarageDoorPinViewsEnabled(true)
                }
            } else {
                buttonToggleGarageDoorPin.state = ViewPowerToggleButton.STATE_OFF
                setGarageDoorPinViewsEnabled(false)
            }

            val securityPin = master.masterData.system.garageDoorSecurityPin
            // A null or empty pin shows as not set.
            if (!securityPin.isNullOrEmpty()) {
                textGarageDoorPinValue.text = master.masterData.system.garageDoorSecurityPin
            } else {
                textGarageDoorPinValue.text = "not set"
            }
        }

        updateAdvancedTitle()
        showingAirconSetup = layoutTitleOptionsForSystem.visibility == View.VISIBLE

        // In pager mode, the per-aircon and system rows are hidden after everything above has run.
        // The membership and lock reminder rows are re-decided with the same tests as
        // onCreateView, and both energy monitoring rows are hidden.
        if (isPagerAttached()) {
            // all hidden
            layoutGarageDoorReminder.visibility = View.GONE
            layoutMyComfort.visibility = View.GONE
            layoutMyAutoSetting.visibility = View.GONE
            layoutGoogleHome.visibility = View.GONE
            layoutPostcode.visibility = View.GONE
            layoutTspBackup.visibility = View.GONE
            layoutTechSetup.visibility = View.GONE

            if (hasFeature(Feature.MY_MEMBERSHIP) && deviceInfo.isTablet)
                layoutMyMembership.visibility = View.VISIBLE
            else
                layoutMyMembership.visibility = View.GONE

            if (hasFeature(Feature.GAINSBOROUGH_LOCK) && deviceInfo.isTablet
                && get<LocksRepository>(LocksRepository::class.java).enabledSubject.value == true) {
                layoutLockReminder.visibility = View.VISIBLE
            } else {
                layoutLockReminder.visibility = View.GONE
            }

            layoutEnergyMonitoring.visibility = View.GONE
            layoutEnableEnergyMonitoring.visibility = View.GONE
        }
    }

    /**
     * Checks the app version against the minimum supported version:
     * 2.1070 for anyWAir, 15.522 otherwise.
     *
     * @param appVersion - app version string in "major.minor" form
     * @return true | false
     */
    fun isAppVersionSupported(appVersion: String?): Boolean {
        if (appVersion == null) {
            Timber.d( "Warning! null app version!")
            return false
        }
        // Splits on a literal dot and drops trailing empty pieces, so 15.522. still gives two
        // parts. Inputs such as 15 or 15.5.2 give one or three parts and are rejected.
        val appRev = appVersion.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()
        if (appRev.size != 2) {
            Timber.d( "Warning! appRev contains incorrect version string format")
            return false
        }
        val splitMajor: Int
        val splitMinor: Int
        val isAnywair: Boolean
        // A non-numeric part, as in 15.abc, throws here; it is logged as a fatal message and the
        // version is rejected.
        try {
            splitMajor = appRev[0].toInt()
            splitMinor = appRev[1].toInt()
            isAnywair = isAnywair()
        } catch (ex: NumberFormatException) {
            logFatalErrorMessage(
                ex,
                "Warning exception caught! Cannot parse myAppRev version string!"
            )
            return false
        }
        val majorReference: Int
        val minorReference: Int
        // anyWAir builds compare against 2 and 1070, and all others against 15 and 522.
        if (isAnywair) {
            majorReference = 2
            minorReference = 1070
        } else {
            majorReference = 15
            minorReference = 522
        }

        // A lower major fails, a higher major passes, and an equal major needs a strictly greater
        // minor. So 15.523 and 16.0 pass while 15.522 and 14.999 fail, and for anyWAir 2.1071
        // passes while 2.1070 fails. Minors compare as numbers, so 15.1000 passes.
        return if (splitMajor < majorReference) {
            false
        } else splitMajor != majorReference || splitMinor > minorReference
    }

    /**
     * Creates and returns a new fragment rather than configuring this one. The pager is held
     * weakly and may be null, which leaves the new fragment in its activity-hosted mode. The
     * position is stored in the arguments under ARG_POSITION.
     */
    fun newInstance(pos: Int, pager: LockableViewPager?): AdvancedSetupFragment {
        val fragment = AdvancedSetupFragment()
        fragment.pagerRef = WeakReference(pager)
        val b = Bundle()
        b.putInt(ARG_POSITION, pos)
        fragment.arguments = b
        return fragment
    }

    /**
     * Any click other than the enter-code button first closes an open code editor, and shows the
     * enter-code button again on a tablet with a status above noCode. Most destinations then check
     * for an expired activation and send the user to FragmentActivation instead.
     */
    override fun onClick(v: View) {
        if (v.id != R.id.btnEnterActivationCode) {
            // dismiss idle activation code entry
            hideActivationCodeEditor()
            // show the activation button again
            if (AirconFunctions.activationCodeStatus().value > Aircon.ActivationCodeStatus.noCode.value
                && deviceInfo.isTablet
            ) {
                buttonEnterActivationCode.visibility = View.VISIBLE
            }
        }
        when (v.id) {
            R.id.btnAddGoogleHome -> {
                if (AirconFunctions.activationCodeStatus() == Aircon.ActivationCodeStatus.expired) {
                    dispatchActivityAction(activity, "FragmentActivation", 0)
                    return
                }
                dispatchActivityAction(activity, "FragmentGoogleHome", 0)
            }
            R.id.btnAdvanceInfo -> {
                if (AirconFunctions.activationCodeStatus() == Aircon.ActivationCodeStatus.expired) {
                    dispatchActivityAction(activity, "FragmentActivation", 0)
                    return
                }
                pagerRef!!.get()!!.setCurrentItem(13, false)
            }
            R.id.btnAnalyticsLog -> {
                dispatchActivityAction(activity, "FragmentAnalyticsLog", 0)
            }
            R.id.btnBack -> {
                if (!isPagerAttached()) {
                    showStoredMessage()
                } else {
                    // With a pager, pages 0, 5 and 6 stay on the current page and any other page
                    // goes to page 7. Without a pager, showStoredMessage runs instead.
                    val index = pagerRef!!.get()!!.currentItem
                    if(index==0|| index==5||index==6){
                        pagerRef!!.get()!!.setCurrentItem(pagerRef!!.get()!!.currentItem,false)
                    }else{
                        pagerRef!!.get()!!.setCurrentItem(7, false)
                    }
                }
            }

            R.id.btnEditMyAutoSetting -> {
                dispatchActivityAction(activity, "FragmentSetupMyAuto", 0)
            }
            R.id.btnEnergyMonitoring -> {
                dispatchActivityAction(activity, "FragmentEnergyMonitoring", 0)
            }

            R.id.btnEnterActivationCode -> {
                // Opens the editor only when the status is above noCode. It hides the button,
                // clears and focuses the field, and shows the keyboard. It also changes the soft
                // input mode, which onPause resets.
                if (AirconFunctions.activationCodeStatus().value > Aircon.ActivationCodeStatus.noCode.value) {
                    buttonEnterActivationCode.visibility = View.GONE
                    editActivationCode.visibility = View.VISIBLE
                    isEdittextActive = true
                    editActivationCode.setText("")
                    editActivationCode.requestFocus()
                    val keyboard =
                        requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    keyboard.showSoftInput(editActivationCode, 1)
                    requireActivity().window.setSoftInputMode(48)
                }
            }

            R.id.btnGaragePinSetup -> {
                if (AirconFunctions.activationCodeStatus() == Aircon.ActivationCodeStatus.expired) {
                    dispatchActivityAction(activity, "FragmentActivation", 0)
                    return
                }
                dispatchActivityAction(activity, "FragmentGarageDoorSecurityPinSetting", 0)
            }

            R.id.btnLockReminder -> {
                cycleLockDoorReminderWaitTime()
            }

            R.id.btnRenameDevice -> {
                dispatchActivityAction(activity, "FragmentRenameDevice", 0)
            }
            R.id.btnRenameAircon -> {
                dispatchActivityAction(activity, "FragmentRenameAircon", 0)
            }
            R.id.btnGarageReminder -> {
                cycleGarageDoorReminderWaitTime()
            }

            R.id.btnLock -> {
                if (AirconFunctions.activationCodeStatus() == Aircon.ActivationCodeStatus.expired) {
                    dispatchActivityAction(activity, "FragmentActivation", 0)
                    return
                }
                // With a pager the lock setup opens as the pager's locks page (5). Without one it
                // goes through the activity as an integration fragment.
                if(isPagerAttached()) {
                    pagerRef!!.get()!!.setCurrentItem(5, false)
                } else {
                    dispatchActivityAction(activity, "FragmentIntegration", 0)
                }
            }

            R.id.btnHueSensors -> {
                if (AirconFunctions.activationCodeStatus() == Aircon.ActivationCodeStatus.expired) {
                    dispatchActivityAction(activity, "FragmentActivation", 0)
                    return
                }
                if(isPagerAttached()) {
                    pagerRef!!.get()!!.setCurrentItem(11, false)
                } else {
                    dispatchActivityAction(activity, "FragmentSetupHueSensors", 0)
                }
            }

            R.id.btnManageTspBackup -> {
                if (AirconFunctions.activationCodeStatus() == Aircon.ActivationCodeStatus.expired) {
                    dispatchActivityAction(activity, "FragmentActivation", 0)
                    return
                }
                // Tablets go to the restore screen, matching the restore label set in
                // onCreateView; other devices go to the manage screen.
                if (deviceInfo.isTablet) {
                    dispatchActivityAction(activity, "FragmentRestoreBackup", 0)
                    return
                }
                dispatchActivityAction(activity, "FragmentManageTspBackup", 0)
            }
            R.id.btnPostcode -> {
                if (AirconFunctions.activationCodeStatus() == Aircon.ActivationCodeStatus.expired) {
                    dispatchActivityAction(activity, "FragmentActivation", 0)
                    return
                }
                dispatchActivityAction(activity, "FragmentSetLocation", 0)
            }
            R.id.btnRemoteAccessSetup -> {
                if (AirconFunctions.activationCodeStatus() == Aircon.ActivationCodeStatus.expired) {
                    dispatchActivityAction(activity, "FragmentActivation", 0)
                    return
                }
                // The pager holds no remote access page: the remote access screen opens.
                dispatchActivityAction(activity, "FragmentRemoteAccess", 0)
            }
            R.id.btnRFSetup -> {
                dispatchActivityAction(activity, "FragmentRFSetup", 0)
            }
            R.id.btnSetTime -> {
                // The reminder time is updated before handing off to the date settings.
                AppUtils.updateReminderTime(context)
                openDateSettings()
            }
            R.id.btnTechSetup -> {
                dispatchActivityAction(activity, "FragmentTechSetupPassword", 0)
            }

            R.id.btnZoneLog -> {
                dispatchActivityAction(activity, "FragmentZoneLog", 0)
            }
        }
    }

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Only editor action id 6 is handled. A code of exactly 4 characters is submitted as an
        // unlock code under the store lock, and the activation row is hidden. Any other length is
        // dropped and the enter-code button shown again. Either way the field closes.
        if (actionId == 6) {
            val code = editActivationCode.text.toString()
            if (code.length == 4) {
                synchronized(MasterStore::class.java) {
                    val master = MasterStore.getInstance()
                    val logoPIN: String? = master.masterData.system.logoPIN
                    val myLightsLogoPIN: String? = master.masterData.system.myLightsLogoPIN
                    val myPlaceLogoPIN: String? = master.masterData.system.myPlaceLogoPIN
                    // If any of the three logo PINs equals MyPlace, the timed submit with 33 is
                    // used instead of the plain one.
                    if ((logoPIN != null) && logoPIN == "MyPlace" ||
                        (myLightsLogoPIN != null) && myLightsLogoPIN == "MyPlace" ||
                        (myPlaceLogoPIN != null) && myPlaceLogoPIN == "MyPlace") {
                        AirconFunctions.submitActivationCodeWithTime(requireActivity(), code, Aircon.ActivationCodeType.unlock, 33)
                    }else{
                        AirconFunctions.submitActivationCode(requireActivity(), code, Aircon.ActivationCodeType.unlock)
                    }
                }
                layoutActivationCode.visibility = View.GONE
            } else {
                buttonEnterActivationCode.visibility = View.VISIBLE
            }
            // hide the code entry
            editActivationCode.visibility = View.GONE
            isEdittextActive = false
        }
        // Returning false lets the editor's default handling of the action still run.
        return false
    }

    /**
     * Set only on the root view. A touch there closes an open code field and shows the enter-code
     * button again. Returning false lets the touch continue to other handlers.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // if the user touches elsewhere, dismiss the keyboard
        if (isEdittextActive) {
            // hide the edit text box if showing
            if (editActivationCode.visibility == View.VISIBLE) {
                val keyboard =
                    requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                keyboard.hideSoftInputFromWindow(editActivationCode.windowToken, 0)
                editActivationCode.visibility = View.GONE
                buttonEnterActivationCode.visibility = View.VISIBLE
                isEdittextActive = false
            }
        }
        // event not captured
        return false
    }

    private lateinit var layoutActivationCode: ConstraintLayout
    private lateinit var textDeviceNameValue: TextView
    private lateinit var textAirconNameValue: TextView
    private lateinit var layoutRenameAircon: ConstraintLayout
    private lateinit var textTimeAndDateValue: TextView
    private lateinit var advancedSetupOptionsTitle: TextView
    private lateinit var viewSeparatorMyComfort: View

    /**
     * Builds the screen in a fixed order. Each row is bound and then shown or hidden, listeners go
     * mainly to rows that can show, and hideUnavailableItems runs last to override.
     * isPagerAttached can be read here because newInstance sets the pager before the fragment is
     * added.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_advanced_setup, container, false)

        // The setup screen this was opened from is read first because most of the visibility
        // decisions below depend on it. Several of them dereference it with !!, so it has to be
        // non-null here.
        lastSetupFragmentTag = SharedPreferencesStore.lastSetupFragment

        layoutActivationCode = view.findViewById(R.id.layoutActivationCode)
        editActivationCode = view.findViewById(R.id.editActivationCode)
        editActivationCode.setOnEditorActionListener(this)
        // The root view's touch listener is what closes the activation code field when the user
        // touches elsewhere.
        view.setOnTouchListener(this)
        buttonEnterActivationCode = view.findViewById(R.id.btnEnterActivationCode)
        buttonEnterActivationCode.setOnClickListener(this)

        layoutRenameAircon = view.findViewById(R.id.layoutRenameAircon)
        view.findViewById<Button>(R.id.btnRenameAircon).setOnClickListener(this)
        textAirconNameValue = view.findViewById(R.id.airconNameValueText)

        view.findViewById<Button>(R.id.btnSetTime).setOnClickListener(this)
        textTimeAndDateValue = view.findViewById(R.id.timeAndDateValueText)
        viewSeparatorMyComfort = view.findViewById(R.id.separatorMyComfort)
        // These are starting visibilities for the separators; code later in this method and
        // hideUnavailableItems change several of them.
        viewSeparatorMyComfort.visibility = View.GONE
        viewSeparatorTechSetup = view.findViewById(R.id.separatorRFSetup)
        viewSeparatorTechSetup.visibility = View.GONE
        viewSeparatorTspBackup = view.findViewById(R.id.separatorTspBackup)
        viewSeparatorTspBackup.visibility = View.GONE
        viewSeparatorGarageDoorSecurityPin = view.findViewById(R.id.separatorGarageDoorSecurityPin)
        viewSeparatorGarageDoorSecurityPin.visibility = View.VISIBLE
        viewSeparatorGoogleHome = view.findViewById(R.id.separatorGoogleHome)
        viewSeparatorGoogleHome.visibility = View.VISIBLE
        viewSeparatorTemperatureControl = view.findViewById(R.id.separatorTemperatureControl)
        viewSeparatorTemperatureControl.visibility = View.VISIBLE
        viewSeparatorMyAutoSetting = view.findViewById(R.id.separatorMyAutoSetting)
        viewSeparatorMyAutoSetting.visibility = View.VISIBLE
        titleOptionsForSystemLayout = view.findViewById(R.id.titleOptionsForSystem)
        viewSeparatorPairAccount = view.findViewById(R.id.separatorPairedAccounts)

        // update title visibility when scrolling
        scrollView = view.findViewById(R.id.scrollView)
        // Every scroll change reruns updateTitleVisibility; the same listener instance is kept so
        // onDestroyView can remove it.
        val scrollListener = ViewTreeObserver.OnScrollChangedListener { updateTitleVisibility() }
        scrollChangedListener = scrollListener
        scrollView.viewTreeObserver.addOnScrollChangedListener(scrollListener)

        // actual temps stay for the aircon setup page (not zone10, not embedded); otherwise only on anyWAir
        val menuActualTemps = view.findViewById<ConstraintLayout>(R.id.layoutActualTemps)
        // Actual temps show when the device is a tablet or measured temperature is available,
        // outside zone10 screens, from the aircon setup and without a pager. anyWAir keeps the row
        // in every case.
        val showActualTemps = (deviceInfo.isTablet || AirconFunctions.isMeasuredTempAvailable())
                && ActivityMain.currentFragmentTag()?.contains("zone10") != true
                && lastSetupFragmentTag!!.contains("FragmentAirconsSetup") && !isPagerAttached()
        if (!showActualTemps && !isAnywair()) {
            menuActualTemps.visibility = View.GONE
        }
        buttonToggleActualTemps =
            view.findViewById(R.id.btnToggleActualTemps)
        buttonToggleActualTemps.overrideBackgroundModeColourEnabled = true
        buttonToggleActualTemps.overrideBackgroundModeColourScheme =
            ViewPowerToggleButton.ColourScheme.setting
        buttonToggleActualTemps.onChangeListener = this

        // Records whether the garage reminder row is shown; the garage pin controls further down
        // are wired only when it is true.
        var garageReminderShown = false
        layoutGarageDoorReminder = view.findViewById(R.id.layoutGarageReminder)
        layoutHueSensorsSetup = view.findViewById(R.id.layoutHueSensors)
        buttonGarageDoorReminderWaitTime = view.findViewById(R.id.btnGarageReminder)
        // Phones hide the garage reminder and Hue rows. On a tablet the garage reminder shows, and
        // gets its click listener, only when the thing store has a garage item.
        if (!deviceInfo.isTablet) {
            layoutGarageDoorReminder.visibility = View.GONE
            layoutHueSensorsSetup.visibility = View.GONE
        } else {
            // only add item if garage door exists
            synchronized(MasterStore::class.java) {
                val master = MasterStore.getInstance()
                if (master.stores.thingStore.getFirstGarageItemIdFromTheItemList() == null) {
                    layoutGarageDoorReminder.visibility = View.GONE
                } else {
                    layoutGarageDoorReminder.visibility = View.VISIBLE
                    buttonGarageDoorReminderWaitTime.setOnClickListener(this)
                    garageReminderShown = true
                }
            }
        }

        // myauto setting
        buttonEditMyAutoSetting = view.findViewById(R.id.btnEditMyAutoSetting)
        buttonEditMyAutoSetting.setOnClickListener(this)
        textMyAutoSetting = view.findViewById(R.id.myAutoSettingTitle)
        textMyAutoHeatTarget = view.findViewById(R.id.myAutoHeatTargetText)
        textMyAutoCoolTarget = view.findViewById(R.id.myAutoCoolTargetText)
        textMyAutoTo = view.findViewById(R.id.myAutoToText)
        layoutMyAutoSetting = view.findViewById(R.id.layoutMyAutoSetting)


        // my comfort
        val titleMyComfort = view.findViewById<ConstraintLayout>(R.id.titleMyComfort)
        layoutMyComfort = view.findViewById(R.id.layoutMyComfort)
        advancedSetupOptionsTitle = view.findViewById(R.id.advancedSetupOptionsTitle)
        layoutTitleOptionsForSystem = view.findViewById(R.id.titleOptionsForSystem)
        val separatorGlobal = view.findViewById<View>(R.id.separatorGlobal)

        // From the aircon setup without a pager, the system options title stays, except on ezone
        // screens where the generic heading replaces it. In every other case the title, MyComfort
        // and MyAuto rows are hidden.
        if (lastSetupFragmentTag!!.contains("FragmentAirconsSetup") && !isPagerAttached()) {
            val currentFragmentTag = ActivityMain.currentFragmentTag()
            if ((currentFragmentTag?.contains("ezone") == true)) {
                advancedSetupOptionsTitle.text = getString(R.string.advancedSetupTitleString)
                layoutTitleOptionsForSystem.visibility = View.GONE
                separatorGlobal.visibility = View.GONE
            }
        } else {
            advancedSetupOptionsTitle.text = getString(R.string.advancedSetupTitleString)
            layoutTitleOptionsForSystem.visibility = View.GONE
            titleMyComfort.visibility = View.GONE
            layoutMyComfort.visibility = View.GONE
            separatorGlobal.visibility = View.GONE
            layoutMyAutoSetting.visibility = View.GONE
        }
        // Night Mode
        buttonToggleQuietNightMode = view.findViewById(R.id.btnToggleQuietNightMode)
        buttonToggleQuietNightMode.onChangeListener = this
        // MyAuto Fan Speed
        buttonToggleMyAutoFanSpeed = view.findViewById(R.id.btnToggleMyAutoFanSpeed)
        buttonToggleMyAutoFanSpeed.onChangeListener = this
        temperatureControlMyComfortTitle =
            view.findViewById(R.id.temperatureControlMyComfortTitle)
        temperatureControlMyComfortLayout =
            view.findViewById(R.id.temperatureControlMyComfortLayout)

        // Temperature control needs both availability and the aircon setup origin; the MyAuto row
        // additionally needs isMyAutoAvailable.
        if (!AirconFunctions.isTemperatureControlAvailable() || !lastSetupFragmentTag!!.contains("FragmentAirconsSetup")) {
            temperatureControlMyComfortTitle.visibility = View.GONE
            temperatureControlMyComfortLayout.visibility = View.GONE
            viewSeparatorTemperatureControl.visibility = View.GONE
            layoutMyAutoSetting.visibility = View.GONE
            viewSeparatorMyAutoSetting.visibility = View.GONE
        }
        if (!AirconFunctions.isMyAutoAvailable()) {
            layoutMyAutoSetting.visibility = View.GONE
            viewSeparatorMyAutoSetting.visibility = View.GONE
        }
        // When MyComfort is hidden for the aircon setup, the night mode title, icon and toggle are
        // hidden with it.
        if (lastSetupFragmentTag!!.contains("FragmentAirconsSetup") && AirconFunctions.isMyComfortHidden()) {
            layoutMyComfort.visibility = View.GONE
            titleMyComfort.visibility = View.GONE
            view.findViewById<View>(R.id.quietNightModeTitle).visibility = View.GONE
            view.findViewById<View>(R.id.nightModeIcon).visibility = View.GONE
            view.findViewById<View>(R.id.btnToggleQuietNightMode).visibility = View.GONE
        }

        // Starts with MyZone checked; onResume then sets the choice from the aircon state.
        toggleButtonMyComfortMyZone = view.findViewById(R.id.myComfort_myzone_btn)
        toggleButtonMyComfortMyZone.isChecked=true
        // Each of the three buttons writes both store modes under the lock, turning the other mode
        // off before turning its own on. It then checks itself and unchecks the other two so they
        // behave as one choice. MyZone turns both modes off, and only MyMode enables the MyAuto
        // editing views.
        toggleButtonMyComfortMyZone.setOnClickListener {
            synchronized(MasterStore::class.java) {
                val master = MasterStore.getInstance()
                master.setClimateControlMode(master.currentAirconKey, false)
                master.setMyAutoModeEnabled(master.currentAirconKey, false)
                toggleButtonMyComfortMyZone.isChecked=true
                toggleButtonMyComfortClimateControl.isChecked=false
                toggleButtonMyComfortMyMode.isChecked=false

                setMyAutoSettingEnabled(false)
            }
        }
        toggleButtonMyComfortClimateControl = view.findViewById(R.id.myComfort_cc_btn)
        toggleButtonMyComfortClimateControl.setOnClickListener {
            synchronized(MasterStore::class.java) {
                val master = MasterStore.getInstance()
                master.setMyAutoModeEnabled(master.currentAirconKey, false)
                master.setClimateControlMode(master.currentAirconKey, true)
                toggleButtonMyComfortClimateControl.isChecked=true
                toggleButtonMyComfortMyZone.isChecked=false
                toggleButtonMyComfortMyMode.isChecked=false

                setMyAutoSettingEnabled(false)
            }
        }
        toggleButtonMyComfortMyMode = view.findViewById(R.id.myComfort_mymode_btn)
        toggleButtonMyComfortMyMode.setOnClickListener {
            synchronized(MasterStore::class.java) {
                val master = MasterStore.getInstance()
                master.setClimateControlMode(master.currentAirconKey, false)
                master.setMyAutoModeEnabled(master.currentAirconKey, true)
                toggleButtonMyComfortClimateControl.isChecked=false
                toggleButtonMyComfortMyZone.isChecked=false
                toggleButtonMyComfortMyMode.isChecked=true

                setMyAutoSettingEnabled(true)
            }
        }

        buttonLockDoorReminderWaitTime = view.findViewById(R.id.btnLockReminder)
        buttonLockDoorReminderWaitTime.setOnClickListener(this)
        layoutLockReminder = view.findViewById(R.id.layoutLockReminder)
        layoutMyMembership = view.findViewById(R.id.layoutMyMembership)
        if (hasFeature(Feature.MY_MEMBERSHIP) && deviceInfo.isTablet)
            layoutMyMembership.visibility = View.VISIBLE
        else
            layoutMyMembership.visibility = View.GONE

        // The lock reminder needs the lock feature, a tablet and a locks repository enabled value
        // of true; a null value hides it.
        if (hasFeature(Feature.GAINSBOROUGH_LOCK) && deviceInfo.isTablet
            && get<LocksRepository>(LocksRepository::class.java).enabledSubject.value == true) {
            layoutLockReminder.visibility = View.VISIBLE
        } else {
            layoutLockReminder.visibility = View.GONE
        }
        buttonSetupLock = view.findViewById(R.id.btnLock)
        buttonSetupLock.setOnClickListener(this)
        buttonMyViewRemoteAccess = view.findViewById(R.id.btnRemoteAccessSetup)
        buttonMyViewRemoteAccess.setOnClickListener(this)
        layoutMyViewRemoteAccess = view.findViewById(R.id.layoutMyViewRemoteAccess)
        buttonMyViewAdvanceInfo = view.findViewById(R.id.btnAdvanceInfo)
        buttonMyViewAdvanceInfo.setOnClickListener(this)
        layoutMyViewAdvanceInfo = view.findViewById(R.id.layoutMyViewAdvanceInfo)
        // Remote access and advance info are shown only with a pager. The advance info click
        // handler dereferences the pager with !!, relying on this.
        if (isPagerAttached()) {
            layoutMyViewRemoteAccess.visibility = View.VISIBLE
            layoutMyViewAdvanceInfo.visibility = View.VISIBLE
        } else {
            layoutMyViewRemoteAccess.visibility = View.GONE
            layoutMyViewAdvanceInfo.visibility = View.GONE
        }


        // google home / alexa integration
        layoutGoogleHome = view.findViewById(R.id.layoutGoogleHome)
        if (!deviceInfo.isTablet) {
            layoutGoogleHome.visibility = View.GONE
        } else {
            layoutGoogleHome.visibility = View.VISIBLE

        }
        textGarageDoorSecurityPinTitle = view.findViewById(R.id.googleHomeGarageDoorSecurityPinTitle)
        buttonToggleGoogleHome = view.findViewById(R.id.btnToggleGoogleHome)
        buttonToggleGoogleHome.overrideBackgroundModeColourEnabled = true
        buttonToggleGoogleHome.overrideBackgroundModeColourScheme = ViewPowerToggleButton.ColourScheme.setting
        buttonAddGoogleHome = view.findViewById(R.id.btnAddGoogleHome)

        textGarageDoorPinValueTitle = view.findViewById(R.id.googleHomeGarageDoorSecurityPinValueTitle)
        textGarageDoorPinValue = view.findViewById(R.id.garageDoorPinValueText)
        buttonSetupGarageDoorPin = view.findViewById(R.id.btnGaragePinSetup)
        buttonToggleGarageDoorPin = view.findViewById(R.id.btnToggleGarageDoorSecurityPin)
        buttonToggleGarageDoorPin.overrideBackgroundModeColourEnabled = true
        buttonToggleGarageDoorPin.overrideBackgroundModeColourScheme = ViewPowerToggleButton.ColourScheme.setting
        // On tablets with the linked accounts feature, the toggle and add button get listeners.
        // The pin controls are wired only when the garage reminder row is shown, and are hidden
        // otherwise. Without the feature the whole box is hidden, overriding the visibility set
        // above.
        if (deviceInfo.isTablet && hasFeature(Feature.GOOGLE_HOME_INTEGRATION)) {
            layoutGoogleHome.visibility = View.VISIBLE
            buttonToggleGoogleHome.onChangeListener = this
            buttonAddGoogleHome.setOnClickListener(this)

            if (garageReminderShown) {
                buttonToggleGarageDoorPin.onChangeListener = this
                buttonSetupGarageDoorPin.setOnClickListener(this)
            } else {
                textGarageDoorSecurityPinTitle.visibility = View.GONE
                viewSeparatorGarageDoorSecurityPin.visibility = View.GONE
                buttonToggleGarageDoorPin.visibility = View.GONE
                textGarageDoorPinValueTitle.visibility = View.GONE
                textGarageDoorPinValue.visibility = View.GONE
                buttonSetupGarageDoorPin.visibility = View.GONE
            }
        } else {
            layoutGoogleHome.visibility = View.GONE
        }
        textPairedAccountsTitle = view.findViewById(R.id.pairedAccountsTitle)
        textNoOfPairedAccounts = view.findViewById(R.id.noOfPairedAccountsValueText)
        // Only myair5 builds show the paired account count.
        if (!AppUtils.isMyAir5()) {
            textNoOfPairedAccounts.visibility = View.GONE
        }

        layoutRenameDevice = view.findViewById(R.id.layoutRenameDevice)
        view.findViewById<Button>(R.id.btnRenameDevice).setOnClickListener(this)
        textDeviceNameValue = view.findViewById(R.id.deviceNameValueText)
        // Rename device shows only on non-tablets, and not on anyWAir.
        if (!deviceInfo.isTablet) {
            if (isAnywair()) {
                layoutRenameDevice.visibility = View.GONE
            } else {
                layoutRenameDevice.visibility = View.VISIBLE
            }
        } else {
            layoutRenameDevice.visibility = View.GONE
        }

        layoutTspBackup = view.findViewById(R.id.layoutTspBackup)
        // The backup button's label depends on the device: restore on tablets, manage elsewhere,
        // matching the destinations in onClick.
        if (hasFeature(Feature.DATA_BACKUP)) {
            layoutTspBackup.visibility = View.VISIBLE
            val manageBackupButton = view.findViewById<Button>(R.id.btnManageTspBackup)
            manageBackupButton.setOnClickListener(this)
            if (deviceInfo.isTablet) {
                manageBackupButton.text = resources.getString(R.string.restoreString)
            } else {
                manageBackupButton.text = resources.getString(R.string.manageString)
            }
        } else {
            layoutTspBackup.visibility = View.GONE
        }

        layoutTechSetup = view.findViewById(R.id.layoutTechSetup)
        // Tech setup needs a tablet that is not a phone. Here the last viewed fragment is compared
        // by equality, not by contains; the wall tablet reaches the aircon's wizard from its setup.
        if (deviceInfo.isTablet && !deviceInfo.isPhone && (lastSetupFragmentTag != "FragmentAirconsSetup" || deviceInfo.isAaServiceFound)) {
            layoutTechSetup.visibility = View.VISIBLE
            val button = view.findViewById<Button>(R.id.btnTechSetup)
            button.setOnClickListener(this)
        } else {
            // When tech setup is hidden, the separator before its place is made invisible but
            // keeps its space. That is the backup separator if backup is on, otherwise the rename
            // device separator if that row shows.
            if (hasFeature(Feature.DATA_BACKUP)) {
                view.findViewById<View>(R.id.separatorTspBackup).visibility = View.INVISIBLE
            } else {
                if (layoutRenameDevice.visibility == View.VISIBLE) {
                    view.findViewById<View>(R.id.separatorRenameDevice).visibility =  View.INVISIBLE
                }
            }
            layoutTechSetup.visibility = View.GONE
        }
        layoutRFSetup = view.findViewById(R.id.layoutRFSetup)
        synchronized(MasterStore::class.java) {
            // RF setup needs a tablet that is not a phone, either RF setup available or a split
            // type system, and a myair5 or anyWAir build.
            if (deviceInfo.isTablet && !deviceInfo.isPhone
                && (AirconFunctions.isRfSetupAvailable() || MasterStore.getInstance().masterData.system.splitTypeSystem == true)
                && (AppUtils.isMyAir5() || isAnywair())
            ) {
                layoutRFSetup.visibility = View.VISIBLE
                val rfSetupButton = view.findViewById<Button>(R.id.btnRFSetup)
                rfSetupButton.setOnClickListener(this)
            } else {
                layoutRFSetup.visibility = View.GONE
            }
        }
        // Separators follow their rows: the tech setup separator shows with RF setup, and the
        // backup separator with tech setup or RF setup.
        if (layoutRFSetup.visibility == View.VISIBLE) {
            viewSeparatorTechSetup.visibility = View.VISIBLE
        } else {
            viewSeparatorTechSetup.visibility = View.GONE
        }
        if (layoutTechSetup.visibility == View.VISIBLE) {
            viewSeparatorTspBackup.visibility = View.VISIBLE
        } else {
            if (layoutRFSetup.visibility == View.VISIBLE) {
                viewSeparatorTspBackup.visibility = View.VISIBLE
            } else {
                viewSeparatorTspBackup.visibility = View.GONE
            }
        }
        view.findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        view.findViewById<Button>(R.id.btnHueSensors).setOnClickListener(this)

        layoutPostcode = view.findViewById(R.id.layoutPostcode)
        textPostcodeValue = view.findViewById(R.id.postcodeValueText)
        if (deviceInfo.isTablet) {
            layoutPostcode.visibility = View.VISIBLE
            view.findViewById<Button>(R.id.btnPostcode).setOnClickListener(this)
        } else {
            layoutPostcode.visibility = View.GONE
        }

        // The fan speed and night mode toggles are looked up again here to set their colour
        // scheme; the listener assignment repeats the earlier one.
        buttonToggleMyAutoFanSpeed = view.findViewById(R.id.btnToggleMyAutoFanSpeed)
        buttonToggleMyAutoFanSpeed.overrideBackgroundModeColourEnabled = true
        buttonToggleMyAutoFanSpeed.overrideBackgroundModeColourScheme = ViewPowerToggleButton.ColourScheme.setting
        buttonToggleMyAutoFanSpeed.onChangeListener = this

        buttonToggleQuietNightMode = view.findViewById(R.id.btnToggleQuietNightMode)
        buttonToggleQuietNightMode.overrideBackgroundModeColourEnabled = true
        buttonToggleQuietNightMode.overrideBackgroundModeColourScheme = ViewPowerToggleButton.ColourScheme.setting
        buttonToggleQuietNightMode.onChangeListener = this

        // amazon alexa integration
        buttonToggleAlexa = view.findViewById(R.id.btnToggleAlexa)
        buttonToggleAlexa.overrideBackgroundModeColourEnabled = true
        buttonToggleAlexa.overrideBackgroundModeColourScheme = ViewPowerToggleButton.ColourScheme.setting
        buttonToggleAlexa.onChangeListener = this

        // energy monitoring
        layoutEnergyMonitoring = view.findViewById(R.id.layoutEnergyMonitoring)
        layoutEnableEnergyMonitoring = view.findViewById(R.id.layoutEnableEnergyMonitoring)

        // Energy monitoring needs the feature, a tablet and a non-null tag containing
        // FragmentAirconsSetup. Its toggle, button and title are bound only in this branch, so any
        // code that reads them must stay behind this condition. The other branch hides both rows.
        if (hasFeature(Feature.ENERGY_MONITORING) && deviceInfo.isTablet
            && lastSetupFragmentTag?.contains("FragmentAirconsSetup") == true) {
            val isEnergyMonitoringEnabled = get<SharedPreferencesStore>(SharedPreferencesStore::class.java).isEnergyMonitoringEnabled()

            // Setup the "Enable Energy Monitoring" toggle
            buttonToggleEnableEnergyMonitoring = view.findViewById(R.id.btnEnableEnergyMonitoring)
            buttonToggleEnableEnergyMonitoring.onChangeListener = this
            buttonToggleEnableEnergyMonitoring.overrideBackgroundModeColourEnabled = true
            buttonToggleEnableEnergyMonitoring.overrideBackgroundModeColourScheme = ViewPowerToggleButton.ColourScheme.setting
            layoutEnableEnergyMonitoring.visibility = View.VISIBLE

            // The state comes from the stored preference. The enabled look is applied directly
            // below rather than through setEnergyMonitoringEnabled, which would also rewrite the
            // preference.
            buttonToggleEnableEnergyMonitoring.state = if (isEnergyMonitoringEnabled) ViewPowerToggleButton.STATE_ON else ViewPowerToggleButton.STATE_OFF

            // Setup the "Energy Monitoring" button
            buttonEnergyMonitoring = view.findViewById(R.id.btnEnergyMonitoring)
            buttonEnergyMonitoring.setOnClickListener(this)
            titleEnergyMonitoring = view.findViewById(R.id.energyMonitoringTitle)
            layoutEnergyMonitoring.isEnabled = isEnergyMonitoringEnabled
            buttonEnergyMonitoring.isEnabled = isEnergyMonitoringEnabled
            buttonEnergyMonitoring.alpha = if (isEnergyMonitoringEnabled) 1.0f else 0.3f
            titleEnergyMonitoring.alpha = if (isEnergyMonitoringEnabled) 1.0f else 0.3f
        } else {
            layoutEnableEnergyMonitoring.visibility = View.GONE
            layoutEnergyMonitoring.visibility = View.GONE
        }

        // The analytics and zone log rows are always hidden here.
        layoutAnalyticsLog = view.findViewById(R.id.layoutAnalyticsLog)
        layoutAnalyticsLog.visibility = View.GONE
        layoutZoneLog = view.findViewById(R.id.layoutZoneLog)
        layoutZoneLog.visibility = View.GONE
        // Runs last so that its feature cuts and size changes win over everything above.
        hideUnavailableItems(view)
        return view
    }

    /**
     * Called by each toggle that has this fragment as its listener, after its state changed. Each
     * branch reads the toggle's new state, then writes to the store or preferences, or opens a
     * confirming dialog. Confirmation is asked when switching the pin or linked accounts off, or
     * energy monitoring on.
     */
    override fun onStateChanged(view: ViewPowerToggleButton) {
        when (view.id) {
            R.id.btnEnableEnergyMonitoring -> {
                if (buttonToggleEnableEnergyMonitoring.state  == ViewPowerToggleButton.STATE_ON) {
                    showEnableEnergyMonitoringDialog()
                } else {
                    setEnergyMonitoringEnabled(false)
                }
            }
            R.id.btnToggleActualTemps -> {
                val showMeasured = buttonToggleActualTemps.state == ViewPowerToggleButton.STATE_ON
                synchronized(MasterStore::class.java) {
                    val master = MasterStore.getInstance()
                    // The measured-temperature choice goes into system data and is pushed and
                    // announced under the lock; the receiver then sees it through its change
                    // check.
                    master.masterData.system.showMeasuredTemp = showMeasured
                    master.pushSystem()
                    localBroadcaster.notifyChanged()
                }
            }
            R.id.btnToggleGarageDoorSecurityPin -> {
                if (buttonToggleGarageDoorPin.state == ViewPowerToggleButton.STATE_ON) {
                    setGarageDoorPinViewsEnabled(true)
                    synchronized(MasterStore::class.java) {
                        val master = MasterStore.getInstance()
                        master.masterData.system.garageDoorSecurityPinEnabled = true
                        master.pushSystem()
                        localBroadcaster.notifyChanged()
                    }
                } else {
                    showDisableGarageDoorPinDialog()
                }
            }
            // Turning linked accounts on enables the views and sets the remote flag. Turning it
            // off does nothing in demo mode. Otherwise a stored count above zero asks for
            // confirmation, and zero clears directly.
            R.id.btnToggleGoogleHome -> {
                if (buttonToggleGoogleHome.state  == ViewPowerToggleButton.STATE_ON) {
                    setGoogleHomeViewsEnabled(true)
                    SharedPreferencesStore.setRemoteFlag(context, true)
                } else if (!AppUtils.isDemo()) {
                    synchronized(MasterStore::class.java) {
                        if (MasterStore.getInstance().noOfPairedAccounts.get() > 0L) {
                            showClearGoogleHomeDialog()
                        } else {
                            clearGoogleHomeAccounts()
                        }
                    }
                }
            }

            // Fan speed and quiet night mode write through MasterStore setters keyed by the
            // current aircon, not through system data and pushSystem.
            R.id.btnToggleMyAutoFanSpeed -> {
                synchronized(MasterStore::class.java) {
                    val master = MasterStore.getInstance()
                    val id = master.currentAirconKey
                    master.setAaAutoFanMode(id, buttonToggleMyAutoFanSpeed.state == ViewPowerToggleButton.STATE_ON)
                }
            }

            R.id.btnToggleQuietNightMode -> {
                if (buttonToggleQuietNightMode.state == ViewPowerToggleButton.STATE_ON) {
                    synchronized(MasterStore::class.java) {
                        val master = MasterStore.getInstance()
                        master.setQuietNightMode(master.currentAirconKey, true)
                    }
                } else {
                    synchronized(MasterStore::class.java) {
                        val master = MasterStore.getInstance()
                        master.setQuietNightMode(master.currentAirconKey, false)
                    }
                }
            }
        }
    }

    companion object {
        private val TAG = AdvancedSetupFragment::class.java.simpleName

        /**
         * Returns the share of the view's area inside its global visible rect as a whole percent,
         * or -1 when the view is not shown; a null view throws. A 200 by 100 view with 200 by 50
         * visible gives 10000 of 20000, so 50.
         */
        private fun getVisiblePercent(v: View?): Int {
            return if (v!!.isShown) {
                val scrollBounds = Rect() // Temporary Rect for display bounds

                v.getGlobalVisibleRect(scrollBounds)
                val visibleArea = scrollBounds.width() * scrollBounds.height()
                val totalArea = v.width * v.height
                (100.0 * visibleArea / totalArea).toInt()
            } else {
                -1
            }
        }

        private const val ARG_POSITION = "position"
        /**
         * Garage wait choices in minutes, in ascending order; the cycling loop relies on that
         * order to stop at the first larger value.
         */
        private val garageDoorReminderOptions = arrayOf(2, 5, 10, 15)
        // -1 disables the lock door reminder
        private val lockDoorReminderOptions = arrayOf(-1, 2, 5, 10, 15)
    }
}
