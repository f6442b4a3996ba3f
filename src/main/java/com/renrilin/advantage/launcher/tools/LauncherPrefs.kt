package com.renrilin.advantage.launcher.tools

import android.content.Context
import android.preference.PreferenceManager

/** The launcher drawer's saved values, in the app's default preferences. */
object LauncherPrefs {
    /** The drawer page (app tab) last opened. */
    const val LAST_APP_INDEX_KEY = "LauncherLastAppIndex"

    @JvmStatic
    fun getIntPref(context: Context, key: String): Int =
        PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 0)

    @JvmStatic
    fun setIntPref(context: Context, key: String, value: Int) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply()
    }
}
