package com.renrilin.advantage.uart

import android.content.Context
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.data.AirconInfo
import com.google.gson.Gson
import org.koin.java.KoinJavaComponent.get
import timber.log.Timber
import java.util.Calendar
import java.util.TreeMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class HandlerAircon private constructor(override val context: Context)  : BaseHandler() {

    companion object {
        private val TAG: String = HandlerAircon::class.java.simpleName

        // constants

        const val LATEST_MINUTE_OF_DAY = 22 * 60
        const val QUIET_END_MINUTES = 360 //6 am

        const val DEFAULT_SETPOINT = 20f
        const val DEFAULT_TEMP = 24f

        private const val MAX_HEAT_SETPOINT = 24.5f
        private const val COUNT_LIMIT = 10

        // static variables

        @JvmField
        val busy = AtomicBoolean(false)
        private val lastMessage = AtomicReference("")
        private var instance: HandlerAircon? = null

        private var connected = false

        private var constant1Forced = false
        private var checkingExpiry = false

        private var adjustConst2 = false
        private var adjustConst3 = false
        private var constant3Forced = false
    }

    private var calendar: Calendar? = null

    @JvmField
    val dataStore = ResponseParser()
    @JvmField
    val dataStore2 = StatusParser()

    private val aircons = TreeMap<String, Aircon>()
    private val gson: Gson = get(Gson::class.java)
    private val masterZoneKeys: ArrayList<String> = arrayListOf()

    /**
     * Checks every field before giving up, so the returned text lists all problems at once; an
     * empty result means the message was accepted.
     */
    private fun validateCbStatus(info: AirconInfo, rawMsg: String): String {
        var msgIssues = ""
        val newUid = extractString(rawMsg, 4)
        if (newUid == null) {
            msgIssues += "Rejected CB status message - invalid UID\n"
        }

        val newUnitType = extractInt(rawMsg, 11)
        if (newUnitType == null) {
            msgIssues += "Rejected CB status message - invalid unitType\n"
        }

        val newActivationCodeStatus = extractInt(rawMsg, 13)
        // Only 0, 1 and 2 are accepted, matching the three branches of the mapping below.
        if (newActivationCodeStatus == null || newActivationCodeStatus < 0 || newActivationCodeStatus > 2) {
            msgIssues += "Rejected CB status message - invalid activationCodeStatus\n"
        }

        val newFwVersionMajor = extractInt(rawMsg, 15)
        if (newFwVersionMajor == null) {
            msgIssues += "Rejected CB status message - invalid Dict FW Major\n"
        }

        val newFwVersionMinor = extractInt(rawMsg, 17)
        if (newFwVersionMinor == null) {
            msgIssues += "Rejected CB status message - invalid Dict FW Minor\n"
        }

        //only update if valid
        if (msgIssues == "") {
            if (info.uid == null || info.uid != newUid) {
                info.uid = newUid
            }
            if (info.unitType == null || info.unitType != newUnitType) {
                info.unitType = newUnitType
            }

            if (info.activationCodeStatus == null  || info.noOfConstants != newActivationCodeStatus) {
                info.activationCodeStatus = when (newActivationCodeStatus) {
                    0 -> Aircon.ActivationCodeStatus.noCode
                    1 -> Aircon.ActivationCodeStatus.codeEnabled
                    2 -> Aircon.ActivationCodeStatus.expired
                    else -> Aircon.ActivationCodeStatus.expired
                }
            }

            if (info.dbFWRevMajor == null || info.dbFWRevMajor != newFwVersionMajor) {
                info.dbFWRevMajor = newFwVersionMajor
            }

            if (info.dbFWRevMinor == null || info.dbFWRevMinor != newFwVersionMinor) {
                info.dbFWRevMinor = newFwVersionMinor
            }
        } else {
            Timber.e(msgIssues)
        }
        return msgIssues
    }

    /**
     * Returns "postcode,STATE,country" for Australian postcodes in a known range, otherwise
     * "postcode,country". For example, "2615" gives "2615,ACT,Australia" and "2000" gives
     * "2000,NSW,Australia".
     */
    private fun formatPostcodeWithState(postcode: String, country: String): String {
        try {
            if (country == "Australia") {
                // A non-numeric postcode throws here and falls through to the catch, which keeps
                // the plain form.
                val intPostcode = postcode.toInt()
                return when {
                    // New South Wales
                    (intPostcode in 1000..2599 || intPostcode in 2620..2899 || intPostcode in 2921..2999) -> "$postcode,NSW,$country"
                    // Victoria
                    (intPostcode in 3000..3999 || intPostcode in 8000..8999) -> "$postcode,VIC,$country"
                    // Queensland
                    (intPostcode in 4000..4999 || intPostcode in 9000..9999) -> "$postcode,QLD,$country"
                    // South Australia
                    (intPostcode in 5000..5999) -> "$postcode,SA,$country"
                    // Western Australia
                    (intPostcode in 6000..6999) -> "$postcode,WA,$country"
                    // Tasmania
                    (intPostcode in 7000..7999) -> "$postcode,TAS,$country"
                    // Australian Capital Territory (ACT)
                    (intPostcode in 200..299 || intPostcode in 2600..2619 || intPostcode in 2900..2920) -> "$postcode,ACT,$country"
                    // Northern Territory
                    (intPostcode in 800..999) -> "$postcode,NT,$country"
                    // Any other postcode
                    else -> "$postcode,$country"
                }
            } else {
                //Non AU
                return "$postcode,$country"
            }
        } catch (e: Exception) {
            // Any parse failure leaves the postcode text as given, without a state.
            return "$postcode,$country"
        }
    }

}
