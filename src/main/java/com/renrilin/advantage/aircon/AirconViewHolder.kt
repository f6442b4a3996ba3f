/*
 * Draws one aircon's row in a list and keeps it up to date. The holder stores only the aircon's
 * uid, which bind sets. Everything else is looked up in the shared MasterStore singleton while
 * holding the MasterStore class lock. registerBroadcasts listens on LocalBroadcastManager and
 * draws the row at once, and later system or zone updates redraw it through updateData. Most
 * AirconFunctions calls take no aircon key, so the draw steps point the store's current aircon at
 * this row, and updateData puts the user's selection back afterwards. Clicks and power toggles use
 * the same uid-to-key lookup, then write to the store, open a page through
 * AppUtils.dispatchActivityAction, or edit the scene-edit copy of the aircon.
 */
package com.renrilin.advantage.aircon

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renrilin.advantage.ActivityMain
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.AutoScaleEmojiTextView
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.data.TspErrorCode
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.libraryairconlightjson.AirconMode
import com.renrilin.advantage.libraryairconlightjson.AirconPowerState
import com.renrilin.advantage.libraryairconlightjson.FanSpeed
import com.renrilin.advantage.lights.LightViewHolder
import timber.log.Timber
import java.lang.ref.WeakReference

/**
 * Call bind before registerBroadcasts, because the first draw and every broadcast redraw look the
 * aircon up by airconUid, and a uid that matches no aircon skips the draw. Each registerBroadcasts
 * should be paired with unregisterBroadcasts.
 */
class AirconViewHolder(view: View) : LightViewHolder(view), ViewPowerToggleButton.OnChangeListener {
    /**
     * Created once in init and reused for every registration.
     */
    private val dataReceiver: AirconDataReceiver
    /**
     * Only bind sets this, and only to a non-null uid. A recycled holder keeps its previous uid
     * when the new position has no aircon or no uid. The store lookups below use !! on it.
     */
    private var airconUid: String? = null
    private var rootView: View? = null
    private val powerButton: ViewPowerToggleButton
    private val timerOffButton: Button
    private val startTimerButton: AutoScaleEmojiTextView
    private val toggleTimerButton: AutoScaleEmojiTextView
    private val temperatureText: TextView
    private val specialTemperatureText: TextView
    private val specialTemperatureImage: ImageView
    private val airconNameText: TextView
    private val airconNameButton: TextView
    private val fanSpeedText: TextView
    private val fanImage: ImageView
    private val warningLayout: ImageView
    private val warningTouchArea: TextView

    /**
     * Broadcast receiver for each Aircon to refresh the view.
     */
    private class AirconDataReceiver(viewHolderAircon: AirconViewHolder) : BroadcastReceiver() {
        /**
         * A weak reference lets the holder be collected while the receiver is still registered.
         */
        private val holderRef: WeakReference<AirconViewHolder>

        override fun onReceive(context: Context, intent: Intent) {
            // Once the holder is gone, the broadcast is dropped.
            val holder = holderRef.get() ?: return
            val action = intent.action
            if (action != null) {
                // Only the system and zone update actions redraw. numberOfAirconsUpdate is also in
                // the filter, but it matches no branch here and has no effect.
                when (action) {
                    "com.renrilin.advantage.systemDataUpdate", "com.renrilin.advantage.zoneDataUpdate" -> synchronized(MasterStore::class.java) {
                        val masterStore = MasterStore.getInstance()
                        // The aircon is looked up again by uid on each broadcast, so a uid no
                        // longer in the store leaves the row as it was.
                        val aircon = masterStore.master.getAirconByUid(holder.airconUid)
                        if (aircon != null) {
                            holder.updateData(aircon)
                        }
                    }
                }
            } else {
                Timber.d("Warning null intent.getAction")
            }
        }

        init {
            holderRef = WeakReference(viewHolderAircon)
        }
    }

