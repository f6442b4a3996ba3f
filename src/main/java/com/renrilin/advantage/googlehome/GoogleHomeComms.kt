package com.renrilin.advantage.googlehome

import com.google.gson.Gson
import com.renrilin.advantage.OutgoingAddress
import com.renrilin.advantage.firebase.FireAuth
import io.reactivex.Single
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

/**
 * The Google Home backend: takes the house's device list and their states, posted as JSON with the
 * signed-in user's bearer token (FireAuth), and answers in text ("missing devices" when a state
 * names a device it does not know).
 */
class GoogleHomeComms(private val okHttpClient: OkHttpClient, private val fireAuth: FireAuth) {
    private val gson = Gson()

    fun updateDevices(homeDevices: HomeDevices): Single<String> = post("updateDevices", homeDevices)

    fun updateStates(homeStates: HomeStates): Single<String> = post("updateStates", homeStates)

    /** Waits for the first bearer token, then posts; an HTTP error fails the Single. */
    private fun post(path: String, body: Any): Single<String> =
        fireAuth.bearerTokenSubject.firstOrError().map { token ->
            val request = Request.Builder()
                .url(OutgoingAddress.url("$BASE_URL/$path"))
                .header("Authorization", token)
                .post(gson.toJson(body).toRequestBody("application/json".toMediaType()))
                .build()
            okHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("$path: HTTP ${response.code}")
                response.body?.string() ?: ""
            }
        }

    private companion object {
        const val BASE_URL = "https://home-graph.example"
    }
}
