/*
 * Gathers the app's static helpers in one object that callers reach either as AppUtils or through
 * the DeviceSync alias. Most build checks test substrings of MyApp.appPackageName, so the first
 * branch that matches decides the product and its feature list. Outgoing device commands all pass
 * through sendJsonMessage, which picks a local broadcast to the tablet service, the ApiClient path
 * or DeviceQueue, depending on HardwareDetector and MasterStore state; registerFcmToken and the
 * send aliases reuse it. MasterStore is read and written under its class lock, and the keyboard
 * helpers share one Handler and one saved window token, so only the latest show or hide request
 * runs.
 */
package com.renrilin.advantage

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.TimePicker
import androidx.core.content.res.ResourcesCompat
import com.renrilin.advantage.data.AirconDevice
import com.renrilin.advantage.data.TspErrorCode
import com.renrilin.advantage.di.LocalBroadcaster
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.notification.NotificationVersion
import com.renrilin.advantage.uart.AirconNotifier
import com.renrilin.advantage.uart.HandlerAircon
import com.renrilin.advantage.uart.JsonMessageHandler
import com.renrilin.advantage.uart.SceneRunner
import com.renrilin.advantage.uart.SerialPort
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.koin.java.KoinJavaComponent
import timber.log.Timber
import java.lang.ref.WeakReference
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.net.URLConnection
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import java.util.Random

/**
 * DeviceSync - Device communication and platform utility object
 *
 * Sends commands to the device, checks which features are available for the
 * current app build, and provides UI, keyboard, network, error reporting and
 * formatting helpers.
 *
 * ## Feature System
 *
 * The available features are selected by the app package name
 * (myair5, ezone, zone10, vams, myair4, anywair).
 *
 * ## Device Communication
 *
 * Outgoing commands have the form "request?params".
 *
 * @see ActivityMain
 * @see Feature
 * @see TspErrorCode
 */
object AppUtils {
    /**
     * Built from the DeviceSync alias, which resolves to this object, so the simple name read here
     * is AppUtils.
     */
    private val TAG = DeviceSync::class.java.simpleName
    const val DELAY_MS = 4000
    const val FULL_ALPHA = 1.0f
    const val DIMMED_ALPHA = 0.4f
    const val MINUTE_STEP = 15
    const val HALF_YEAR_MILLIS = 15768000000L
    /**
     * Created when the object is first initialised, so it posts to the looper of that thread;
     * showKeyboard clears every pending task on it before posting a new one.
     */
    private val handler = Handler()
    /**
     * Window token saved by the last show request in KeyboardTask and reused by later hide
     * requests, whose own EditText is ignored.
     */
    private var inputWindowToken: IBinder? = null

    /**
     * Capabilities that screens gate on; whether a build has one comes only from the arrays below,
     * through isFeatureAvailable.
     */
    enum class Feature {
        FULL_AIRCON_CONTROL,
        MY_PLACE,
        MY_LIGHTS,
        MY_APP,
        SCENES,
        MASTER_SCENE,
        MY_SUNSET,
        MY_COMFORT,
        EVENTS,
        VOICE_CONTROL,
        PHILIPS_HUE,
        DATA_BACKUP,
        ZONE_GROUPING,
        WHITE_GLOVE,
        GAINSBOROUGH_LOCK,
        SONOS,
        MY_MEMBERSHIP,
        BOSMA_DOORBELL,
        GOOGLE_HOME_INTEGRATION,
        ENERGY_MONITORING,
        MODE_VIEW_GARAGE_DOOR
    }

    /**
     * Feature set for package names containing myair5; it holds every constant except
     * MODE_VIEW_GARAGE_DOOR, so that feature reports false there.
     */
    private val ALL_FEATURES = arrayOf(
        Feature.FULL_AIRCON_CONTROL,
        Feature.MY_PLACE,
        Feature.MY_LIGHTS,
        Feature.MY_APP,
        Feature.SCENES,
        Feature.MASTER_SCENE,
        Feature.MY_SUNSET,
        Feature.MY_COMFORT,
        Feature.EVENTS,
        Feature.VOICE_CONTROL,
        Feature.ZONE_GROUPING,
        Feature.PHILIPS_HUE,
        Feature.DATA_BACKUP,
        Feature.WHITE_GLOVE,
        Feature.MY_MEMBERSHIP,
        Feature.GAINSBOROUGH_LOCK,
        Feature.SONOS,
        Feature.BOSMA_DOORBELL,
        Feature.GOOGLE_HOME_INTEGRATION,
        Feature.ENERGY_MONITORING
    )

    private val EZONE_FEATURES = arrayOf(
        Feature.FULL_AIRCON_CONTROL,
        Feature.SCENES,
        Feature.MASTER_SCENE,
        Feature.MY_COMFORT,
        Feature.EVENTS,
        Feature.VOICE_CONTROL,
        Feature.DATA_BACKUP,
        Feature.ZONE_GROUPING
    )

    private val ZONE10_FEATURES = arrayOf(
        Feature.SCENES
    )

    private val MYAIR4_FEATURES = arrayOf(
        Feature.FULL_AIRCON_CONTROL,
        Feature.SCENES
    )