    /**
     * Maps the flag to toggle state 1 or 0. onStateChanged reads the same state back by comparing
     * it with ViewPowerToggleButton.STATE_ON.
     */
    private fun setPowerState(on: Boolean) {
        if (on) {
            powerButton.state = 1
        } else {
            powerButton.state = 0
        }
    }

    /**
     * ResourcesCompat.getColor is given a null theme, so the colour resource is resolved without
     * theme attributes.
     */
    private fun setTextColorResource(view: TextView, resourceId: Int) {
        view.setTextColor(
            ResourcesCompat.getColor(
                view.resources,
                resourceId, null
            )
        )
    }

    /**
     * The name and power toggle come from airconData. The temperature, fan, warning and countdown
     * parts read the store's current aircon, which is why the store's selection is moved and
     * restored inside the lock.
     */
    private fun updateData(airconData: Aircon) {
        Timber.d("updateData called for id:$airconUid")
        airconNameText.text = airconData.info.name
        // Any state other than on shows the toggle off.
        if (airconData.info.state == AirconPowerState.on) {
            setPowerState(true)
        } else {
            setPowerState(false)
        }
        synchronized(MasterStore::class.java) {
            val masterStore = MasterStore.getInstance()
            // The checks below take no aircon key, so the current aircon is pointed at this row
            // and the user's selection is put back at the end.
            val selectedKey = masterStore.currentAirconKey
            val lastKey = masterStore.lastAirconKey
            // Both calls set the current aircon to this row themselves. The setCurrentAircon below
            // repeats this for the warning and countdown checks that follow.
            updateTemperature(temperatureText, specialTemperatureText, specialTemperatureImage)
            updateFanSpeed(fanSpeedText)
            masterStore.setCurrentAircon(masterStore.getAirconKeyByUid(airconUid!!))
            val airconErrorCode= airconData.info.airconErrorCode
            val master= masterStore.master
            val tspErrorCode = master.system.tspErrorCode

            /*
                Shows the warning symbol if:
                the aircon error code is not empty and the TspErrorCode is set
                Or, any of the aircon warnings is active
                When the warning symbol is clicked, the matching setup page is opened
             */
            if (airconErrorCode != null && airconErrorCode.isNotEmpty() &&
                tspErrorCode != null && tspErrorCode != TspErrorCode.noError ||
                AirconFunctions.isZoneSetupNeeded() || AirconFunctions.isUnitType38 || AirconFunctions.hasActiveWarning()
            ) {
                // && binds tighter than ||. An aircon error needs both a non-empty aircon error
                // code and a TSP code other than noError. Any one of the three AirconFunctions checks
                // alone also shows the icon.
                warningLayout.visibility = View.VISIBLE
                warningTouchArea.visibility = View.VISIBLE
            } else {
                warningLayout.visibility = View.INVISIBLE
                warningTouchArea.visibility = View.INVISIBLE
            }
            // Looked up again by uid, and a null key is passed straight on to
            // updateCountDownDisplay.
            val airconKey = masterStore.getAirconKeyByUid(airconUid!!)
            AirconFunctions.updateCountDownDisplay(airconKey, toggleTimerButton, startTimerButton)
            // The last key first, then the selection (a null selection keeps that last key).
            masterStore.setCurrentAircon(lastKey)
            masterStore.setCurrentAircon(selectedKey)
        }
    }

    /**
     * Sets the current aircon to this row before reading the fan mode, and leaves it set;
     * updateData restores the selection afterwards.
     */
    private fun updateFanSpeed(view: TextView) {
        synchronized(MasterStore::class.java) {
            val masterStore = MasterStore.getInstance()
            masterStore.setCurrentAircon(masterStore.getAirconKeyByUid(airconUid!!))
            // A FanSpeed not listed below leaves whatever text the view showed from its last draw.
            when (AirconFunctions.getFanMode()) {
                FanSpeed.off -> {
                    view.text = "off"
                }

                FanSpeed.low -> {
                    view.text = "low"
                }

                FanSpeed.medium -> {
                    view.text = "med"
                }

                FanSpeed.high -> {
                    view.text = "high"
                }

                FanSpeed.auto -> {
                    view.text = "auto"
                }

                FanSpeed.autoAA -> {
                    // Only autoAA takes its label from a string resource; the other labels are
                    // fixed text.
                    view.text = view.resources.getString(R.string.myAutoFanSpeedString)
                }

                else -> {}
            }
        }
    }

