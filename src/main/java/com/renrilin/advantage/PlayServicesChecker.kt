/*
 * Checks whether Google Play services is usable and, when the problem is one the user can resolve,
 * shows the library's error dialog.
 */
package com.renrilin.advantage

import android.app.Activity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import timber.log.Timber

object PlayServicesChecker {
    private val TAG = PlayServicesChecker::class.java.simpleName
    private const val REQUEST_CODE = 9000

    fun checkPlayServices(activity: Activity?): Boolean {
        val apiAvailability = GoogleApiAvailability.getInstance()
        val resultCode = apiAvailability.isGooglePlayServicesAvailable(activity!!)
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                val dialog = apiAvailability.getErrorDialog(activity, resultCode, REQUEST_CODE)
                dialog!!.show()
            } else {
                Timber.tag(TAG).i("This device is not supported.")
            }
            // Returns false whether or not a dialog was shown; the dialog reports back to the
            // activity with request code 9000.
            return false
        }
        return true
    }
}
