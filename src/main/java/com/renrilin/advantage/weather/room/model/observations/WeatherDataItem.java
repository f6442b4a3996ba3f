package com.renrilin.advantage.weather.room.model.observations;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import kotlin.Metadata;
import kotlin.jvm.JvmField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Metadata(
   d1 = {"\0$\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0010\u000e\n\u0002\b\u0011\n\u0002\u0010\b\n\u0002\b\u0003\n\u0002\u0010\u0006\n\u0002\b\u0019\b\u0007\u0018\u00002\u00020\u0001B\u0005\u00a2\u0006\u0002\u0010\u0002R\u0014\u0010\u0003\u001a\u0004\u0018\u00010\u00048\u0006@\u0006X\u0087\u000e\u00a2\u0006\u0002\n\0R \u0010\u0005\u001a\u0004\u0018\u00010\u00018\u0006@\u0006X\u0087\u000e\u00a2\u0006\u000e\n\0\u001a\u0004\b\u0006\u0010\u0007\"\u0004\b\b\u0010\tR\u0014\u0010\n\u001a\u0004\u0018\u00010\u00048\u0006@\u0006X\u0087\u000e\u00a2\u0006\u0002\n\0R \u0010\u000b\u001a\u0004\u0018\u00010\u00018\u0006@\u0006X\u0087\u000e\u00a2\u0006\u000e\n\0\u001a\u0004\b\f\u0010\u0007\"\u0004\b\r\u0010\tR \u0010\u000e\u001a\u0004\u0018\u00010\u00018\u0006@\u0006X\u0087\u000e\u00a2\u0006\u000e\n\0\u001a\u0004\b\u000f\u0010\u0007\"\u0004\b\u0010\u0010\tR\u0014\u0010\u0011\u001a\u0004\u0018\u00010\u00048\u0006@\u0006X\u0087\u000e\u00a2\u0006\u0002\n\0R \u0010\u0012\u001a\u0004\u0018\u00010\u00018\u0006@\u0006X\u0087\u000e\u00a2\u0006\u000e\n\0\u001a\u0004\b\u0013\u0010\u0007\"\u0004\b\u0014\u0010\tR\u0016\u0010\u0015\u001a\u0004\u0018\u00010\u00168\u0006@\u0006X\u0087\u000e\u00a2\u0006\u0004\n\u0002\u0010\u0017R\u0014\u0010\u0018\u001a\u0004\u0018\u00010\u00048\u0006@\u0006X\u0087\u000e\u00a2\u0006\u0002\n\0R\u0016\u0010\u0019\u001a\u0004\u0018\u00010\u001a8\u0006@\u0006X\u0087\u000e\u00a2\u0006\u0004\n\u0002\u0010\u001bR\u0014\u0010\u001c\u001a\u0004\u0018\u00010\u00048\u0006@\u0006X\u0087\u000e\u00a2\u0006\u0002\n\0R\u0012\u0010\u001d\u001a\u00020\u00048\u0006@\u0006X\u0087\u000e\u00a2\u0006\u0002\n\0R\u0016\u0010\u001e\u001a\u0004\u0018\u00010\u001a8\u0006@\u0006X\u0087\u000e\u00a2\u0006\u0004\n\u0002\u0010\u001bR\u0012\u0010\u001f\u001a\u00020\u00048\u0006@\u0006X\u0087\u000e\u00a2\u0006\u0002\n\0R \u0010 \u001a\u0004\u0018\u00010\u00018\u0006@\u0006X\u0087\u000e\u00a2\u0006\u000e\n\0\u001a\u0004\b!\u0010\u0007\"\u0004\b\"\u0010\tR\u0014\u0010#\u001a\u0004\u0018\u00010\u00048\u0006@\u0006X\u0087\u000e\u00a2\u0006\u0002\n\0R\u0014\u0010$\u001a\u0004\u0018\u00010\u00048\u0006@\u0006X\u0087\u000e\u00a2\u0006\u0002\n\0R\u0014\u0010%\u001a\u0004\u0018\u00010\u00048\u0006@\u0006X\u0087\u000e\u00a2\u0006\u0002\n\0R\u0016\u0010&\u001a\u0004\u0018\u00010\u00168\u0006@\u0006X\u0087\u000e\u00a2\u0006\u0004\n\u0002\u0010\u0017R\u0014\u0010'\u001a\u0004\u0018\u00010\u00048\u0006@\u0006X\u0087\u000e\u00a2\u0006\u0002\n\0R \u0010(\u001a\u0004\u0018\u00010\u00018\u0006@\u0006X\u0087\u000e\u00a2\u0006\u000e\n\0\u001a\u0004\b)\u0010\u0007\"\u0004\b*\u0010\tR \u0010+\u001a\u0004\u0018\u00010\u00018\u0006@\u0006X\u0087\u000e\u00a2\u0006\u000e\n\0\u001a\u0004\b,\u0010\u0007\"\u0004\b-\u0010\tR\u0014\u0010.\u001a\u0004\u0018\u00010\u00048\u0006@\u0006X\u0087\u000e\u00a2\u0006\u0002\n\0R\u0014\u0010/\u001a\u0004\u0018\u00010\u00048\u0006@\u0006X\u0087\u000e\u00a2\u0006\u0002\n\0R\u0014\u00100\u001a\u0004\u0018\u00010\u00048\u0006@\u0006X\u0087\u000e\u00a2\u0006\u0002\n\0R\u0016\u00101\u001a\u0004\u0018\u00010\u00168\u0006@\u0006X\u0087\u000e\u00a2\u0006\u0004\n\u0002\u0010\u0017R\u0016\u00102\u001a\u0004\u0018\u00010\u00168\u0006@\u0006X\u0087\u000e\u00a2\u0006\u0004\n\u0002\u0010\u0017\u00a8\u00063"},
   d2 = {"Lcom/renrilin/advantage/weather/room/model/observations/WeatherDataItem;", "", "()V", "aifstimeUtc", "", "airTemp", "getAirTemp", "()Ljava/lang/Object;", "setAirTemp", "(Ljava/lang/Object;)V", "cloud", "cloudBaseM", "getCloudBaseM", "setCloudBaseM", "cloudOktas", "getCloudOktas", "setCloudOktas", "cloudType", "cloudTypeId", "getCloudTypeId", "setCloudTypeId", "gustKt", "", "Ljava/lang/Integer;", "historyProduct", "lat", "", "Ljava/lang/Double;", "localDateTime", "localDateTimeFull", "lon", "name", "press", "getPress", "setPress", "pressTend", "rainTrace", "seaState", "sortOrder", "swellDirWorded", "swellHeight", "getSwellHeight", "setSwellHeight", "swellPeriod", "getSwellPeriod", "setSwellPeriod", "visKm", "weather", "windDir", "windSpdKt", "wmo", "app_ezoneRelease"},
   k = 1,
   mv = {1, 9, 0},
   xi = 48
)
@Entity(
   primaryKeys = {"name", "local_date_time_full"},
   tableName = "WeatherDataItem_table"
)
public final class WeatherDataItem {
   @Expose
   @SerializedName("air_temp")
   @Ignore
   @Nullable
   private Object airTemp;
   @Expose
   @SerializedName("cloud_base_m")
   @Ignore
   @Nullable
   private Object cloudBaseM;
   @Expose
   @SerializedName("cloud_oktas")
   @Ignore
   @Nullable
   private Object cloudOktas;
   @Expose
   @SerializedName("cloud_type_id")
   @Ignore
   @Nullable
   private Object cloudTypeId;
   @Expose
   @SerializedName("press")
   @Ignore
   @Nullable
   private Object press;
   @Expose
   @SerializedName("swell_height")
   @Ignore
   @Nullable
   private Object swellHeight;
   @Expose
   @SerializedName("swell_period")
   @Ignore
   @Nullable
   private Object swellPeriod;
   @Expose
   @SerializedName("local_date_time_full")
   @ColumnInfo(
      name = "local_date_time_full"
   )
   @NotNull
   @JvmField
   public String localDateTimeFull = "";
   @Expose
   @SerializedName("name")
   @ColumnInfo(
      name = "name"
   )
   @NotNull
   @JvmField
   public String name = "";
   @Expose
   @SerializedName("sort_order")
   @ColumnInfo(
      name = "sort_order"
   )
   @Nullable
   @JvmField
   public Integer sortOrder;
   @Expose
   @SerializedName("wmo")
   @ColumnInfo(
      name = "wmo"
   )
   @Nullable
   @JvmField
   public Integer wmo;
   @Expose
   @SerializedName("history_product")
   @ColumnInfo(
      name = "history_product"
   )
   @Nullable
   @JvmField
   public String historyProduct;
   @Expose
   @SerializedName("local_date_time")
   @ColumnInfo(
      name = "local_date_time"
   )
   @Nullable
   @JvmField
   public String localDateTime;
   @Expose
   @SerializedName("aifstime_utc")
   @ColumnInfo(
      name = "aifstime_utc"
   )
   @Nullable
   @JvmField
   public String aifstimeUtc;
   @Expose
   @SerializedName("lat")
   @ColumnInfo(
      name = "lat"
   )
   @Nullable
   @JvmField
   public Double lat;
   @Expose
   @SerializedName("lon")
   @ColumnInfo(
      name = "lon"
   )
   @Nullable
   @JvmField
   public Double lon;
   @Expose
   @SerializedName("cloud")
   @ColumnInfo(
      name = "cloud"
   )
   @Nullable
   @JvmField
   public String cloud;
   @Expose
   @SerializedName("cloud_type")
   @ColumnInfo(
      name = "cloud_type"
   )
   @Nullable
   @JvmField
   public String cloudType;
   @Expose
   @SerializedName("gust_kt")
   @ColumnInfo(
      name = "gust_kt"
   )
   @Nullable
   @JvmField
   public Integer gustKt;
   @Expose
   @SerializedName("press_tend")
   @ColumnInfo(
      name = "press_tend"
   )
   @Nullable
   @JvmField
   public String pressTend;
   @Expose
   @SerializedName("rain_trace")
   @ColumnInfo(
      name = "rain_trace"
   )
   @Nullable
   @JvmField
   public String rainTrace;
   @Expose
   @SerializedName("sea_state")
   @ColumnInfo(
      name = "sea_state"
   )
   @Nullable
   @JvmField
   public String seaState;
   @Expose
   @SerializedName("swell_dir_worded")
   @ColumnInfo(
      name = "swell_dir_worded"
   )
   @Nullable
   @JvmField
   public String swellDirWorded;
   @Expose
   @SerializedName("vis_km")
   @ColumnInfo(
      name = "vis_km"
   )
   @Nullable
   @JvmField
   public String visKm;
   @Expose
   @SerializedName("weather")
   @ColumnInfo(
      name = "weather"
   )
   @Nullable
   @JvmField
   public String weather;
   @Expose
   @SerializedName("wind_dir")
   @ColumnInfo(
      name = "wind_dir"
   )
   @Nullable
   @JvmField
   public String windDir;
   @Expose
   @SerializedName("wind_spd_kt")
   @ColumnInfo(
      name = "wind_spd_kt"
   )
   @Nullable
   @JvmField
   public Integer windSpdKt;