    /**
     * Shows the SetTemp in either temperatureText view or specialTemperature view.
     * @param temperatureText   for 'cool', 'heat' and 'auto' modes
     * @param specialTemperatureText    for 'dry' and 'vent' modes - shows the mode name instead of the set temp
     */
    private fun updateTemperature(temperatureText: TextView, specialTemperatureText: TextView,
        specialTemperatureImage: ImageView) {
        // Holds an R.color id, not a resolved colour; setTextColorResource resolves it.
        var color: Int
        synchronized(MasterStore::class.java) {
            val tempUnit = "\u00b0"
            val masterStore = MasterStore.getInstance()
            val commonAirconKey = masterStore.getAirconKeyByUid(airconUid!!)
            masterStore.setCurrentAircon(commonAirconKey)

            // Actual mode override if MyAuto is currently mapping to a different mode
            val airconMode: AirconMode = if (AirconFunctions.airconMode == AirconMode.myauto) {
                AirconFunctions.myAutoModeCurrentSetMode
            } else {
                AirconFunctions.airconMode
            }
            // The mode is read before refresh() and the set temperature after it.
            AirconFunctions.refresh()
            // For example, a set temperature that prints as 24 becomes "24°".
            val setTemperature = AirconFunctions.getSetTemp().toString() + tempUnit
            powerButton.setMode(airconMode)
            // The cool and auto branches share R.color.cool. A mode not listed keeps the
            // visibility and text the two temperature views had before.
            when (airconMode) {
                AirconMode.cool, AirconMode.auto -> {
                    // The mode colour is used while the aircon is on. Otherwise the set temperature
                    // is drawn in mode_off_gradient_start. The dry and vent branches follow the
                    // same rule.
                    color = if (AirconFunctions.isAirconOn) {
                        R.color.cool
                    } else {
                        R.color.mode_off_gradient_start
                    }
                    setTextColorResource(temperatureText, color)
                    temperatureText.text = setTemperature
                    temperatureText.visibility = View.VISIBLE
                    specialTemperatureText.visibility = View.INVISIBLE
                }

                AirconMode.heat -> {
                    color = if (AirconFunctions.isAirconOn) {
                        R.color.heat
                    } else {
                        R.color.mode_off_gradient_start
                    }
                    setTextColorResource(temperatureText, color)
                    temperatureText.text = setTemperature
                    temperatureText.visibility = View.VISIBLE
                    specialTemperatureText.visibility = View.INVISIBLE
                }

                // In dry mode the set temperature shows only when auto fan is available. Otherwise
                // the word "dry" replaces it in the special text view.
                AirconMode.dry -> when (AirconFunctions.isAutoFanAvailable()) {
                    true -> {
                        if (AirconFunctions.isAirconOn) {
                            color = R.color.dry
                        } else {
                            color = R.color.mode_off_gradient_start
                        }
                        setTextColorResource(temperatureText, color)
                        temperatureText.text = setTemperature
                        temperatureText.visibility = View.VISIBLE
                        specialTemperatureText.visibility = View.INVISIBLE
                    }

                    false -> {
                        if (AirconFunctions.isAirconOn) {
                            color = R.color.dry
                        } else {
                            color = R.color.mode_off_gradient_start
                        }
                        setTextColorResource(specialTemperatureText, color)
                        specialTemperatureText.text = "dry"
                        temperatureText.visibility = View.INVISIBLE
                        specialTemperatureText.visibility = View.VISIBLE
                    }
                }

                // Vent mode never shows a temperature; it shows "fan" in R.color.fan, or in the
                // off colour while the aircon is off.
                AirconMode.vent -> {
                    if (AirconFunctions.isAirconOn) {
                        color = R.color.fan
                    }
                    else {
                        color = R.color.mode_off_gradient_start
                    }
                    setTextColorResource(specialTemperatureText, color)
                    specialTemperatureText.text = "fan"
                    temperatureText.visibility = View.INVISIBLE
                    specialTemperatureText.visibility = View.VISIBLE
                }

                else -> {}
            }
            // Handle Night Mode indicator
            if (AirconFunctions.isQuietNightModeEnabledFor(commonAirconKey) && AirconFunctions.isQuietNightModeRunningFor(commonAirconKey)) {
                // Show Night Mode symbol instead of temp
                specialTemperatureImage.visibility = View.VISIBLE
                // Night mode takes priority. Its image hides both temperature texts only when
                // quiet night mode is both enabled and running for this key. This overrides
                // whatever the mode branch above made visible.
                temperatureText.visibility = View.INVISIBLE
                specialTemperatureText.visibility = View.INVISIBLE

                // Load night mode symbol
                specialTemperatureImage.setImageResource(R.drawable.nightmode)
            } else if (AirconFunctions.isClimateControlModeRunningFor(commonAirconKey)) {
                // Show climate control symbol instead of temp
                specialTemperatureImage.visibility = View.VISIBLE
                // Climate control is checked only when the night mode test fails, and it hides
                // both texts in the same way.
                temperatureText.visibility = View.INVISIBLE
                specialTemperatureText.visibility = View.INVISIBLE

                // Load climate control symbol
                specialTemperatureImage.setImageResource(R.drawable.climate_control)
            } else {
                // Show normal temperature
                specialTemperatureImage.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Records which aircon sits at this list position but draws nothing. Drawing happens in
     * registerBroadcasts and on later broadcasts.
     */
    override fun bind(position: Int) {
        synchronized(MasterStore::class.java) {
            val masterStore = MasterStore.getInstance()
            val aircon = masterStore.getAirconByIndex(position)
            if (aircon != null) {
                val uid = aircon.info.uid
                if (uid != null) {
                    airconUid = uid
                }
            }
        }
        Timber.d("onBind $airconUid")
    }

    fun registerBroadcasts() {
        // Unregistering first means two calls in a row leave a single registration of
        // dataReceiver.
        unregisterBroadcasts()
        Timber.d("registerBroadcasts $airconUid")
        val context = itemView.context
        if (context != null) {
            val zoneIntents = IntentFilter("com.renrilin.advantage.systemDataUpdate")
            zoneIntents.addAction("com.renrilin.advantage.zoneDataUpdate")
            zoneIntents.addAction("com.renrilin.advantage.numberOfAirconsUpdate")
            LocalBroadcastManager.getInstance(context).registerReceiver(dataReceiver, zoneIntents)
        }
        // Draws the row now, without waiting for the next broadcast.
        synchronized(MasterStore::class.java) {
            val aircon = MasterStore.getInstance().master.getAirconByUid(airconUid)
            if (aircon != null) {
                updateData(aircon)
            }
        }
    }

    fun unregisterBroadcasts() {
        Timber.d("unregisterBroadcasts $airconUid")
        val context = itemView.context
        if (context != null) {
            // An IllegalArgumentException from unregistering is logged and swallowed, not
            // rethrown.
            try {
                if (dataReceiver != null) {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(dataReceiver)
                }
            } catch (e: IllegalArgumentException) {
                AppUtils.logError(e)
            }
        }
    }

    /**
     * Every click with a known key points the store's current aircon at this row and does not
     * restore it, so the page or timer action works on this aircon.
     */
    override fun onClick(v: View) {
        synchronized(MasterStore::class.java) {
            val masterStore = MasterStore.getInstance()
            val airconKey = masterStore.getAirconKeyByUid(airconUid!!)
            if (airconKey != null) {
                masterStore.setCurrentAircon(airconKey)
                val aircon = masterStore.getAircon(airconKey)
                if (airconUid != null) {
                    val id = v.id
                    when (id) {
                        R.id.airconWarningTouchArea -> if (aircon != null) {
                            val mAct = ActivityMain.getActivity()
                            if (mAct != null) {
                                val airconErrorCode = aircon.info.airconErrorCode
                                val master = masterStore.master
                                val tspErrorCode = master.system.tspErrorCode
                                // Here any one of these three tests alone opens the aircons setup
                                // page. The icon test in updateData, by contrast, needs a
                                // non-empty aircon code and a TSP code other than noError
                                // together.
                                if (airconErrorCode != null && airconErrorCode.isNotEmpty() ||
                                    tspErrorCode != null && tspErrorCode != TspErrorCode.noError ||
                                    AirconFunctions.isSetupRequired()
                                ) {
                                    AppUtils.dispatchActivityAction(
                                        mAct,
                                        "FragmentAirconsSetup",
                                        0
                                    )
                                } else {
                                    // Reached only when no error code applies and setup is not
                                    // required. Zone setup is tested before unit type 38, so a row
                                    // that needs both opens the zones page.
                                    if (AirconFunctions.isZoneSetupNeeded()) {
                                        AppUtils.dispatchActivityAction(
                                            mAct,
                                            "FragmentZones",
                                            0
                                        )
                                    } else if (AirconFunctions.isUnitType38) {
                                        AppUtils.dispatchActivityAction(
                                            mAct,
                                            "FragmentAirconsSetup",
                                            0
                                        )
                                    }
                                }
                            }
                        }
                        // Both timer views share one handler that steps this aircon's timer: an
                        // OFF timer while it runs, an ON timer while it is off.
                        R.id.btnToggleTimer, R.id.buttonStartTimer -> AirconFunctions.applyCountDownTimer(
                            AirconFunctions.isAirconOn,
                            airconKey, toggleTimerButton, startTimerButton)
                        // Cancels this aircon's countdown timers, using the same key and timer
                        // views as the step handler above.
                        R.id.buttonTimerOff -> AirconFunctions.cancelCountDownTimers(airconKey,toggleTimerButton,startTimerButton)
                        R.id.txtAirconNameButton -> {
                            Timber.d("Opening aircon $airconKey")
                            // The dispatch carries only the page name and 0, so the store's
                            // current aircon is what ties the opened page to this row.
                            masterStore.setCurrentAircon(airconKey)
                            val mAct = ActivityMain.getActivity()
                            if (mAct != null) {
                                AppUtils.dispatchActivityAction(
                                    mAct,
                                    "FragmentAircon", 0
                                )
                            }
                        }
                    }
                } else {
                    AppUtils.logFatalErrorMessage(NullPointerException("ViewHolderAircon - onClick - id is null"))
                }
            } else {
                AppUtils.logFatalErrorMessage(NullPointerException("ViewHolderAircon - onClick - airconKey is null"))
            }
        }
    }

    /**
     * Runs in two phases, each under its own lock. First the live store's power state is written.
     * Then the scene-edit copy of this aircon is updated.
     */
    override fun onStateChanged(v: ViewPowerToggleButton) {
        if (airconUid != null) {
            synchronized(MasterStore::class.java) {
                val masterStore = MasterStore.getInstance()
                val airconKey = masterStore.getAirconKeyByUid(airconUid!!)
                if (airconKey != null) {
                    masterStore.setCurrentAircon(airconKey)
                    val aircon = masterStore.getAircon(airconKey)
                    if (aircon != null) {
                        // The store is written from powerButton's own state, whichever toggle view
                        // fired the change.
                        if (powerButton.state == ViewPowerToggleButton.STATE_ON) {
                            masterStore.setAirconState(airconKey, true)
                        } else {
                            masterStore.setAirconState(airconKey, false)
                        }
                        // Redrawn here because the text colour depends on whether the aircon is
                        // on, for example heat turns from the off colour to R.color.heat.
                        updateTemperature(
                            temperatureText,
                            specialTemperatureText,
                            specialTemperatureImage
                        )
                        // Any power change through this toggle cancels this aircon's countdown
                        // timers.
                        AirconFunctions.cancelCountDownTimers(airconKey, toggleTimerButton, startTimerButton)
                    }
                }
            }
        }
        synchronized(MasterStore::class.java) {
            val masterStore = MasterStore.getInstance()
            if (airconUid != null) {
                val sceneStore = masterStore.stores.sceneStore
                // Changes in this phase go only to the object returned by getItemForSceneEdit, and
                // only when its aircon field is non-null.
                val aircon = sceneStore.getItemForSceneEdit(airconUid!!)
                if (aircon != null) {
                    val id = v.id
                    // Only a view with id airconOn or btnFreshAir changes the scene copy. The
                    // row's own toggle, btnSingleAirconOn, matches neither, so it leaves the copy
                    // unchanged.
                    if (id == R.id.airconOn) {
                        if (aircon.aircon != null) {
                            if (v.state == ViewPowerToggleButton.STATE_ON) {
                                aircon.aircon!!.info.state = AirconPowerState.on
                            } else {
                                aircon.aircon!!.info.state = AirconPowerState.off
                            }
                        }
                    } else if (id == R.id.btnFreshAir) {
                        if (aircon.aircon != null) {
                            if (v.state == ViewPowerToggleButton.STATE_ON) {
                                aircon.aircon!!.info.freshAirStatus = Aircon.FreshAirStatus.on
                            } else {
                                aircon.aircon!!.info.freshAirStatus = Aircon.FreshAirStatus.off
                            }
                        }
                    }
                }
            } else {
                AppUtils.logFatalErrorMessage(NullPointerException("ViewHolderAirconInEditScene - onStateChanged - id is null"))
            }
        }
    }

    companion object {
        @Suppress("unused")
        private val simpleName = AirconViewHolder::class.java.simpleName
        private const val textSizeSmall = 16f
        private const val textSizeLarge = 32f
    }

    /**
     * Each child view is found once here. Each cast fails at construction if the layout lacks the
     * id or holds a different view type there.
     */
    init {
        Timber.w("ViewHolderAircon constructor")
        // Created before any registration, and it holds this holder only weakly.
        dataReceiver = AirconDataReceiver(this)

        powerButton = view.findViewById(R.id.btnSingleAirconOn) as ViewPowerToggleButton
        // The power toggle reports through onStateChanged. The two timer views, the timer-off
        // button, the name button and the warning touch area report through onClick.
        powerButton.onChangeListener = this
        toggleTimerButton = view.findViewById(R.id.btnToggleTimer) as AutoScaleEmojiTextView
        toggleTimerButton.setOnClickListener(this)
        startTimerButton = view.findViewById(R.id.buttonStartTimer) as AutoScaleEmojiTextView
        startTimerButton.setOnClickListener(this)
        timerOffButton= view.findViewById(R.id.buttonTimerOff) as Button
        timerOffButton.setOnClickListener(this)
        temperatureText = view.findViewById(R.id.txtTemperature) as TextView

        // Special temperature text changes text color and text as defined in updateTemperature()
        specialTemperatureText = view.findViewById(R.id.txtTemperatureSpecial) as TextView
        specialTemperatureImage = view.findViewById(R.id.imgTemperatureSpecial) as ImageView
        airconNameText = view.findViewById(R.id.txtAirconName) as TextView
        airconNameButton = view.findViewById(R.id.txtAirconNameButton) as TextView
        airconNameButton.setOnClickListener(this)
        fanSpeedText = view.findViewById(R.id.txtFanSpeed) as TextView
        // The fan image and the warning image get no listener. Warning clicks arrive through the
        // separate touch-area view instead.
        fanImage = view.findViewById(R.id.imgFanButton) as ImageView
        warningLayout = view.findViewById(R.id.airconWarningLayout) as ImageView
        warningTouchArea = view.findViewById(R.id.airconWarningTouchArea) as TextView
        warningTouchArea.setOnClickListener(this)
    }
}
