/*
 * Wraps two Firebase callable functions as RxJava Singles. Each Single invokes the named function
 * and resolves from the task's success or failure listener. Most failures become a result value
 * rather than an error, so callers usually see onSuccess even when the call did not work.
 */
package com.renrilin.advantage.firebase

import com.renrilin.advantage.di.TaggedLogger
import com.renrilin.advantage.membership.model.HueBridgeSerialNumberStatus
import com.renrilin.advantage.membership.model.TspCode
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import io.reactivex.Single

class FirebasePairingClient(private val gson: Gson) {
    private fun logError(o:Any) {
        val LOG = TaggedLogger("FirebaseFunctions")
        LOG.logInfo(o.toString())
    }

    /**
     * Resolves with the function's returned data turned into a string, so a null result becomes
     * "null". A failed call, or an exception while starting it, resolves with "Error" instead of
     * an error.
     */
    fun pairTspWithCode(tspId:String, code:String) : Single<String> =
            Single.create { f ->
                try {
            val functions: FirebaseFunctions = Firebase.functions
            // The request payload is the TspCode serialized by Gson to a JSON string, not a map.
            functions.getHttpsCallable("pairTspWithCode").call(gson.toJson(TspCode(tspId,code)))
                .addOnFailureListener {
                    logError(it)
                    f.onSuccess("Error")
                }.addOnSuccessListener {
                    try {
                        val res = it.data
                        f.onSuccess("$res")
                    } catch (ex: IllegalArgumentException) {
                        // Only an IllegalArgumentException while reading the result fails the
                        // Single.
                        f.onError(ex)
                    }
                }
                } catch (ex: Exception) {
                    logError(ex)
                    f.onSuccess("Error")
                }

            }
        /**
         * Only a Boolean true from the function counts as valid. False, null, any other type or a
         * failed call gives SerialNumberNotValid, and an exception thrown before the call starts
         * gives Offline.
         */
        fun validateSerialNumber(serialNumber:String) : Single<HueBridgeSerialNumberStatus>  =
            Single.create { f ->
                try {
                    val functions: FirebaseFunctions = Firebase.functions
                    functions.getHttpsCallable("validateHueBridgeSerialNumber").call(serialNumber)
                        .addOnFailureListener { err ->
                            logError(err)
                            f.onSuccess(HueBridgeSerialNumberStatus.SerialNumberNotValid)
                        }.addOnSuccessListener {
                            val res = it.data
                            if ((res as? Boolean) == true) {
                                f.onSuccess(HueBridgeSerialNumberStatus.SerialNumberValid)
                            } else {
                                f.onSuccess(HueBridgeSerialNumberStatus.SerialNumberNotValid)
                            }
                        }
                } catch (ex:Exception) {
                    f.onSuccess(HueBridgeSerialNumberStatus.Offline)
                }
            }
}
