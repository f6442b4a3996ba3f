/*
 * Provides one app-wide Room database of WeatherDataItem rows and refreshes it each time it opens.
 * getDatabase builds the instance lazily under a class lock. On open, the callback fetches
 * observations for each registry location through the repository that Koin provides, on the io
 * scheduler, and inserts any returned data through the DAO of the shared INSTANCE.
 */
package com.renrilin.advantage.weather.room.db

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

import com.renrilin.advantage.weather.ObservatoryRegistry
import com.renrilin.advantage.weather.livedata.BomWeatherRepository
import com.renrilin.advantage.weather.room.dao.WeatherDataItemDao
import com.renrilin.advantage.weather.room.model.observations.WeatherDataItem

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import org.koin.java.KoinJavaComponent

import timber.log.Timber

@Database(entities = [(WeatherDataItem::class)], version = 1, exportSchema = false)
abstract class WeatherDataItemRoomDatabase : RoomDatabase()
{

    abstract fun weatherDataItemDao(): WeatherDataItemDao

    companion object
    {

        // Volatile so that a value written inside the lock is seen by threads that read it outside
        // the lock.
        @Volatile
        private var INSTANCE: WeatherDataItemRoomDatabase? = null

        // Holds the running fetch subscriptions so that a later open can cancel them.
        private var disposable: CompositeDisposable = CompositeDisposable()

        fun getDatabase(context: Context): WeatherDataItemRoomDatabase
        {
            if (INSTANCE == null)
            {
                synchronized(WeatherDataItemRoomDatabase::class.java) {
                    // Checked again because another thread may have built the database while this
                    // one waited for the lock.
                    if (INSTANCE == null)
                    {
                        // A schema version change drops and recreates the tables instead of
                        // migrating them, so stored observations are lost.
                        INSTANCE =
                                Room.databaseBuilder(context.applicationContext, WeatherDataItemRoomDatabase::class.java, "WeatherDataItem_database")
                                        .fallbackToDestructiveMigration()
                                        .addCallback(sRoomDatabaseCallback)
                                        .build()
                    }
                }
            }
            return INSTANCE!!
        }

        // On open, fetches the latest observations for every known location and stores them
        private val sRoomDatabaseCallback: RoomDatabase.Callback = object : RoomDatabase.Callback()
        {
            override fun onOpen(db: SupportSQLiteDatabase)
            {
                super.onOpen(db)

                val repository = KoinJavaComponent.get<BomWeatherRepository>(BomWeatherRepository::class.java)
                // Cancels fetches still running from an earlier open before new ones start.
                disposable.clear()
                for (location in ObservatoryRegistry.locations())
                {
                    disposable.add(repository.fetchObservation(location.parent, location.subParent)
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .subscribe({    response ->

                                response.weatherData?.data?.let {
                                    // Goes through INSTANCE rather than db; if INSTANCE is still
                                    // null, nothing is inserted.
                                    INSTANCE?.weatherDataItemDao()?.insertAll(it)
                                }
                            },
                                    { error ->
                                        Timber.e(error)
                                    }
                            ))
                }
            }
        }
    }
}
