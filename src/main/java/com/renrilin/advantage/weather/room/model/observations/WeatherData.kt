package com.renrilin.advantage.weather.room.model.observations

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The "observations" object of a BoM observation file: its list of readings. */
class WeatherData {
    @Expose
    @SerializedName("data")
    var data: List<WeatherDataItem>? = null
}
