/*
 * Downloads one BoM station's latest observation file over HTTP and parses it into a
 * BomObservation. The work sits inside a Single, so nothing is fetched until the Single is
 * subscribed to, and the blocking call runs on whatever scheduler the caller picks.
 */
package com.renrilin.advantage.weather.livedata

import com.google.gson.Gson
import com.renrilin.advantage.OutgoingAddress
import com.renrilin.advantage.weather.room.model.observations.BomObservation
import io.reactivex.Single
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/** Fetches the latest observations of one BoM station (product id, WMO number). */
class BomWeatherRepository(private val okHttpClient: OkHttpClient) {

    fun fetchObservation(parent: String, subParent: String): Single<BomObservation> =
        Single.fromCallable {
            val url = OutgoingAddress.url("http://www.bom.gov.au/fwo/$parent/$parent.$subParent.json")
            // use closes the response even when the status check throws, and that IOException then
            // fails the Single.
            okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("BoM $parent.$subParent: HTTP ${response.code}")
                Gson().fromJson(response.body!!.string(), BomObservation::class.java)
            }
        }
}
