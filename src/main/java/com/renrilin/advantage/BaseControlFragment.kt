/*
 * Base fragment that takes shared app objects from Koin and tracks whether it is paused. On resume
 * it hides the soft keyboard. It also gives subclasses helpers that act on stored preferences and
 * open the date settings screen. Subclasses read isPaused and the injected objects. The helpers
 * use requireActivity or requireContext, so they must run while the fragment is attached.
 */
package com.renrilin.advantage

import android.content.Context
import android.content.Intent
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import com.renrilin.advantage.di.LocalBroadcaster
import com.renrilin.advantage.jsondata.MasterStore
import org.koin.java.KoinJavaComponent

open class BaseControlFragment : Fragment() {
    companion object {
        private val className = BaseControlFragment::class.java.simpleName
    }

    protected val hardwareDetector: AppState = KoinJavaComponent.get<AppState>(AppState::class.java)
    /**
     * tabletInfo and deviceInfo are aliases that return the same AppState object as
     * hardwareDetector.
     */
    protected val tabletInfo get() = hardwareDetector
    protected val deviceInfo get() = hardwareDetector
    protected val localBroadcaster: LocalBroadcaster = KoinJavaComponent.get<LocalBroadcaster>(LocalBroadcaster::class.java)
    /**
     * Starts true, so the fragment counts as paused until its first onResume.
     */
    protected var isPaused = true

    override fun onResume() {
        isPaused = false
        super.onResume()
        requireActivity().window.clearFlags(5)
        // If a view holds focus when the fragment resumes, the soft keyboard is hidden from that
        // view's window.
        requireActivity().currentFocus?.let {
            val imm =
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    override fun onPause() {
        isPaused = true
        super.onPause()
    }

    protected fun showStoredMessage() {
        val statusMessage = SharedPreferencesStore.getStoredMessage()
        // With no setup screen recorded, Back goes where the screen history leads.
        if (statusMessage.isNullOrEmpty()) @Suppress("DEPRECATION") activity?.onBackPressed()
        else DeviceSync.dispatchActivityAction(activity, statusMessage, 0)
    }

    protected fun updateFragmentSettings() {
        val prefs = SharedPreferencesStore

        // Each branch records which screen the app should start with next, chosen by the stored
        // name of the current fragment; any other name changes nothing.
        val current = prefs.getCurrentFragment(requireActivity())
        if (current == "FragmentAircon") {
            prefs.setAppStartWithAircon(activity, true)
            // save the currently selected aircon
            var key: String?
            synchronized(MasterStore::class.java) {
                // The key is copied out under the MasterStore lock so it can be saved after the
                // lock is released; a null or empty key is not saved.
                key = MasterStore.getInstance().currentAirconKey
            }
            if (!key.isNullOrEmpty()) prefs.saveLastAircon(activity, key)
        } else if (prefs.getCurrentFragment(requireContext()) == "FragmentLights") {
            prefs.setAppStartWithLights(activity, true)
        } else if (prefs.getCurrentFragment(requireContext()) == "FragmentThings") {
            prefs.setAppStartWithThings(activity, true)
        }
    }

    protected fun openDateSettings() {
        // NO_HISTORY keeps the settings screen out of the task's history once the user leaves it.
        val intent =
            Intent("android.settings.DATE_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        startActivity(intent)
    }
}
