package com.renrilin.advantage.launcher.room.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One app the drawer can show: its package, icon (WEBP bytes), name and category from
 * assets/applist.json, and whether the user has it shown.
 */
@Entity(tableName = "appItem_table")
class AppItem(
    @PrimaryKey var packageName: String,
    var icon: ByteArray,
    var name: String?,
    var category: String?,
    var isShown: Boolean
)
