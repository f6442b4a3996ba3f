/*
 * Listens for package-replaced broadcasts. When the replaced package is Google Play services, it
 * sends a local "com.renrilin.advantage.closeApp" broadcast through LocalBroadcastManager, so only
 * receivers in this process get it. Other actions and other packages are ignored.
 */
package com.renrilin.advantage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import timber.log.Timber

class ReceiverPackageUpgrade : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Timber.tag("ReceiverPackageUpgrade").d("onReceive")
        val action = intent.action
        if(action != null){
            if(action == Intent.ACTION_PACKAGE_REPLACED){
                val packageName = intent.data ?: return
                val string = packageName.toString()
                // The intent data is a package: URI, so its whole string form is compared; an
                // intent with no data has already returned.
                if(string == "package:com.google.android.gms"){
                    Timber.tag("ReceiverPackageUpgrade").d("com.google.android.gms is upgraded")
                    val localIntent = Intent("com.renrilin.advantage.closeApp")
                    LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent)
                }
            }
        }

    }

}
