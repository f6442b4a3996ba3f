/*
 * Room database of AppItem rows, reached as one lazily built, process-wide instance through
 * getDatabase, which also records the Context it was last given. requestCleanupTask starts a
 * background task that snapshots the stored rows, reloads the filtered installed-app list through
 * Utility, hands that list to insertAllIgnoreExisting, and starts a separate delete task for each
 * snapshotted row whose package name has no match. The cleanup and defaults tasks read the Context
 * kept in the companion, so getDatabase has to run before either of them starts.
 */
package com.renrilin.advantage.launcher.room.db

import android.content.Context
import android.os.AsyncTask
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.renrilin.advantage.launcher.room.dao.AppItemDao
import com.renrilin.advantage.launcher.room.model.AppItem
import com.renrilin.advantage.launcher.tools.Utility

/**
 * With fallbackToDestructiveMigration on the builder, raising this version drops and recreates the
 * stored data instead of requiring a migration.
 */
@Database(entities = [AppItem::class], version = 3, exportSchema = false)
abstract class AppItemRoomDatabase : RoomDatabase() {

    abstract fun appItemDao(): AppItemDao

    /**
     * Deletes a single row off the main thread; only the first vararg is used, and it is returned
     * unchanged to an onPostExecute that does nothing with it.
     */
    private class DeleteItemAsyncTask(private val mAsyncTaskDao: AppItemDao) : AsyncTask<AppItem, Void, AppItem>() {

        override fun doInBackground(vararg params: AppItem): AppItem {
            mAsyncTaskDao.delete(params[0])
            return params[0]
        }

        override fun onPostExecute(appItem: AppItem) {
        }
    }

    /**
     * Works through the singleton's DAO rather than through this instance, so it relies on
     * getDatabase having set INSTANCE.
     */
    fun requestCleanupTask() {
        CleanUpAsyncTask(INSTANCE!!.appItemDao()).execute()
    }

    private class CleanUpAsyncTask(private val mAsyncTaskDao: AppItemDao) : AsyncTask<Void?, Void?, Void?>() {
        override fun doInBackground(vararg params: Void?): Void? {
            requestDataCleanup()
            return null
        }

        /**
         * Matches on package names that are trimmed and compared case-insensitively, so " com.a.B
         * " matches "com.a.b"; a null on either side never matches.
         */
        private fun existInCollection(item: AppItem?, collection: List<AppItem?>?): Boolean {
            for (aItem in collection!!) {
                if (aItem != null && item != null) {
                    if (aItem.packageName.trim { it <= ' ' }.equals(item.packageName.trim { it <= ' ' }, ignoreCase = true)) {
                        return true
                    }
                }
            }
            return false
        }

        /**
         * The snapshot is taken before the insert, so freshly inserted items are never candidates
         * for deletion; only rows whose package is absent from the current filtered list are
         * removed.
         */
        private fun requestDataCleanup() {
            val currentDbItems = mAsyncTaskDao.getAllAppItemsRawQuery()
            val actualItems = Utility.getFilteredAppItems(context)
            mAsyncTaskDao.insertAllIgnoreExisting(actualItems)

            for (item in currentDbItems) {
                if (!existInCollection(item, actualItems)) {
                    // Each stale row gets its own delete task, started from this background
                    // thread.
                    DeleteItemAsyncTask(mAsyncTaskDao).execute(item)
                }
            }
        }
    }

    /**
     * Seeds the table with the filtered installed-app list, reading the Context kept in the
     * companion.
     */
    private class InsertDefaultsAsyncTask(db: AppItemRoomDatabase) : AsyncTask<Void?, Void?, Void?>() {

        private val mDao: AppItemDao = db.appItemDao()

        override fun doInBackground(vararg params: Void?): Void? {

            val appItems = Utility.getFilteredAppItems(context)
            mDao.insertAllIgnoreExisting(appItems)
            return null
        }
    }

    companion object Companion {

        /**
         * Volatile so that the double-checked lock in getDatabase sees a fully built instance from
         * any thread.
         */
        @Volatile
        private var INSTANCE: AppItemRoomDatabase? = null
        /**
         * Shared by the background tasks and replaced on every getDatabase call.
         */
        private var context: Context? = null

        // Empty callback registered on the database builder
        private val sRoomDatabaseCallback = object : RoomDatabase.Callback() {
        }

        fun getDatabase(
                context: Context): AppItemRoomDatabase {
            // Stored before the null check, so every call replaces the saved context, even when
            // the database already exists.
            this.context = context

            if (INSTANCE == null) {
                synchronized(AppItemRoomDatabase::class.java) {
                    if (INSTANCE == null) {
                        // Built from the application context, so the database does not hold onto
                        // an Activity.
                        INSTANCE = Room.databaseBuilder(context.applicationContext,
                                AppItemRoomDatabase::class.java, "appItem_database")
                                .fallbackToDestructiveMigration()
                                .addCallback(sRoomDatabaseCallback)
                                .build()
                    }
                }
            }

            return INSTANCE!!
        }
    }
}
