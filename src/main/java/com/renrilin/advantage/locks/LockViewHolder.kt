/*
 * Renders one lock as a RecyclerView row and turns its three buttons into lock-state requests.
 * bind looks up the row's views and wires each button to a companion handler, which asks
 * LocksRepository for a new state and shows progress at once. bind then pushes the model's name,
 * state, timestamp and battery flag into the views. updateState chooses between a settled display
 * (showLockState) and an in-progress display (showChangingState), and both end with
 * applyRestrictedState, which can hide the buttons again. Alarm states start a one-second tick on
 * the main thread that flips the lock icon between two drawables; the tick is cleared when the row
 * leaves the window and restarted when it comes back.
 */
package com.renrilin.advantage.locks

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.renrilin.advantage.HardwareDetector
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.locks.model.LockModel
import com.renrilin.advantage.locks.model.LockState
import com.renrilin.advantage.locks.model.getFormattedString

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import org.koin.java.KoinJavaComponent

import timber.log.Timber

class LockViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
    /**
     * The state whose icons the tick alternates. Only startAnimation writes it, and it sets
     * animating to true at the same time, so the attach listener can read it whenever animating is
     * true without touching an uninitialised lateinit.
     */
    private lateinit var animationLockState: LockState
    /**
     * Holds at most one interval subscription at a time, because startAnimation clears it before
     * adding. Using clear rather than dispose keeps it usable for later ticks after the row is
     * detached and reattached.
     */
    private val disposables = CompositeDisposable()
    private lateinit var textViewName: TextView
    private lateinit var textViewLockStatus: TextView
    private lateinit var buttonDeadlock: Button
    private lateinit var buttonPrivacy: Button
    private lateinit var buttonUnlock: Button
    private lateinit var progressBarPrivacy: ProgressBar
    private lateinit var progressBarUnlock: ProgressBar
    private lateinit var progressBarDeadlock: ProgressBar

    private lateinit var lockImageIcon: ImageView
    private lateinit var unlockButtonHighlightBackground: ImageView
    private lateinit var deadlockButtonHighightBackground: ImageView
    private lateinit var privacyButtonHighlightBackground: ImageView
    private lateinit var textLockUpdateStatus: TextView
    private lateinit var textViewUpdatedTimestamp: TextView
    private lateinit var textViewInstruction: TextView
    /**
     * Kept apart from textViewName because the name there carries a trailing colon, while the
     * instruction texts in showLockState put this bare name in front of the localized message.
     */
    private lateinit var lockName: String
    /**
     * True between startAnimation and stopAnimation. Ticks that arrive after stopAnimation see
     * false and do nothing, and a reattach resumes the tick only while it is true.
     */
    private var animating = false
    /**
     * Selects which of the two drawables the next tick shows. It flips on each tick and is not
     * reset when an animation starts, so a restarted animation continues from the phase it left
     * off.
     */
    private var animationPhase = false
    private lateinit var specialInfoText: TextView
    private lateinit var lowBatteryIcon: ImageView

    init {
        // The tick chain only runs while the row is on screen, and resumes when it returns.
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                if (animating) startAnimation(animationLockState)
            }

            override fun onViewDetachedFromWindow(v: View) {
                disposables.clear()
            }
        })
    }

    /**
     * Runs on the main thread once per tick. For DOOR_OPEN it alternates ic_lock_alert_open and
     * ic_icon_alert_open_animation, and for both error states it alternates ic_lock_alert_error
     * and ic_lock_alert_error_jammed; any other state leaves the icon alone but keeps the tick
     * going. Example: showLockState(DOOR_OPEN) sets ic_lock_alert_open; with the phase false, the
     * tick one second later shows the animation frame and sets the phase true, and the tick after
     * that brings back ic_lock_alert_open.
     */
    private fun animateLockIcon() {
        Timber.d("checkToAnimate")
        if (animating) {
            // the animation may have been stopped since this tick was scheduled
            if (animationPhase) {
                when (animationLockState) {
                    LockState.DOOR_OPEN ->
                        lockImageIcon.setImageResource(R.drawable.ic_lock_alert_open)

                    LockState.ERROR_FORCED, LockState.ERROR_JAMMED ->
                        lockImageIcon.setImageResource(R.drawable.ic_lock_alert_error)

                    else -> {
                    }
                }
            } else {
                when (animationLockState) {
                    LockState.DOOR_OPEN ->
                        lockImageIcon.setImageResource(R.drawable.ic_icon_alert_open_animation)

                    LockState.ERROR_FORCED, LockState.ERROR_JAMMED ->
                        lockImageIcon.setImageResource(R.drawable.ic_lock_alert_error_jammed)

                    else -> {
                    }
                }
            }
            // Flipped before rescheduling so the next tick draws the other frame.
            animationPhase = !animationPhase
            // queue up next
            startAnimation(animationLockState)
        }
    }


    /**
     * Marks the row as animating, records the state, and replaces any running subscription with a
     * new interval that emits after one second and then every second on the io scheduler.
     * observeOn moves each emission to the main thread because animateLockIcon touches views.
     * Callers set the first frame themselves, as showLockState does right after calling this.
     */
    private fun startAnimation(state: LockState) {
        animating = true
        animationLockState = state
        disposables.clear()
        disposables.add(
            Observable.interval(
                1,
                TimeUnit.SECONDS,
                Schedulers.io()
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { animateLockIcon() }
        )
    }

    /**
     * Both steps are needed: clearing stops pending ticks, and resetting the flag makes any tick
     * already delivered do nothing and stops a later reattach from restarting the animation.
     */
    private fun stopAnimation() {
        animating = false
        disposables.clear()
    }

    // Lock controls are hidden and replaced by the special info text on restricted hardware
    private fun applyRestrictedState() {
        // Fetches HardwareDetector from Koin for each check. When either isAaServiceFound or
        // isAaConfigFound is true, the buttons are disabled, greyed and made INVISIBLE (keeping
        // their layout space), and specialInfoText is shown. When both are false nothing is
        // changed here, so specialInfoText keeps whatever visibility it already had.
        if (
            KoinJavaComponent.get<HardwareDetector>(HardwareDetector::class.java).isAaServiceFound() ||
            KoinJavaComponent.get<HardwareDetector>(HardwareDetector::class.java).isAaConfigFound()
        ) {
            buttonPrivacy.isEnabled = false
            buttonUnlock.isEnabled = false
            buttonDeadlock.isEnabled = false
            buttonPrivacy.setBackgroundResource(R.drawable.round_button_normal_disabled)
            buttonUnlock.setBackgroundResource(R.drawable.round_button_normal_disabled)
            buttonDeadlock.setBackgroundResource(R.drawable.round_button_normal_disabled)
            buttonPrivacy.setTextColor(
                ResourcesCompat.getColor(
                    buttonDeadlock.resources,
                    R.color.grey, null
                )
            )
            buttonUnlock.setTextColor(
                ResourcesCompat.getColor(
                    buttonDeadlock.resources,
                    R.color.grey, null
                )
            )
            buttonDeadlock.setTextColor(
                ResourcesCompat.getColor(
                    buttonDeadlock.resources,
                    R.color.grey, null
                )
            )
            buttonDeadlock.visibility = View.INVISIBLE
            buttonUnlock.visibility = View.INVISIBLE
            buttonPrivacy.visibility = View.INVISIBLE
            specialInfoText.visibility = View.VISIBLE
        }
    }


    /**
     * Greys out and disables all three buttons without changing their visibility; used for states
     * where no lock command should be offered.
     */
    private fun disableAllButtons() {
        buttonDeadlock.isEnabled = false
        buttonPrivacy.isEnabled = false
        buttonUnlock.isEnabled = false
        buttonDeadlock.setBackgroundResource(R.drawable.round_button_normal_disabled)
        buttonPrivacy.setBackgroundResource(R.drawable.round_button_normal_disabled)
        buttonUnlock.setBackgroundResource(R.drawable.round_button_normal_disabled)
        buttonDeadlock.setTextColor(ResourcesCompat.getColor(buttonDeadlock.resources, R.color.grey, null))
        buttonPrivacy.setTextColor(ResourcesCompat.getColor(buttonDeadlock.resources, R.color.grey, null))
        buttonUnlock.setTextColor(ResourcesCompat.getColor(buttonDeadlock.resources, R.color.grey, null))
    }

    /**
     * Shows a settled state. Each normal lock state disables only the button for the state already
     * in force and gives that button its coloured background. Alarm states disable every button,
     * start the icon animation and show an instruction line built from lockName. Example: for
     * LOCKED_PRIVACY, privacy is disabled and highlighted, while unlock and deadlock stay enabled
     * in dark grey.
     */
    private fun showLockState(state: LockState) {
        // The instruction line is cleared up front so that only the alarm branches below show it.
        textViewInstruction.text = ""
        textViewInstruction.visibility = View.GONE
        when (state) {
            LockState.UNLOCKED -> {
                // Settled normal states stop any alarm animation first, so a pending tick cannot
                // overwrite the icon set below.
                stopAnimation()
                buttonDeadlock.isEnabled = true
                buttonPrivacy.isEnabled = true
                buttonUnlock.isEnabled = false
                buttonDeadlock.setBackgroundResource(R.drawable.round_button)
                buttonDeadlock.setTextColor(ResourcesCompat.getColor(buttonDeadlock.resources, R.color.darkgrey, null))
                buttonPrivacy.setBackgroundResource(R.drawable.round_button)
                buttonPrivacy.setTextColor(ResourcesCompat.getColor(buttonPrivacy.resources, R.color.darkgrey, null))
                buttonUnlock.setBackgroundResource(R.drawable.lock_round_unlock_button)
                buttonUnlock.setTextColor(ResourcesCompat.getColor(buttonUnlock.resources, R.color.whiteplus, null))
                lockImageIcon.setImageResource(R.drawable.ic_lock_unlocked)
            }

            LockState.LOCKED_PRIVACY -> {
                stopAnimation()
                buttonDeadlock.isEnabled = true
                buttonPrivacy.isEnabled = false
                buttonUnlock.isEnabled = true
                buttonDeadlock.setBackgroundResource(R.drawable.round_button)
                buttonDeadlock.setTextColor(ResourcesCompat.getColor(buttonDeadlock.resources, R.color.darkgrey, null))
                buttonPrivacy.setBackgroundResource(R.drawable.lock_round_privacy_button)
                buttonPrivacy.setTextColor(ResourcesCompat.getColor(buttonPrivacy.resources, R.color.whiteplus, null))
                buttonUnlock.setBackgroundResource(R.drawable.round_button)
                buttonUnlock.setTextColor(ResourcesCompat.getColor(buttonUnlock.resources, R.color.darkgrey, null))
                lockImageIcon.setImageResource(R.drawable.ic_lock_privacy)
            }

            LockState.LOCKED_DEADLOCK -> {
                stopAnimation()
                buttonDeadlock.isEnabled = false
                buttonPrivacy.isEnabled = true
                buttonUnlock.isEnabled = true
                buttonDeadlock.setBackgroundResource(R.drawable.lock_round_deadlock_button)
                buttonDeadlock.setTextColor(ResourcesCompat.getColor(buttonDeadlock.resources, R.color.whiteplus, null))
                buttonPrivacy.setBackgroundResource(R.drawable.round_button)
                buttonPrivacy.setTextColor(ResourcesCompat.getColor(buttonPrivacy.resources, R.color.darkgrey, null))
                buttonUnlock.setBackgroundResource(R.drawable.round_button)
                buttonUnlock.setTextColor(ResourcesCompat.getColor(buttonUnlock.resources, R.color.darkgrey, null))
                lockImageIcon.setImageResource(R.drawable.ic_lock_deadlock)
            }

            LockState.DOOR_OPEN -> {
                disableAllButtons()
                startAnimation(LockState.DOOR_OPEN)
                lockImageIcon.setImageResource(R.drawable.ic_lock_alert_open)
                val text = lockName + " " + textViewName.context.resources
                    .getString(R.string.lock_open_text)
                textViewInstruction.text = text
                textViewInstruction.visibility = View.VISIBLE
            }

            LockState.ERROR_JAMMED -> {
                disableAllButtons()
                startAnimation(LockState.ERROR_JAMMED)
                lockImageIcon.setImageResource(R.drawable.ic_lock_alert_error_jammed)
                val text = lockName + " " + textViewName.context.resources
                    .getString(R.string.lock_jammed_text)
                textViewInstruction.text = text
                textViewInstruction.visibility = View.VISIBLE
            }

            // LOADING stops the animation but uses the static error drawable, disables all buttons
            // and keeps the instruction hidden.
            LockState.LOADING -> {
                stopAnimation()
                Timber.d("lock is loading")
                disableAllButtons()
                lockImageIcon.setImageResource(R.drawable.ic_lock_alert_error)
                textViewInstruction.visibility = View.GONE
            }

            else -> {
                // Reached for ERROR_FORCED and any other state not listed above; all of them
                // animate as ERROR_FORCED and show the forced-open text.
                disableAllButtons()
                startAnimation(LockState.ERROR_FORCED)
                lockImageIcon.setImageResource(R.drawable.ic_lock_alert_error)
                val text = lockName + " " + textViewName.context.resources
                    .getString(R.string.lock_forcedopen_text)
                textViewInstruction.text = text
                textViewInstruction.visibility = View.VISIBLE
            }
        }

        // A shared reset for every branch. It hides the progress bars, the update text and the
        // highlight images left by showChangingState, and makes the buttons visible again in case
        // an earlier call hid them.
        textViewLockStatus.visibility = View.VISIBLE
        progressBarUnlock.visibility = View.GONE
        progressBarPrivacy.visibility = View.GONE
        progressBarDeadlock.visibility = View.GONE
        textLockUpdateStatus.visibility = View.GONE
        unlockButtonHighlightBackground.visibility = View.INVISIBLE
        privacyButtonHighlightBackground.visibility = View.INVISIBLE
        deadlockButtonHighightBackground.visibility = View.INVISIBLE
        buttonDeadlock.visibility = View.VISIBLE
        buttonPrivacy.visibility = View.VISIBLE
        buttonUnlock.visibility = View.VISIBLE
        // Must run last so that on restricted hardware it overrides the button visibility and
        // enablement set above.
        applyRestrictedState()
    }

    /**
     * Shows a request in progress. It stops the animation and resets all three buttons to the
     * plain round style with dark text, all disabled, then shows only the progress bar, progress
     * icon and highlight for the requested state. updateState calls it when the model has a
     * desired state, and the click handlers call it directly, so the row changes before the
     * repository reports back.
     */
    private fun showChangingState(desiredState: LockState) {
        stopAnimation()
        buttonUnlock.setBackgroundResource(R.drawable.round_button)
        buttonPrivacy.setBackgroundResource(R.drawable.round_button)
        buttonDeadlock.setBackgroundResource(R.drawable.round_button)
        buttonUnlock.setTextColor(ResourcesCompat.getColor(buttonPrivacy.resources, R.color.darkgrey, null))
        buttonPrivacy.setTextColor(ResourcesCompat.getColor(buttonPrivacy.resources, R.color.darkgrey, null))
        buttonDeadlock.setTextColor(ResourcesCompat.getColor(buttonPrivacy.resources, R.color.darkgrey, null))
        buttonDeadlock.isEnabled = false
        buttonPrivacy.isEnabled = false
        buttonUnlock.isEnabled = false
        when (desiredState) {
            LockState.UNLOCKED -> {
                progressBarUnlock.visibility = View.VISIBLE
                progressBarPrivacy.visibility = View.INVISIBLE
                progressBarDeadlock.visibility = View.INVISIBLE
                lockImageIcon.setImageResource(R.drawable.ic_lock_unlocked_progress)
                // The highlight image is shown only when both HardwareDetector checks are false,
                // which matches the cases where applyRestrictedState leaves the buttons visible.
                if (!KoinJavaComponent.get<HardwareDetector>(HardwareDetector::class.java)
                        .isAaServiceFound() && !KoinJavaComponent.get<HardwareDetector>(HardwareDetector::class.java)
                        .isAaConfigFound()
                ) unlockButtonHighlightBackground.visibility = View.VISIBLE
                textLockUpdateStatus.text = "Changing to unlock..."
            }

            LockState.LOCKED_PRIVACY -> {
                progressBarUnlock.visibility = View.INVISIBLE
                progressBarPrivacy.visibility = View.VISIBLE
                progressBarDeadlock.visibility = View.INVISIBLE
                lockImageIcon.setImageResource(R.drawable.ic_lock_privacy_progress)
                if (!KoinJavaComponent.get<HardwareDetector>(HardwareDetector::class.java)
                        .isAaServiceFound() && !KoinJavaComponent.get<HardwareDetector>(HardwareDetector::class.java)
                        .isAaConfigFound()
                ) privacyButtonHighlightBackground.visibility = View.VISIBLE
                textLockUpdateStatus.text = "Changing to privacy lock..."
            }

            LockState.LOCKED_DEADLOCK -> {
                progressBarUnlock.visibility = View.INVISIBLE
                progressBarPrivacy.visibility = View.INVISIBLE
                progressBarDeadlock.visibility = View.VISIBLE
                lockImageIcon.setImageResource(R.drawable.ic_lock_deadlock_progress)
                if (!KoinJavaComponent.get<HardwareDetector>(HardwareDetector::class.java)
                        .isAaServiceFound() && !KoinJavaComponent.get<HardwareDetector>(HardwareDetector::class.java)
                        .isAaConfigFound()
                ) deadlockButtonHighightBackground.visibility = View.VISIBLE
                textLockUpdateStatus.text = "Changing to deadlock..."
            }

            else -> {
                // Any other target shows no progress bar and leaves the icon as it was; its text
                // is built from the enum's toString, e.g. "Changing to DOOR_OPEN...".
                progressBarUnlock.visibility = View.INVISIBLE
                progressBarPrivacy.visibility = View.INVISIBLE
                progressBarDeadlock.visibility = View.INVISIBLE
                textLockUpdateStatus.text = "Changing to $desiredState..."
            }
        }
        textViewLockStatus.visibility = View.VISIBLE
        textLockUpdateStatus.visibility = View.VISIBLE
        buttonDeadlock.visibility = View.VISIBLE
        buttonPrivacy.visibility = View.VISIBLE
        buttonUnlock.visibility = View.VISIBLE
        textViewInstruction.visibility = View.GONE
        // Called last so that restricted hardware still hides the buttons while a change is shown.
        applyRestrictedState()
    }

    /**
     * Nothing changes when actualState is null, even if a desired state is given. Otherwise a
     * non-null desiredState means a change is pending and decides the buttons and icon, while the
     * status text always reflects actualState. Example: desired UNLOCKED with actual
     * LOCKED_DEADLOCK shows the unlock progress bar but the status text for LOCKED_DEADLOCK.
     */
    fun updateState(desiredState: LockState?, actualState: LockState?) {
        Timber.d("updateData")
        if (actualState != null) {
            if (desiredState == null) {
                showLockState(actualState)
            } else {
                showChangingState(desiredState)
            }
            // Set after either display so the status line is filled in both cases; showLockState
            // and showChangingState only make it visible.
            textViewLockStatus.text = getFormattedString(actualState)
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift when the
     * flag changes.
     */
    fun setLowBattery(lowBattery: Boolean) {
        if (lowBattery) {
            lowBatteryIcon.visibility = View.VISIBLE
        } else {
            lowBatteryIcon.visibility = View.INVISIBLE
        }
    }

    /**
     * Only the field is updated here; instruction texts already on screen keep the old name until
     * showLockState runs again.
     */
    fun setLockName(name: String) {
        Timber.d("updateName - $name")
        lockName = name
        textViewName.text = "$name:"
    }

    fun setUpdatedTimestamp(updatedTimestamp: String) {
        textViewUpdatedTimestamp.text = updatedTimestamp
    }

    /**
     * Looks up every view on each call, so it must run before the other public methods, which all
     * use lateinit views. The click listeners capture this call's lockModel and locksRepository,
     * so a recycled holder must be bound again for its buttons to act on the new lock.
     */
    fun bind(lockModel: LockModel, locksRepository: LocksRepository) {
        textViewName = view.findViewById(R.id.lockName)
        textViewLockStatus = view.findViewById(R.id.lockStatus)
        textViewUpdatedTimestamp = view.findViewById(R.id.lastLockUpdate)
        textLockUpdateStatus = view.findViewById(R.id.textLockUpdateStatus)
        textViewInstruction = view.findViewById(R.id.textLockInstruction)
        lockImageIcon = view.findViewById(R.id.lockImage)
        progressBarUnlock = view.findViewById(R.id.progressBarUnlock)
        progressBarDeadlock = view.findViewById(R.id.progressBarDeadlock)
        progressBarPrivacy = view.findViewById(R.id.progressBarPrivacy)
        unlockButtonHighlightBackground = view.findViewById(R.id.lockUnlockHighlightImage)
        privacyButtonHighlightBackground = view.findViewById(R.id.lockPrivacyHighlightImage)
        deadlockButtonHighightBackground = view.findViewById(R.id.lockDeadlockHighlightImage)
        specialInfoText = view.findViewById(R.id.textSpecialInfo)
        lowBatteryIcon = view.findViewById(R.id.low_battery_icon)

        buttonDeadlock = view.findViewById(R.id.buttonDeadlock)
        // Each listener passes this holder so that the companion handler can show the change in
        // the same row.
        buttonDeadlock.setOnClickListener {
            handleDeadlockClick(locksRepository, lockModel, this, it)
        }
        buttonPrivacy = view.findViewById(R.id.buttonPrivacy)
        buttonPrivacy.setOnClickListener {
            handlePrivacyClick(locksRepository, lockModel, this, it)
        }
        buttonUnlock = view.findViewById(R.id.buttonUnlock)
        buttonUnlock.setOnClickListener {
            handleUnlockClick(locksRepository, lockModel, this, it)
        }

        // The name is set before updateState because the alarm branches in showLockState read
        // lockName for their instruction text.
        setLockName(lockModel.name)
        updateState(lockModel.desiredState, lockModel.actualState)
        setUpdatedTimestamp(lockModel.timeStampText)
        setLowBattery(lockModel.lowBattery)
    }

    /*************
     * Companion Object
     *************/
    companion object {
        /**
         * Sends the request for the model's deviceId, then shows the progress state at once
         * without waiting for any result. The privacy and deadlock handlers below follow the same
         * order with their own target state.
         */
        private fun handleUnlockClick(
            locksRepository: LocksRepository,
            item: LockModel,
            viewHolder: LockViewHolder,
            v: View
        ) {
            val newState = LockState.UNLOCKED
            locksRepository.setLockState(item.deviceId, newState)
            viewHolder.showChangingState(newState)
        }

        private fun handlePrivacyClick(
            locksRepository: LocksRepository,
            item: LockModel,
            viewHolder: LockViewHolder,
            v: View
        ) {
            val newState = LockState.LOCKED_PRIVACY
            locksRepository.setLockState(item.deviceId, newState)
            viewHolder.showChangingState(newState)
        }

        private fun handleDeadlockClick(
            locksRepository: LocksRepository,
            item: LockModel,
            viewHolder: LockViewHolder,
            v: View
        ) {
            val newState = LockState.LOCKED_DEADLOCK
            locksRepository.setLockState(item.deviceId, newState)
            viewHolder.showChangingState(newState)
        }

    }
}
