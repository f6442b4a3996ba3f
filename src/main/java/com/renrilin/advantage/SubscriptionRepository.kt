/*
 * Downloads subscription parameters over the given OkHttp client, picks the test or release set,
 * and caches its monthly and yearly price entries. fetchSubscriptionParameters builds a
 * ParametersApi, whose Retrofit ParametersService issues the GET. The caching runs in doOnSuccess,
 * so monthlyPrice and yearlyPrice keep their old values until the returned Single is subscribed to
 * and succeeds.
 */
package com.renrilin.advantage

import com.renrilin.advantage.jsondata.SubscriptionParams
import com.renrilin.advantage.membership.BaseRetrofit
import io.github.g00fy2.versioncompare.Version
import io.reactivex.Single
import okhttp3.OkHttpClient
import retrofit2.http.GET

class SubscriptionRepository(private val client: OkHttpClient) {
    var monthlyPrice: SubscriptionParams.PriceItem? = null
    var yearlyPrice: SubscriptionParams.PriceItem? = null

    private var parameterSet: SubscriptionParams.SubscriptionSet? = null

    fun fetchSubscriptionParameters(): Single<SubscriptionParams> {
        val singleParams = ParametersApi(client).service.fetchParameters()
        return singleParams.doOnSuccess { subscriptionParams ->
            val versionCompare = Version("15.1476")
            // The test set is chosen only when the fixed version 15.1476 is at least
            // testAndroidAppVersion: a test version of 15.1 selects testSet, 16.0 selects
            // releaseSet, and a missing one selects releaseSet.
            parameterSet =
                if (subscriptionParams.testAndroidAppVersion != null && versionCompare.isAtLeast(subscriptionParams.testAndroidAppVersion!!)) {
                    // the test set is used only when the test version check passes
                    subscriptionParams.testSet
                } else {
                    subscriptionParams.releaseSet
                }

            var monthPriceItem: Int = -1
            var yearPriceItem: Int = -1
            // remember the indices of the monthly ("m") and yearly ("y") price entries
            parameterSet?.subscriptionCost?.priceIDs?.size?.let {
                // The loop runs over 1..size and indexes i - 1. When types repeat, the last
                // matching entry wins, and an empty or null list leaves both indices at -1.
                for (i in 1..it) {
                    val type = parameterSet?.subscriptionCost?.priceIDs?.get(i - 1)?.type
                    if (type.equals("m")) {
                        monthPriceItem = i - 1
                    } else if (type.equals("y")) {
                        yearPriceItem = i - 1
                    }
                }
            }
            // A price is overwritten only when its type was found, so a response without a "y"
            // entry keeps any yearlyPrice from an earlier fetch.
            if (monthPriceItem != -1) {
                monthlyPrice = parameterSet?.subscriptionCost?.priceIDs?.get(monthPriceItem)
            }
            if (yearPriceItem != -1) {
                yearlyPrice = parameterSet?.subscriptionCost?.priceIDs?.get(yearPriceItem)
            }
        }
    }

    class ParametersApi(httpClient: OkHttpClient) :
        BaseRetrofit(httpClient) {
        val httpClient: OkHttpClient = httpClient
        private val baseUrl: String = "https://strings-host.example/"
        val service: ParametersService

        init {
            service =
                getRetrofit(baseUrl)
                    .create(ParametersService::class.java)
        }
    }

    interface ParametersService {

        @GET("subscriptionParametersMyAir5.json")
        fun fetchParameters(): Single<SubscriptionParams>
    }

}
