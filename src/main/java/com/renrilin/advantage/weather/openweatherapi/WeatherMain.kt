/*
 * Holds the main block of a weather response, which Gson fills using the JSON key in each
 * SerializedName annotation; every field is nullable with a null default, so missing keys stay
 * null.
 */
package com.renrilin.advantage.weather.openweatherapi

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class WeatherMain(
        @Expose
        @SerializedName("temp")
        val temp: Double? = null,

        @Expose
        @SerializedName("feels_like")
        private val feels_like: Double? = null,

        @Expose
        @SerializedName("temp_min")
        val tempMin: Double? = null,

        @Expose
        @SerializedName("temp_max")
        val tempMax: Double? = null,

        @Expose
        @SerializedName("pressure")
        val pressure: Double? = null,

        @Expose
        @SerializedName("humidity")
        val humidity: Int? = null
)
{
        /**
         * The printed label is Main rather than WeatherMain, and the private feels_like value is
         * included with the others.
         */
        override fun toString(): String
        {
                return "Main(temp=$temp, feels_like=$feels_like, tempMin=$tempMin, tempMax=$tempMax, pressure=$pressure, humidity=$humidity)"
        }
}