   @Nullable
   public final Object getAirTemp() {
      return this.airTemp;
   }

   public final void setAirTemp(@Nullable Object airTemp) {
      this.airTemp = airTemp;
   }

   @Nullable
   public final Object getCloudBaseM() {
      return this.cloudBaseM;
   }

   public final void setCloudBaseM(@Nullable Object cloudBaseM) {
      this.cloudBaseM = cloudBaseM;
   }

   @Nullable
   public final Object getCloudOktas() {
      return this.cloudOktas;
   }

   public final void setCloudOktas(@Nullable Object cloudOktas) {
      this.cloudOktas = cloudOktas;
   }

   @Nullable
   public final Object getCloudTypeId() {
      return this.cloudTypeId;
   }

   public final void setCloudTypeId(@Nullable Object cloudTypeId) {
      this.cloudTypeId = cloudTypeId;
   }

   @Nullable
   public final Object getPress() {
      return this.press;
   }

   public final void setPress(@Nullable Object press) {
      this.press = press;
   }

   @Nullable
   public final Object getSwellHeight() {
      return this.swellHeight;
   }

   public final void setSwellHeight(@Nullable Object swellHeight) {
      this.swellHeight = swellHeight;
   }

   @Nullable
   public final Object getSwellPeriod() {
      return this.swellPeriod;
   }

   public final void setSwellPeriod(@Nullable Object swellPeriod) {
      this.swellPeriod = swellPeriod;
   }
}