    private val VAMS_FEATURES = arrayOf<Feature>(
        // No features are supported
    )

    private val ANYWAIR_FEATURES = arrayOf(
        Feature.FULL_AIRCON_CONTROL,
        Feature.SCENES,
        Feature.MY_COMFORT,
        Feature.EVENTS,
        Feature.GOOGLE_HOME_INTEGRATION,
        Feature.MODE_VIEW_GARAGE_DOOR
    )

    @JvmStatic
    fun isFeatureAvailable(featureToCheck: Feature): Boolean {
        // The first substring that matches wins, so the order of these checks decides a package
        // name that holds more than one token; for example a name containing zone10 yields true
        // only for SCENES.
        return if (MyApp.appPackageName.contains("myair5")) {
            ALL_FEATURES.contains(featureToCheck)
        } else if (MyApp.appPackageName.contains("ezone")) {
            EZONE_FEATURES.contains(featureToCheck)
        } else if (MyApp.appPackageName.contains("zone10")) {
            ZONE10_FEATURES.contains(featureToCheck)
        } else if (MyApp.appPackageName.contains("vams")) {
            VAMS_FEATURES.contains(featureToCheck)
        } else if (MyApp.appPackageName.contains("myair4")) {
            MYAIR4_FEATURES.contains(featureToCheck)
        } else {
            // This last branch also tests for anywair, so a package name matching none of the
            // tokens gets false for every feature instead of this list.
            MyApp.appPackageName.contains("anywair") && ANYWAIR_FEATURES.contains(
                featureToCheck
            )
        }
    }

    /** The call forms callers use for isFeatureAvailable. */
    @JvmStatic
    fun isFeatureEnabled(featureToCheck: Feature): Boolean = isFeatureAvailable(featureToCheck)

    fun hasFeature(featureToCheck: Feature): Boolean = isFeatureAvailable(featureToCheck)

    /** Started with the demo house (the DEMO_MODE extra). */
    @JvmStatic
    fun isDemoMode(): Boolean = ActivityMain.demoMode.get()

    /** VAMS systems number their zones from 3, leaving 1 and 2 to the fresh-air unit. */
    @JvmStatic
    fun isOffsetZoneNumbering(): Boolean = isVams()

    /** The partner-branded (anywAiR) build, with its own help pages. */
    val isPartnerBranded: Boolean
        get() = isAnywair()

    /** The anywAiR build, whose tablet service is FGAssist. */
    fun isFGAssistApp(): Boolean = isAnywair()

    fun isSalesDemo(): Boolean = isDemo()

    /**
     * True only when the build type is exactly alpha.
     */
    fun isAlphaBuild(): Boolean = BuildConfig.BUILD_TYPE == "alpha"

    /**
     * Looks up the Koin-provided HardwareDetector on every call instead of keeping a reference.
     */
    fun isTablet(): Boolean = KoinJavaComponent.get<HardwareDetector>(HardwareDetector::class.java).isTablet

    /**
     * The JVM getter is renamed because a property named isDemo would otherwise compile to an
     * isDemo() getter that clashes with the function below; the same applies to isAnywair.
     */
    @get:JvmName("demoValue")
    val isDemo: Boolean
        get() = isDemo()

    @get:JvmName("anywairValue")
    val isAnywair: Boolean
        get() = isAnywair()

    fun isLegacyDisabled() : Boolean {
        return false
    }

    @JvmStatic
    fun isDemo() : Boolean {
        return MyApp.appPackageName.contains("demo");
    }

    /**
     * Unlike the package-name checks, this reads ActivityMain.currentAppName and returns false
     * while that name is null.
     */
    fun isEzoneApp() : Boolean {
        return ActivityMain.currentAppName?.contains("ezone") ?: false
    }

    @JvmStatic
    fun isVams() : Boolean {
        return MyApp.appPackageName.contains("vams");
    }

    @JvmStatic
    fun isAnywair() : Boolean {
        return MyApp.appPackageName.contains("anywair");
    }

    /**
     * True for vams, anywair, ezone, myair4 and zone10 names; a package name carrying only myair5
     * is not included.
     */
    fun isSupportedModel() : Boolean {
        return MyApp.appPackageName.contains("vams")
                || MyApp.appPackageName.contains("anywair")
                || MyApp.appPackageName.contains("ezone")
                || MyApp.appPackageName.contains("myair4")
                || MyApp.appPackageName.contains("zone10");
    }

    /**
     * The same set as isSupportedModel without ezone.
     */
    fun isExtendedModel() : Boolean {
        return MyApp.appPackageName.contains("myair4")
                || MyApp.appPackageName.contains("zone10")
                || MyApp.appPackageName.contains("anywair")
                || MyApp.appPackageName.contains("vams")
    }

    fun isMyAir5() : Boolean {
        return MyApp.appPackageName.contains("myair5")
    }


