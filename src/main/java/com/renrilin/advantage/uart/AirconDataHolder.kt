package com.renrilin.advantage.uart

import android.content.Context
import com.renrilin.advantage.MyApp
import com.renrilin.advantage.data.MasterData
import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.io.File
import java.io.IOException
import timber.log.Timber

/**
 * Holds the system's MasterData on the tablet: what the control board reported and the app set.
 * The class object is the one lock for it: read or change the data only inside
 * `synchronized(AirconDataHolder::class.java)`. The data is kept in the app's files and read back
 * at the first use after a start.
 */
object AirconDataHolder {
    private const val FILE_NAME = "systemData.json"

    private val gson = Gson()
    private var masterData: MasterData? = null
    private var loadedFor: Context? = null

    @JvmStatic
    fun getData(context: Context?): MasterData {
        val appContext = (context ?: MyApp.appContext).applicationContext
        var data = masterData
        if (data == null || loadedFor !== appContext) {
            data = read(appContext) ?: MasterData()
            masterData = data
            loadedFor = appContext
        }
        return data
    }

    @JvmStatic
    fun getMasterData(context: Context?): MasterData = getData(context)

    @JvmStatic
    fun getInstance(context: Context?): MasterData = getData(context)

    @JvmStatic
    fun load(context: Context?): MasterData = getData(context)

    @JvmStatic
    fun readData(context: Context?): MasterData = getData(context)

    @JvmStatic
    fun getmyAircons(context: Context?): MasterData = getData(context)

    /** Writes the data to the app's files. */
    @JvmStatic
    fun save(context: Context?) {
        val data = masterData ?: return
        val appContext = (context ?: MyApp.appContext).applicationContext
        try {
            File(appContext.filesDir, FILE_NAME).writeText(gson.toJson(data))
        } catch (e: IOException) {
            Timber.e(e, "Saving the system data failed")
        }
    }

    private fun read(context: Context): MasterData? {
        val file = File(context.filesDir, FILE_NAME)
        if (!file.exists()) return null
        return try {
            gson.fromJson(file.readText(), MasterData::class.java)
        } catch (e: JsonParseException) {
            Timber.e(e, "The stored system data is unreadable")
            null
        } catch (e: IOException) {
            Timber.e(e, "Reading the stored system data failed")
            null
        }
    }
}

/** The same holder under the name the Koin graph uses. */
typealias DataStore = AirconDataHolder
