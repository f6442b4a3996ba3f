/*
 * Holds subscription pricing that Gson reads from JSON: a release set and a test set each wrap one
 * cost block, which lists price items alongside monthly and yearly costs and display texts. Every
 * field is nullable and stays null when its key is absent, except priceIDs.
 */
package com.renrilin.advantage.jsondata

import com.google.gson.annotations.SerializedName

/**
 * Subscription pricing parameters, deserialized from JSON with Gson.
 */
class SubscriptionParams {
    @SerializedName("releaseSet")
    var releaseSet: SubscriptionSet? = null

    @SerializedName("testSet")
    var testSet: SubscriptionSet? = null

    @SerializedName("testAndroidAppVersion")
    var testAndroidAppVersion: String? = null  //the test app version number to match the above test set

    class SubscriptionSet {
        @SerializedName("subscriptionCost")
        var subscriptionCost: SubscriptionCost? = null
    }

    class SubscriptionCost {
        /**
         * Gson can call this class's no-argument constructor, so this initializer runs and an
         * absent key leaves an empty array rather than null.
         */
        @SerializedName("priceIDs")
        var priceIDs = arrayOf<PriceItem>()

        @SerializedName("monthlyCost")
        var monthlyCost: Double? = null

        @SerializedName("monthlyText")
        var monthlyText: String? = null

        @SerializedName("yearlyCost")
        var yearlyCost: Double? = null

        @SerializedName("yearlyText")
        var yearlyText: String? = null

        @SerializedName("message")
        var message: String? = null
    }

    class PriceItem {
        @SerializedName("priceID")
        var priceID: String? = null

        @SerializedName("type")
        var type: String? = null

        @SerializedName("cost")
        var cost: Double? = null

        @SerializedName("text")
        var text: String? = null
    }
}
