package com.renrilin.advantage.weather.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import com.renrilin.advantage.weather.room.model.observations.WeatherDataItem

@Dao
interface WeatherDataItemDao {
    /** Stores fetched observations; one already stored for the same station and time is replaced. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(items: List<WeatherDataItem>)
}
