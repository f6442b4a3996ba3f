package com.renrilin.advantage.weather.room.model.observations;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import kotlin.Metadata;

import org.jetbrains.annotations.Nullable;

@Metadata(
   d1 = {"\0\u0014\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0005\u0018\u00002\u00020\u0001B\u0005\u00a2\u0006\u0002\u0010\u0002R \u0010\u0003\u001a\u0004\u0018\u00010\u00048\u0006@\u0006X\u0087\u000e\u00a2\u0006\u000e\n\0\u001a\u0004\b\u0005\u0010\u0006\"\u0004\b\u0007\u0010\b\u00a8\u0006\t"},
   d2 = {"Lcom/renrilin/advantage/weather/room/model/observations/BomObservation;", "", "()V", "weatherData", "Lcom/renrilin/advantage/weather/room/model/observations/WeatherData;", "getWeatherData", "()Lcom/renrilin/advantage/weather/room/model/observations/WeatherData;", "setWeatherData", "(Lcom/renrilin/advantage/weather/room/model/observations/WeatherData;)V", "app_ezoneRelease"},
   k = 1,
   mv = {1, 9, 0},
   xi = 48
)
public final class BomObservation {
   @Expose
   @SerializedName("observations")
   @Nullable
   private WeatherData weatherData;

   @Nullable
   public final WeatherData getWeatherData() {
      return this.weatherData;
   }

   public final void setWeatherData(@Nullable WeatherData weatherData) {
      this.weatherData = weatherData;
   }
}