    fun dialPhoneNumber(phoneNumber: String) {
        // Does nothing without a current activity; spaces are stripped, so "12 34" becomes
        // tel:1234. ACTION_DIAL opens the dialler with the number filled in and does not place the
        // call.
        val mainActivity = ActivityMain.currentActivity ?: return
        val uri = "tel:$phoneNumber"
            .replace(" ", "")
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse(uri))
        try {
            mainActivity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // A device with no dialler is recorded through the fatal log path rather than thrown.
            logFatalErrorMessage(e, "Exception in making a call")
        }
    }

    /**
     * Builds the sixteen-character alphabet 0-9 then a-f and draws each output character uniformly
     * from it, so length 4 gives something like 3fa0 and length 0 gives an empty string.
     */
    fun generateRandomHex(length: Int): String {
        val stringBuilder = StringBuilder()
        for (i in '0'..'9') {
            stringBuilder.append(i)
        }
        for (i in 'a'..'f') {
            stringBuilder.append(i)
        }
        val chars = stringBuilder.toString().toCharArray()
        val random = Random()
        val output = CharArray(length)
        for (i in 0 until length) {
            val randomChar = chars[random.nextInt(chars.size)]
            output[i] = randomChar
        }
        return String(output)
    }

    fun sendEmail(
        TO: Array<String?>?,
        subject: String?,
        text: String?
    ) {
        // Does nothing without a current activity.
        val mainActivity = ActivityMain.currentActivity ?: return
        val emailIntent = Intent(Intent.ACTION_SEND)
        // The rfc822 type asks the chooser for apps that accept mail messages, and the flags start
        // the chooser in a new task that is kept out of history and recents.
        emailIntent.type = "message/rfc822"
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO)
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        emailIntent.putExtra(Intent.EXTRA_TEXT, text)
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        try {
            mainActivity.startActivity(
                Intent.createChooser(
                    emailIntent,
                    "Send mail..."
                )
            )
        } catch (e: ActivityNotFoundException) {
            // Only ActivityNotFoundException is caught, and it is logged through the fatal path.
            logFatalErrorMessage(e, "There are no email clients installed.")
        }
    }

    fun registerFcmToken(context: Context) {
        // Skipped when the tablet service is present, so the token only ever takes the non-service
        // branches of sendJsonMessage: the ApiClient call when updateState is 5 outside vams, or a
        // queued AirconDevice otherwise.
        if( KoinJavaComponent.get<HardwareDetector>(HardwareDetector::class.java).isAaServiceFound ) {
            return
        }
        val uid = ApiClient.userId.get()
        // Both the user id and the FCM token must be non-empty; otherwise nothing is sent and
        // nothing is logged.
        if (uid.isNotEmpty()) {
            val fcmToken = ApiClient.fcmToken.get()
            if (fcmToken.isNotEmpty()) {
                var params = "uid=${ApiClient.userId.get()}&fcmToken=${ApiClient.fcmToken.get()}"
                // anywair builds register for NotificationVersion.V2 and all others for V3,
                // appended as notificationVersion after the uid and fcmToken pairs.
                if (isAnywair()) {
                    params = "$params&notificationVersion=${NotificationVersion.V2.string}"
                } else {
                    params = "$params&notificationVersion=${NotificationVersion.V3.string}"
                }
                sendJsonMessage(
                    context,
                    "setFcmToken",
                    params
                )
            }
        }
    }

    fun setViewBackgroundRes(view: View?, resId: Int) {
        // A null view is ignored; the drawable is loaded without a theme.
        if (view == null) {
            return
        }
        view.background = ResourcesCompat.getDrawable(view.resources, resId, null)
    }

    fun configureMinutePicker(timePicker: TimePicker) {
        try {
            // Looks up the TimePicker's internal minute spinner by the platform id named minute
            // and limits it to the indexes 0 to 7.
            val minuteSpinner = timePicker.findViewById<NumberPicker>(
                Resources.getSystem().getIdentifier("minute", "id", "android")
            )
            minuteSpinner.minValue = 0
            minuteSpinner.maxValue = 7
            // The quarter-hour values are shown twice so the picker can wrap around
            val displayValues = arrayOfNulls<String>(8)
            var i = 0
            // With MINUTE_STEP 15 the loop runs for i = 0, 15, 30 and 45, filling slots 0-3 and
            // 4-7 alike, so the labels read 00, 15, 30, 45, 00, 15, 30, 45.
            while (i < 60) {
                displayValues[i / MINUTE_STEP] = String.format(Locale.US, "%02d", i)
                displayValues[i / MINUTE_STEP + 4] = String.format(Locale.US, "%02d", i)
                i += MINUTE_STEP
            }
            minuteSpinner.displayedValues = displayValues
        } catch (e: ClassNotFoundException) {
            logFatalErrorMessage(e)
        } catch (e: NoSuchFieldException) {
            logFatalErrorMessage(e)
        } catch (e: IllegalArgumentException) {
            logFatalErrorMessage(e)
        } catch (e: IllegalAccessException) {
            logFatalErrorMessage(e)
        }
    }

    /**
     * Thrown by setUserAgent when the package name is missing.
     */
    class AppNameException(message: String?) : Exception(message)

    @Throws(AppNameException::class)
    fun setUserAgent(urlConnection: URLConnection): URLConnection {
        /**
         * The platform's default agent string; everything from its first space onward is kept and
         * only the leading token is replaced.
         */
        val oldUserAgent = System.getProperty("http.agent")
        if (MyApp.appPackageName == null) {
            throw AppNameException("Doesn't exist")
        }
        /**
         * Only myair5 and ezone names are rewritten, checked in that order; an agent of the form
         * Name/1.0 (details) becomes MyAir5/15.1476 (details). Any other package gets its
         * connection back with the agent untouched.
         */
        val newUserAgent = when {
            MyApp.appPackageName.contains("myair5") ->
                "MyAir5/15.1476" + oldUserAgent!!.substring(oldUserAgent.indexOf(" "))
            MyApp.appPackageName.contains("ezone") ->
                "e-zone/15.1476" + oldUserAgent!!.substring(oldUserAgent.indexOf(" "))
            else ->
                return urlConnection
        }
        urlConnection.setRequestProperty("User-Agent", newUserAgent)
        return urlConnection
    }

    fun showKeyboard(
        context: Context?,
        text: EditText?,
        show: Boolean
    ) {
        // Clearing every callback and message first makes rapid calls collapse to the last one,
        // which runs 100 ms later; a hide queued right after a show cancels that show.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(
            KeyboardTask(
                context,
                text,
                show
            ), 100
        )
    }

    fun clearBackupAndNotify(context: Context?) {
        // A null context skips everything, including the pendingBroadcast flag.
        if (context != null) {
            synchronized(MasterStore::class.java) {
                // The flag is set under the MasterStore class lock, the same lock the other
                // MasterStore reads in this object take.
                MasterStore.getInstance().pendingBroadcast.set(true)
            }
            // zone10 sends its backup action without a permission; others send BACKUP_MESSAGE only
            // to receivers holding the secure_comms permission, the anywair build using its own
            // variant of that permission.
            if (MyApp.appPackageName.contains("zone10")) {
                context.sendBroadcast(Intent(IntentActions.getBackupMessageNoPermissionAction()))
            } else {
                val secure = Intent("com.renrilin.advantage.BACKUP_MESSAGE")
                if (isAnywair()) {
                    context.sendBroadcast(secure, "com.renrilin.android.secure_comms_fujitsu")
                } else {
                    context.sendBroadcast(secure, "com.renrilin.android.secure_comms")
                }
            }
            // Then state is requested again: the aircon request goes out as a notification and
            // over the serial port, the scene request likewise, and a get-all-data broadcast
            // follows.
            val airconNotifier = AirconNotifier.getInstance()
            val handlerAircon = HandlerAircon.getInstance()
            val sceneRunner = SceneRunner.instance
            airconNotifier.sendNotification(context, handlerAircon.generateCanAirconRequest())
            KoinJavaComponent.get<SerialPort>(SerialPort::class.java).send(handlerAircon.generateRfAirconRequest())
            airconNotifier.sendNotification(context, sceneRunner.buildSceneRequestFor(context))
            KoinJavaComponent.get<SerialPort>(SerialPort::class.java).send(sceneRunner.buildSceneRequest())
            context.sendBroadcast(Intent(IntentActions.getGetAllDataAction()))
            // The JsonMessageHandler is cleared last, after every request above has gone out.
            JsonMessageHandler.getInstance(context).clear()
        }
    }

    private val AFRICAN_COUNTRY_CODES = arrayOf(
        "ZA", "DZ", "AO", "BJ", "BW", "BF", "BI", "CM", "CV", "CF", "KM", "CD", "DJ", "EG", "GQ",
        "ER", "ET", "GA", "GM", "GH", "GN", "GW", "CI", "KE", "LS", "LR", "LY", "MG", "MW", "ML",
        "MR", "MU", "MA", "MZ", "NA", "NE", "NG", "CG", "RE", "RW", "SH", "ST", "SN", "SC", "SL",
        "SO", "SS", "SD", "SZ", "TZ", "TG", "TN", "UG", "EH", "ZM", "ZW"
    )

    /**
     * Exact, case-sensitive match against the upper-case codes, so ZA gives true, za gives false
     * and null gives false.
     */
    fun isAfricanCountry(countryCode: String?): Boolean {
        if (countryCode != null) {
            for (code in AFRICAN_COUNTRY_CODES) {
                if (code == countryCode) {
                    return true
                }
            }
        }
        return false
    }

    fun createClearSystemDialog(
        context: Context?,
        message: String?
    ): Dialog {
        // The context must be non-null; the !! throws otherwise.
        val myDialog = Dialog(context!!)
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        myDialog.setContentView(R.layout.dialog_clear_system_layout)
        myDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        val textView = myDialog.findViewById<TextView>(R.id.renameDescription)
        textView.text = message
        val wmlp: WindowManager.LayoutParams = myDialog.window!!.attributes
        wmlp.gravity = Gravity.CENTER_HORIZONTAL
        // The window stays non-focusable while show() runs and becomes focusable straight after,
        // so it only takes input focus once it is on screen.
        myDialog.window!!.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )
        myDialog.show()
        myDialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        // Outside touches do not dismiss it; the caller keeps the returned dialog to close it.
        myDialog.setCanceledOnTouchOutside(false)
        return myDialog
    }

    fun formatMinutes(minutes: Int): String {
        // Worked values: 45 gives 45 min, 60 gives 1 hour, 90 gives 1hr 30min, 120 gives 2 hours,
        // 150 gives 2hr 30min, and from 180 up the minutes are dropped, so 200 gives 3 hours.
        val hr = minutes / 60
        val min = minutes % 60
        return when {
            hr == 0 -> {
                "$min min"
            }
            hr == 2 && min == 0 || hr >= 3 -> {
                "$hr hours"
            }
            min == 0 -> {
                "$hr hour"
            }
            else -> {
                "${hr}hr ${min}min"
            }
        }
    }

    fun formatTime12h(minutes: Int?): String {
        // Takes minutes since midnight: 0 gives 12:00 AM, 545 gives 9:05 AM, 750 gives 12:30 PM
        // and 810 gives 1:30 PM; null gives an empty string.
        if (minutes != null) {
            val hr = minutes / 60
            val min = minutes % 60
            val builder = StringBuilder()
            if (hr == 0) {
                builder.append("12")
            } else if (hr > 12) {
                builder.append(hr - 12)
            } else builder.append(hr)
            builder.append(":")
            if (min < 10) builder.append("0")
            builder.append(min)
            // Hour 12 keeps the label 12 but already counts as PM.
            if (hr > 11) {
                builder.append(" PM")
            } else {
                builder.append(" AM")
            }
            return builder.toString()
        }
        return ""
    }

    fun getWifiMacAddress(): String {
        var macAddress: String? = null
        try {
            val networkInterfaces = Collections.list(
                NetworkInterface.getNetworkInterfaces()
            )
            for (intf in networkInterfaces) {
                // Only the interface named wlan0, in any case, is read; a missing hardware address
                // ends the scan with no result.
                if (!intf.name.equals("wlan0", ignoreCase = true)) continue
                val macBytes = intf.hardwareAddress ?: break
                val result = StringBuilder()
                for (b in macBytes) {
                    // Each byte prints as two upper-case hex digits, negative bytes included,
                    // followed by a colon; the trailing colon is trimmed below.
                    result.append(String.format("%02X:", b))
                }
                if (result.isNotEmpty()) {
                    result.deleteCharAt(result.length - 1)
                }
                macAddress = result.toString()
            }
        } catch (e: Exception) {
            logErrorMessage(e, "Can't resolve device mac address")
        }
        // The colons are then removed and the text lowered, so bytes 0A 1B 2C 3D 4E 5F end up as
        // 0a1b2c3d4e5f; any failure, or no wlan0, returns an empty string.
        if (macAddress != null) {
            macAddress = macAddress.replace(":", "")
            macAddress = macAddress.lowercase(Locale.getDefault())
            return macAddress
        }
        return ""
    }
    fun getIpAddress(useIpv4: Boolean): String {
        try {
            val interfaces: List<NetworkInterface> = Collections.list(NetworkInterface.getNetworkInterfaces())
            // Walks every interface and address in enumeration order and returns the first
            // non-loopback address of the requested family.
            for (networkInterface in interfaces) {
                val addresses: List<InetAddress> = Collections.list(networkInterface.inetAddresses)
                for (address in addresses) {
                    if (!address.isLoopbackAddress) {
                        val sAddr: String? = address.hostAddress
                        // A colon in the host string marks IPv6, since dotted IPv4 text never
                        // contains one.
                        val isIPv4: Boolean = sAddr!!.indexOf(':') < 0
                        if (useIpv4) {
                            if (isIPv4) return sAddr
                        } else {
                            if (!isIPv4) {
                                val delim = sAddr.indexOf('%') // drop ip6 zone suffix
                                // For example fe80::1%wlan0 becomes FE80::1; an address without a
                                // percent sign is only upper-cased.
                                return if (delim < 0) {
                                    sAddr.uppercase(Locale.getDefault())
                                } else {
                                    sAddr.substring(0, delim).uppercase(Locale.getDefault())
                                }
                            }
                        }
                    }
                }
            }
        } catch (ex: SocketException) {
            // A socket error is logged as fatal and, like finding nothing, yields an empty string.
            logFatalErrorMessage(ex)
        }
        return ""
    }

    fun getDeviceIpAddress(useIpv4: Boolean): String = getIpAddress(useIpv4)

    fun getMacAddress(): String = getWifiMacAddress()

    fun getSerialNumber(): String = deviceSerial

    /** The last four digits of the Wi-Fi MAC address, told apart tablets of one serial batch. */
    fun getSerialNumberSuffix(): String = getWifiMacAddress().takeLast(4)

    fun getTspErrorCode(context: Context?): String = getTspErrorMessage(context)

    fun formatCountDown(minutes: Int): String = formatMinutes(minutes)

    fun getAppVersion(): String {
        // Reads the system property ro.product.version, so the value comes from the device image
        // and is empty when the property is unset or cannot be read.
        return getSystemProperty("ro.product.version")
    }

    fun getPlaceholderString(): String {
        return ""
    }

    fun getMainViewHeight(context: Context): Int {
        var height = 0
        try {
            // Zero when the context is not an Activity, and also before the main view has been
            // laid out.
            height = (context as Activity).findViewById<View>(R.id.main_view).height
        } catch (e: ClassCastException) {
            logFatalErrorMessage(e)
        }
        return height
    }

    fun getMainViewWidth(context: Context): Int {
        var width = 0
        try {
            width = (context as Activity).findViewById<View>(R.id.main_view).width
        } catch (e: ClassCastException) {
            logFatalErrorMessage(e)
        }
        return width
    }

    val deviceSerial: String
        get() {
            // Calls the hidden SystemProperties.get through reflection key by key, stopping at the
            // first non-empty value and falling back to Build.SERIAL; an exception leaves whatever
            // was read so far, empty by default.
            var serial = ""
            try {
                val c = Class.forName("android.os.SystemProperties")
                val get =
                    c.getDeclaredMethod("get", String::class.java)
                serial = get.invoke(null, "gsm.sn1") as String
                if (serial == "") serial =
                    get.invoke(null, "ril.serialnumber") as String
                if (serial == "") serial =
                    get.invoke(null, "ro.serialno") as String
                if (serial == "") serial =
                    get.invoke(null, "sys.serialnumber") as String
                if (serial == "") serial = Build.SERIAL
            } catch (ignored: Exception) {
            }
            return serial
        }

    fun getSystemProperty(propertyName: String?): String {
        // A null name or any reflection failure returns an empty string.
        var property = ""
        try {
            val c = Class.forName("android.os.SystemProperties")
            val get =
                c.getDeclaredMethod("get", String::class.java)
            if (propertyName != null) {
                property = get.invoke(null, propertyName) as String
            }
        } catch (ignored: Exception) {
        }
        return property
    }

    fun formatClockTime(hourI: Int, minute: Int): String {
        var hour = hourI
        val OUT: String
        // Expects a 24-hour value: 0 becomes 12 AM, 12 stays 12 PM, 13 to 23 drop by 12 as PM, and
        // anything else, out-of-range hours included, is kept as AM.
        when (hour) {
            0 -> {
                OUT = "AM"
                hour = 12
            }

            12 -> {
                OUT = "PM"
                hour = 12
            }
            else -> if (hour > 12 && hour <= 23) {
                hour -= 12
                OUT = "PM"
            } else {
                OUT = "AM"
            }
        }
        val minuteString: String=
        when (minute) {
            // Only 0 to 9 are padded, so 7 gives 07, while a negative minute passes through as it
            // is.
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9 -> {
                "0$minute"
            }
            else -> {
                minute.toString()
            }
        }
        // No space comes before the suffix, so (13, 5) gives 1:05PM, unlike the spaced output of
        // formatTime12h.
        return "$hour:$minuteString$OUT"
    }

    fun getTspErrorMessage(context: Context?): String {
        // The whole lookup runs under the MasterStore class lock; a null code or noError returns
        // an empty string after a debug log.
        return synchronized(MasterStore::class.java) {
            val masterStore = MasterStore.getInstance()
            val tspErrorCode: TspErrorCode? = masterStore.masterData.system.tspErrorCode
            if (tspErrorCode != null && tspErrorCode != TspErrorCode.noError) {
                // With the tablet service present, AA98, AA101, AA104 and AA107 keep their names
                // and AA121 to AA135 gain a T suffix, so AA121 gives AA121T; codes not listed give
                // an empty string.
                if (KoinJavaComponent.get<HardwareDetector>(HardwareDetector::class.java).isAaServiceFound) {
                    when (masterStore.masterData.system.tspErrorCode) {
                        TspErrorCode.AA98 -> "AA98"
                        TspErrorCode.AA101 -> "AA101"
                        TspErrorCode.AA104 -> "AA104"
                        TspErrorCode.AA107 -> "AA107"
                        TspErrorCode.AA121 -> "AA121T"
                        TspErrorCode.AA122 -> "AA122T"
                        TspErrorCode.AA123 -> "AA123T"
                        TspErrorCode.AA124 -> "AA124T"
                        TspErrorCode.AA125 -> "AA125T"
                        TspErrorCode.AA126 -> "AA126T"
                        TspErrorCode.AA127 -> "AA127T"
                        TspErrorCode.AA128 -> "AA128T"
                        TspErrorCode.AA129 -> "AA129T"
                        TspErrorCode.AA132 -> "AA132T"
                        TspErrorCode.AA133 -> "AA133T"
                        TspErrorCode.AA134 -> "AA134T"
                        TspErrorCode.AA135 -> "AA135T"
                        else -> ""
                    }
                } else {
                    // Without the service the first four drop by one, so AA98 gives AA97, and the
                    // rest gain an N suffix, so AA121 gives AA121N.
                    when (masterStore.masterData.system.tspErrorCode) {
                        TspErrorCode.AA98 -> "AA97"
                        TspErrorCode.AA101 -> "AA100"
                        TspErrorCode.AA104 -> "AA103"
                        TspErrorCode.AA107 -> "AA106"
                        TspErrorCode.AA121 -> "AA121N"
                        TspErrorCode.AA122 -> "AA122N"
                        TspErrorCode.AA123 -> "AA123N"
                        TspErrorCode.AA124 -> "AA124N"
                        TspErrorCode.AA125 -> "AA125N"
                        TspErrorCode.AA126 -> "AA126N"
                        TspErrorCode.AA127 -> "AA127N"
                        TspErrorCode.AA128 -> "AA128N"
                        TspErrorCode.AA129 -> "AA129N"
                        TspErrorCode.AA132 -> "AA132N"
                        TspErrorCode.AA133 -> "AA133N"
                        TspErrorCode.AA134 -> "AA134N"
                        TspErrorCode.AA135 -> "AA135N"
                        else -> ""
                    }
                }
            } else {
                Timber.d("Returning no error")
                ""
            }
        }
    }


    @JvmStatic
    fun formatDuration(durationMs: Long): String {
        return when {
            // The thresholds are strict and the division truncates: exactly 86400000 ms gives 24
            // hour(s), 5400000 gives 1 hour(s) and 3600000 gives 3600 seconds.
            durationMs > 24 * 60 * 60 * 1000 -> {
                "${durationMs / (24 * 60 * 60 * 1000)} day(s)"
            }
            durationMs > 60 * 60 * 1000 -> {
                "${durationMs / (60 * 60 * 1000)} hour(s)"
            }
            else -> {
                "${durationMs / 1000} seconds"
            }
        }
    }

    /** The other names callers log errors under: non-fatal, or fatal for logException. */
    fun logError(ex: Exception?) = logErrorMessage(ex)

    fun logNullPointer(ex: Exception?) = logErrorMessage(ex)

    fun logExceptionNoCrash(ex: Exception?, errorMessage: String?) = logErrorMessage(ex, errorMessage)

    fun recordError(ex: Exception?) = logErrorMessage(ex)

    @JvmOverloads
    fun logException(ex: Exception?, errorMessage: String? = "") = logFatalErrorMessage(ex, errorMessage)

    @JvmOverloads
    fun logErrorMessage(ex: Exception?, errorMessage: String? = "") {
        recordError(ex, errorMessage, false)
    }

    @JvmOverloads
    fun logFatalErrorMessage(ex: Exception?, errorMessage: String? = "") {
        recordError(ex, errorMessage, true)
    }

    private fun recordError(ex: Exception?, errorMessage: String?, isFatal: Boolean) {
        // A null exception or a null message throws NullPointerException instead of being
        // recorded, so callers must pass both; the defaults supply an empty message.
        if (ex == null) {
            throw NullPointerException("exception is null")
        }
        if (errorMessage == null) {
            throw NullPointerException("errorMessage is null")
        }
        val crashlytics = FirebaseCrashlytics.getInstance()
        // The message is stored under the single custom key errorMessage, so each call overwrites
        // the message left by the previous one before the exception is recorded.
        crashlytics.setCustomKey("errorMessage", errorMessage)
        crashlytics.recordException(ex)
    }

    @JvmStatic
    fun dispatchActivityAction(
        context: Activity?,
        action: String?,
        id: Int
    ) {
        // A null activity, or any activity other than ActivityMain, is silently ignored; the same
        // holds for the two dispatchers below.
        if (context is ActivityMain) {
            context.handleAction(action, id)
        }
    }

    @JvmStatic
    fun dispatchActivityActionWithExtra(
        context: Activity?,
        action: String?,
        id: Int,
        extraId: String?
    ) {
        if (context is ActivityMain) {
            context.handleActionWithExtra(action, id, extraId)
        }
    }

    @JvmStatic
    fun dispatchActivityMessage(
        context: Activity?,
        message: String?
    ) {
        if (context is ActivityMain) {
            context.handleMessage(message)
        }
    }

    /**
     * Runnable posted by showKeyboard; it holds the context weakly so a pending task does not keep
     * a finished activity alive, and it does nothing once the context has been collected.
     */
    private class KeyboardTask(context: Context?, text: EditText?, show: Boolean) :
        Runnable {
        private val showKeyboard: Boolean
        private val editText: EditText?
        private val contextRef: WeakReference<Context?>
        override fun run() {
            val context = contextRef.get()
            if (context != null) {
                if (showKeyboard) {
                    editText!!.requestFocus()
                    val imm =
                        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    // The token is saved in the shared field before the check, so a view that is
                    // not attached yet stores null and the keyboard is not shown.
                    inputWindowToken = editText.windowToken
                    if (inputWindowToken != null) {
                        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
                    }
                } else {
                    val imm =
                        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    // Hides using the token saved by the latest show, not this task's EditText.
                    imm.hideSoftInputFromWindow(inputWindowToken, 0)
                }
                Timber.d("showKeyboard: $showKeyboard")
            }
        }

        init {
            contextRef = WeakReference(context)
            editText = text
            showKeyboard = show
        }
    }

    @JvmStatic
    @JvmOverloads
    fun sendJsonMessage(
        context: Context,
        messageReq: String,
        params: String?,
        doSanitising: Boolean = false
    ) {
        // With the tablet service, only requests starting with set, change or run are handled:
        // they are broadcast locally with their params and sanitising flag, echoed to the
        // message-to-cb action and then queued; any other prefix sends nothing. Without the
        // service, updateState 5 outside vams sends through ApiClient and logs the entry with NR,
        // returning before the queue; otherwise the request is queued.
        val deviceRequest: AirconDevice?
        if (KoinJavaComponent.get<HardwareDetector>(HardwareDetector::class.java).isAaServiceFound) {
            if (messageReq.startsWith("set") || messageReq.startsWith("change") || messageReq.startsWith(
                    "run"
                )
            ) {
                // params must be non-null on every path that sends; the !! throws before anything
                // is broadcast or queued.
                deviceRequest = AirconDevice(messageReq, params!!)
                val serialSendIntent = Intent("com.renrilin.advantage.sendJsonMessageRequest")
                serialSendIntent.putExtra("messageRequest", messageReq)
                serialSendIntent.putExtra("messageParams", params)
                serialSendIntent.putExtra("doSanitising", doSanitising)
                KoinJavaComponent.get<LocalBroadcaster>(LocalBroadcaster::class.java).broadcastIntent(serialSendIntent)
                val intent = Intent(IntentActions.getMessageToCbAction())
                var fullMessage = messageReq
                // Here messageReq always starts with set, change or run, so the request?params
                // form is always built.
                if (messageReq != "") {
                    fullMessage += "?$params"
                }
                intent.putExtra(IntentActions.getMessageToCbAction(), fullMessage)
                context.sendBroadcast(intent)
            } else {
                deviceRequest = null
            }
        } else {
            if (MasterStore.updateState.get() == 5 && !isVams()) {
                val apiClient = KoinJavaComponent.get<ApiClient>(ApiClient::class.java)
                apiClient.sendCommand(messageReq, params!!)
                apiClient.sendLogEntry("$messageReq?$params", "NR")
                return
            } else {
                deviceRequest = AirconDevice(messageReq, params!!)
            }
        }
        // send out the request from whatever "address" is suitable
        val serverAddress = deviceRequest
        // Only a non-null request is addressed and queued; when MasterStore holds an IP address,
        // that address is applied to the request under the class lock before DeviceQueue.enqueue.
        if (serverAddress != null) {
            synchronized(MasterStore::class.java) {
                val address =
                    MasterStore.getInstance().ipAddress
                address?.let { serverAddress.updateIpAddress(address) }
            }
            DeviceQueue.enqueue(serverAddress)
        }
    }

    /** Sends a command with its parameters sanitised on the tablet (or not, as told). */
    @JvmStatic
    @JvmOverloads
    fun sendJsonMessageWithSanitising(context: Context, messageReq: String, params: String?, doSanitising: Boolean = true) =
        sendJsonMessage(context, messageReq, params, doSanitising)

    fun sendCommand(context: Context, messageReq: String, params: String?) = sendJsonMessage(context, messageReq, params)

    @JvmStatic
    fun sendRequest(context: Context, messageReq: String, params: String?) = sendJsonMessage(context, messageReq, params)

    @JvmStatic
    fun updateReminderTime(context: Context?) {
        val white_glove_date_of_launch = Calendar.getInstance()
        // The array-style set call fixes year, month and day only, so the time of day stays at the
        // current time; once that day is reached the notice is put HALF_YEAR_MILLIS, 182.5 days,
        // ahead, and before it the time is reset to 0.
        white_glove_date_of_launch[2020, Calendar.OCTOBER] = 1
        if (System.currentTimeMillis() >= white_glove_date_of_launch.timeInMillis) {
            val timeInMillis = System.currentTimeMillis() + HALF_YEAR_MILLIS
            SharedPreferencesStore.setWhiteGloveNoticeTime(context, timeInMillis)
        } else {
            SharedPreferencesStore.setWhiteGloveNoticeTime(context, 0)
        }
    }

    @JvmStatic
    fun shouldShowLogoPinPrompt() : Boolean {
        // Needs a current activity, else false. True only when at least one of the three logo PINs
        // passes DealerPhoneNumbers.isAvailable, ActivityMain.logoPinPrompt is set, the notice
        // count is below 3 and WHITE_GLOVE is available, which among the feature lists only the
        // myair5 set contains.
        ActivityMain.currentActivity?.let{ activityMain ->
            val currentCount = SharedPreferencesStore.getWhiteGloveNoticeCount(activityMain)
            synchronized(MasterStore::class.java) {
                val masterStore =
                    MasterStore.getInstance()
                val shouldShowLogoBrandPrompt: Boolean = (DealerPhoneNumbers.shared.isAvailable(masterStore.masterData.system.logoPIN)
                        || DealerPhoneNumbers.shared.isAvailable(masterStore.masterData.system.myPlaceLogoPIN)
                        || DealerPhoneNumbers.shared.isAvailable(masterStore.masterData.system.myLightsLogoPIN))
                        && ActivityMain.logoPinPrompt.get()
                        && currentCount < 3 && isFeatureAvailable(Feature.WHITE_GLOVE)
                return shouldShowLogoBrandPrompt
            }
        }
        return false
    }
}

/** The same utilities under the name part of the callers use. */
typealias DeviceSync = AppUtils
