package com.renrilin.advantage

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import androidx.appcompat.app.AppCompatActivity
import org.koin.java.KoinJavaComponent
import java.util.concurrent.atomic.AtomicReference

/**
 * Base of the app's activities (ActivityMain and the technician setup screens). It holds what the
 * screens share: the screen shown, the extra handed to the last screen opened with one, and the
 * connection state read each time an activity resumes.
 */
open class AdvantageActivity : AppCompatActivity() {
    companion object {
        /** Tag of the screen shown; PollingThread polls the lights while it names a lights screen. */
        @JvmField
        val mCurrentDisplay = AtomicReference("")
        private val extraHolder = AtomicReference<String?>()
        private val connectedWifiName = AtomicReference("")
        private var mobileConnected = false

        /** The extra of the last action opened with one (ActivityMain.handleActionWithExtra). */
        @JvmStatic
        fun getExtraHolder() = extraHolder

        /** SSID of the Wi-Fi network at the last resume, "" when none. */
        @JvmStatic
        fun getConnectedWifiName() = connectedWifiName

        @JvmStatic
        fun isMobileConnected() = mobileConnected
    }

    @Suppress("DEPRECATION")
    override fun onResume() {
        super.onResume()
        val connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val network = connectivity?.activeNetworkInfo
        mobileConnected = network?.isConnected == true && network.type == ConnectivityManager.TYPE_MOBILE
        val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        val ssid = if (wifi?.isWifiEnabled == true) wifi.connectionInfo?.ssid else null
        connectedWifiName.set(if (ssid == null || ssid == WifiManager.UNKNOWN_SSID) "" else ssid.trim('"'))
    }

    /** Asks the system for its data (the technician screens, before and while they wait for the AA service). */
    fun requestSystemData() = AppUtils.sendRequest(this, "getSystemData", "")

    /** The AA service runs on its own: this looks for it again, so one that has come up since is found. */
    fun startAaService() = KoinJavaComponent.get<HardwareDetector>(HardwareDetector::class.java).refresh(this)

    fun handleMissingService() = startAaService()

    /** Hooks of the technician screens (the sender, the date and the sensor screens) for their own state. */
    open fun resetState() {}
    open fun updateDisplay() {}
    open fun releasePickers() {}
    open fun activityResumed() {}
    open fun activityPaused() {}
}
