/*
 * Rebuilds the app's dynamic launcher shortcuts, each of which opens ActivityActions with an
 * action string. initDynamicShortcuts runs only when the package name is null or contains myair5,
 * and it always clears the existing dynamic shortcuts. It pushes the AIRCON_ON, AIRCON_OFF and
 * RUN_MYGOODBYE shortcuts only when the hardware detector reports no AA service. It then disables
 * the garage shortcut ids and pushes garage open and close again only when the first garage item,
 * the first stored system and the current master data all match.
 */
package com.renrilin.advantage

import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import org.koin.java.KoinJavaComponent
import timber.log.Timber

class DynamicShortcuts(private val hardwareDetector: HardwareDetector) {

    private fun clearDynamicShortcuts() {
        ShortcutManagerCompat.removeAllDynamicShortcuts(MyApp.appContext)
    }

    /**
     * Disables id4 and id5, the ids initDynamicShortcuts uses for the garage open and close
     * shortcuts.
     */
    private fun removeGarageShortcuts() {
        val ids: MutableList<String> = ArrayList()
        ids.add("id4")
        ids.add("id5")
        ShortcutManagerCompat.disableShortcuts(MyApp.appContext, ids, null)
    }

    fun initDynamicShortcuts() {
        val packageName = ActivityMain.getAppPackageName()
        // Returns before touching any shortcut when the package name is known and lacks myair5; a
        // null name still goes ahead.
        if (packageName != null && !packageName.contains("myair5")) {
            return
        }

        // Clearing comes first, so when the AA service is found no dynamic shortcuts remain.
        clearDynamicShortcuts()

        if (!hardwareDetector.isAaServiceFound()) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setClassName(
                "com.renrilin.advantage.myair5",
                "com.renrilin.advantage.appactions.ActivityActions"
            )

            // Replaces the ACTION_VIEW given to the constructor, so ActivityActions receives
            // AIRCON_ON as the intent action.
            intent.action = "AIRCON_ON"
            // Ranks 2, 3 and 4 place these shortcuts after the garage ones, which take ranks 0 and
            // 1.
            val aircon_on = ShortcutInfoCompat.Builder(MyApp.appContext, "id2")
                .setShortLabel(MyApp.appContext.getString(R.string.shortcut_short_label_aircon_on))
                .addCapabilityBinding("custom.actions.intent.AIRCON_ON")
                .setIcon(IconCompat.createWithResource(MyApp.appContext, R.drawable.ic_arrow_right)).setIntent(intent).setRank(2)
                .build()
            ShortcutManagerCompat.pushDynamicShortcut(MyApp.appContext, aircon_on)

            val airconOffIntent = Intent(Intent.ACTION_VIEW)
            airconOffIntent.setClassName(
                "com.renrilin.advantage.myair5",
                "com.renrilin.advantage.appactions.ActivityActions"
            )

            airconOffIntent.action = "AIRCON_OFF"
            val aircon_off = ShortcutInfoCompat.Builder(MyApp.appContext, "id3")
                .setShortLabel(MyApp.appContext.getString(R.string.shortcut_short_label_aircon_off))
                .addCapabilityBinding("custom.actions.intent.AIRCON_OFF")
                .setIcon(IconCompat.createWithResource(MyApp.appContext, R.drawable.ic_arrow_right)).setIntent(airconOffIntent).setRank(3)
                .build()
            ShortcutManagerCompat.pushDynamicShortcut(MyApp.appContext, aircon_off)

            val myGoodbyeIntent = Intent(Intent.ACTION_VIEW)
            myGoodbyeIntent.setClassName(
                "com.renrilin.advantage.myair5",
                "com.renrilin.advantage.appactions.ActivityActions"
            )

            myGoodbyeIntent.action = "RUN_MYGOODBYE"
            val mygoodbye = ShortcutInfoCompat.Builder(MyApp.appContext, "id1")
                .setShortLabel(MyApp.appContext.getString(R.string.shortcut_short_label_mygoodbye))
                .addCapabilityBinding("custom.actions.intent.RUN_MYGOODBYE")
                .setIcon(IconCompat.createWithResource(MyApp.appContext, R.drawable.ic_arrow_right)).setIntent(myGoodbyeIntent).setRank(4)
                .build()
            ShortcutManagerCompat.pushDynamicShortcut(MyApp.appContext, mygoodbye)

            // Garage shortcuts are disabled before the checks below; id4 and id5 are pushed again
            // only when every check passes.
            removeGarageShortcuts()

            // Reads the stores under the MasterStore class lock, the same lock
            // ChooseSystemFragment holds while clearing them.
            synchronized(MasterStore::class.java) {
                val masterStore = MasterStore.getInstance()
                val garageThingId =
                    masterStore.stores.thingStore.getFirstGarageItemIdFromTheItemList()
                if (garageThingId == null) {
                    Timber.d("DBG, initDynamicShortcut, no garage ID found, not adding any garage shortcuts")
                } else {
                    Timber.d("DBG, initDynamicShortcut, garageDoorThingId: $garageThingId")
                    // Ties the garage shortcuts to the current system: both rids must be non-null
                    // and equal, or nothing more is done.
                    val lastFoundSystem = KoinJavaComponent.get<StoredSystems>(StoredSystems::class.java).firstSystem
                    if (lastFoundSystem != null) {
                        if (lastFoundSystem.rid != null) {
                            if (masterStore.masterData.system.rid != null) {
                                if (lastFoundSystem.rid == masterStore.masterData.system.rid) {
                                    // The garage id is saved whenever the systems match, even when
                                    // myThings lacks that thing below and no shortcut is pushed.
                                    KoinJavaComponent.get<SharedPreferencesStore>(SharedPreferencesStore::class.java).saveJson(MyApp.appContext, SharedPreferencesStore.GARAGE_ID_KEY, garageThingId)
                                    val myThings = masterStore.masterData.myThings
                                    val foundGarage =
                                        myThings.things?.get(garageThingId)
                                    if (foundGarage != null) {
                                        Timber.d("garage v1 and v2")
                                        val garageOpenIntent = Intent(Intent.ACTION_VIEW)
                                        garageOpenIntent.setClassName(
                                            "com.renrilin.advantage.myair5",
                                            "com.renrilin.advantage.appactions.ActivityActions"
                                        )

                                        garageOpenIntent.action = "GARAGE_OPEN"
                                        // Reuses id4, which was disabled above, and gives it rank
                                        // 0 so it comes before every other shortcut.
                                        val garage_open = ShortcutInfoCompat.Builder(MyApp.appContext, "id4")
                                            .setShortLabel(MyApp.appContext.getString(R.string.shortcut_short_label_garage_open)) // short label
                                            .addCapabilityBinding("custom.actions.intent.GARAGE_OPEN")
                                            .setIcon(IconCompat.createWithResource(MyApp.appContext, R.drawable.ic_arrow_right)) // icon for the shortcut
                                            .setIntent(garageOpenIntent).setRank(0).build()
                                        ShortcutManagerCompat.pushDynamicShortcut(MyApp.appContext, garage_open)

                                        val garageCloseIntent = Intent(Intent.ACTION_VIEW)
                                        garageCloseIntent.setClassName(
                                            "com.renrilin.advantage.myair5",
                                            "com.renrilin.advantage.appactions.ActivityActions"
                                        )

                                        garageCloseIntent.action = "GARAGE_CLOSE"
                                        val garage_close = ShortcutInfoCompat.Builder(MyApp.appContext, "id5")
                                            .setShortLabel(MyApp.appContext.getString(R.string.shortcut_short_label_garage_close))
                                            .addCapabilityBinding("custom.actions.intent.GARAGE_CLOSE")
                                            .setIcon(IconCompat.createWithResource(MyApp.appContext, R.drawable.ic_arrow_right))
                                            .setIntent(garageCloseIntent).setRank(1).build()
                                        ShortcutManagerCompat.pushDynamicShortcut(MyApp.appContext, garage_close)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
