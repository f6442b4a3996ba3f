package com.renrilin.advantage.launcher.room.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.renrilin.advantage.launcher.room.model.AppItem

@Dao
interface AppItemDao {
    @Query("SELECT * FROM appItem_table")
    fun getAllAppItems(): LiveData<List<AppItem>>

    @Query("SELECT * FROM appItem_table")
    fun getAllAppItemsRawQuery(): List<AppItem>

    /** Saves an item, replacing the stored one with the same package (show/hide). */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: AppItem?)

    /** Adds the items not stored yet; stored ones keep their show/hide choice. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertAllIgnoreExisting(items: List<AppItem>)

    @Delete
    fun delete(item: AppItem)
}
