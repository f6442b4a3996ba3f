package com.renrilin.advantage.launcher.tools

import android.content.Context

/** The launcher drawer's saved page, where AppDrawerPagerFragment keeps it (Utility). */
object LauncherPrefs {
    /** The drawer page (app tab) last opened. */
    const val LAST_APP_INDEX_KEY = Utility.PAGE_KEY

    @JvmStatic
    fun getIntPref(context: Context, key: String): Int = Utility.getPageIndex(context, key)

    @JvmStatic
    fun setIntPref(context: Context, key: String, value: Int) = Utility.savePageIndex(context, key, value)
}
