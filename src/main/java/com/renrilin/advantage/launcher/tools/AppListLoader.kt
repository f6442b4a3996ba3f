/*
 * Builds AppItem entries from the installed applications, ordered by display label, keeping only
 * enabled apps that have an icon resource and, when asked, dropping system apps. Each entry
 * carries the package name, the icon encoded as WEBP bytes through Utility, the app label, an
 * empty category and a true flag. The context is held weakly, so once it has been collected,
 * loadApps returns an empty list.
 */
package com.renrilin.advantage.launcher.tools

import android.content.Context
import android.content.pm.ApplicationInfo
import com.renrilin.advantage.launcher.room.model.AppItem
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Collections

class AppListLoader(context: Context?) {

    private val contextRef = WeakReference(context)


    fun loadApps(includeSystemApps: Boolean): List<AppItem> {

        val appItems: MutableList<AppItem> = ArrayList()

        contextRef.get()?.let {
            val packageManager = it.packageManager
            val applicationInfoList = packageManager.getInstalledApplications(0)

            // Sorting happens before the loop, so the output follows label order.
            Collections.sort(applicationInfoList, ApplicationInfo.DisplayNameComparator(packageManager))

            for (i in 0 until applicationInfoList.size) {
                // Each app is handled inside its own try, so a failure loading one icon or label
                // is printed and only that app is skipped.
                try {
                    val applicationInfo = applicationInfoList[i]
                    // An icon resource id of zero means the app has no icon, and such apps are
                    // left out.
                    if (applicationInfo.enabled && applicationInfo.icon != 0x00000000) {

                        val pk = applicationInfo.packageName
                        val ic = it.packageManager.getDrawable(applicationInfo.packageName, applicationInfo.icon, applicationInfo)
                        val nm = it.packageManager.getApplicationLabel(applicationInfo).toString()
                        val category = ""
                        val imf = AppItem(pk, Utility.drawableToWebpBytes(ic), nm, category, true)

                        if (includeSystemApps) {
                            appItems.add(imf)
                        } else {
                            // A clear FLAG_SYSTEM bit marks an app that is not part of the system
                            // image.
                            if (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM == 0) {
                                appItems.add(imf)
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        return appItems
    }
}
