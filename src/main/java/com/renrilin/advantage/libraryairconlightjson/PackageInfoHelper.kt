package com.renrilin.advantage.libraryairconlightjson

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager

/** Versions of the other installed apps, for the diagnostics text and the version checks. */
class PackageInfoHelper {

    /** The version code, or -1 when the package is not installed. */
    fun getVersionCode(context: Context, packageName: String): Long = try {
        context.packageManager.getPackageInfo(packageName, 0).longVersionCode
    } catch (e: PackageManager.NameNotFoundException) {
        -1
    }

    /** The version name, or "" when the package is not installed. */
    fun getVersionName(context: Context, packageName: String): String = try {
        context.packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    } catch (e: PackageManager.NameNotFoundException) {
        ""
    }

    /** "not installed" for a missing package, else the code. */
    fun formatVersionCode(versionCode: Long): String =
        if (versionCode < 0) "not installed" else versionCode.toString()

    /** True when the first AA service app has a running process. */
    fun isAAServiceV1Running(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return am.runningAppProcesses?.any { it.processName == "com.renrilin.advantage.aaservice" } == true
    }
}
