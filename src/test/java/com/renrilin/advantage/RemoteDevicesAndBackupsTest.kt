/*
 * Runs ActivityMain as a phone against AirconSystem, picks its system from the list, then removes
 * a remote device and takes a backup through saving, saving again, listing, restoring and
 * deleting. The system's document is changed only under AirconSystem's lock, and the app's
 * MasterStore is read under the MasterStore class lock, because the app's polling threads touch
 * both. until waits for results by turning the main looper and sleeping between checks. Each test
 * starts and ends with the store and its backups cleared, and the after step joins the poller
 * before clearing.
 */
package com.renrilin.advantage

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.libraryairconlightjson.AirconMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import standin.AirconSystem

/** Remote devices and backups on the phone, from the app's start, against the stand-in system (a tall screen lays out every row). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp-port")
class RemoteDevicesAndBackupsTest {
    private lateinit var activity: ActivityMain

    @Before
    fun start() {
        AirconSystem.start()
        AirconSystem.reset()
        // Cleared before the activity is built, so the new app sees none of an earlier test's
        // data.
        fresh()
        activity = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
    }

    @After
    fun stop() {
        // The poller is joined first, so no poll refills the store after fresh clears it.
        PollingThread.joinPoller()
        fresh()
    }

    /** The app's store outlives a test: each starts from nothing, as after choosing another system. */
    private fun fresh() = store { stores.clearAllDataStores(); backupStore.backups?.clear(); reset() }

    private fun <T> store(block: MasterStore.() -> T): T = synchronized(MasterStore::class.java) { MasterStore.getInstance().block() }

    private fun system(block: com.renrilin.advantage.data.MasterData.() -> Unit) = synchronized(AirconSystem) { AirconSystem.document.block() }

    /** Turns the main looper, in real time, until [done] holds (the network runs on its own threads). */
    private fun until(what: String, done: () -> Boolean) {
        // 1000 rounds, each with at least 20 ms of sleep, give the network threads 20 s or more
        // before the test fails.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("not seen: $what")
    }

    private fun pick() {
        val list = activity.findViewById<View>(R.id.main_fragment_container)
        // findText searches every descendant, visible or not, and returns the first TextView whose
        // whole text matches.
        until("the system listed") { list.findText("Stand-in House") != null }
        list.findText("Stand-in House")!!.performClick()
        until("the system's document") { store { masterData.system.name } == "Stand-in House" }
    }

    private fun View.findText(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is android.view.ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findText(text) }
        else -> null
    }

    private fun open(tag: String): View {
        activity.handleAction(tag, 0)
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container)!!.requireView()
    }

    private fun confirm() {
        // The latest dialog's btnDelete confirms every action these tests ask about, whether a
        // device removal, a restore or a backup deletion.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnDelete).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun removesARemoteDeviceFromTheSystem() {
        // Set on the system before pick, so the first document the app reads already lists the
        // device.
        system { system.deviceIds = arrayListOf("tab-2"); system.deviceNames = hashMapOf("tab-2" to "Kitchen tablet") }
        pick()
        val list = open("FragmentRemoteAccess").findViewById<RecyclerView>(R.id.remote_device_list)
        shadowOf(Looper.getMainLooper()).idle()
        // The row is found by its text, not its position. first fails if no row shows the name.
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { it.findText("Kitchen tablet") != null }
        row.findViewById<View>(R.id.btnDelete).performClick()
        confirm()
        // Comparing with false keeps waiting while the system's device list is null.
        until("the device gone from the system") { synchronized(AirconSystem) { AirconSystem.document.system.deviceIds?.contains("tab-2") } == false }
        assertEquals(null, list.findText("Kitchen tablet"))
    }

    @Test
    fun savesABackupListsViewsRestoresAndDeletesIt() {
        // The app saves a backup under the system's backupId once it reads the first document.
        system { system.backupId = "BK20001" }
        pick()
        until("the backup saved") { store { backupStore.backups?.get("BK20001") } != null }
        // A zone renamed on the system: the backup is saved again, and its summary shows the new name.
        system { aircons["ac1"]!!.zones!!["z01"]!!.name = "Den" }
        // The one config's saved JSON must contain the new zone name before the wait ends.
        until("the backup saved again") { store { backupStore.backups!!["BK20001"]!!.backupConfigs!!.values.single().masterDataBackupJsonString!!.contains("Den") } }
        // The system is set up again (a new backup id) and heats: the first backup still holds the aircon cooling.
        system { system.backupId = "BK30001"; aircons["ac1"]!!.info.mode = AirconMode.heat }
        until("the new backup saved") { store { backupStore.backups?.get("BK30001") } != null }

        open("FragmentAdvancedSetup").findViewById<View>(R.id.btnManageTspBackup).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<RecyclerView>(R.id.backup_list)
        fun names() = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.txtBackupName).text.toString() }
        // The current system, BK30001, is listed first and marked as current, with the later id
        // shown as [BK300]. BK20001 follows as [BK200].
        assertEquals(listOf("Stand-in House[BK300] (Current system)", "Stand-in House[BK200]"), names())
        // Row 1 is the older backup, BK20001, which was saved before the system switched to
        // heating.
        val first = list.getChildAt(1)
        // Takes the line after "Zone names:". Zone z01 was renamed Den, and the other zone keeps
        // the name Bedroom.
        assertEquals("Den, Bedroom", first.findViewById<TextView>(R.id.txtSummary).text.toString().substringAfter("Zone names:\n").substringBefore("\n"))
        first.findViewById<View>(R.id.btnViewBackupData).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        confirm()
        // Confirming the restore sends the first backup back to the system, so its aircon returns
        // to cooling.
        until("the backup's aircon restored on the system") { synchronized(AirconSystem) { AirconSystem.document.aircons["ac1"]!!.info.mode } == AirconMode.cool }

        first.findViewById<View>(R.id.btnDeleteBackupData).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        confirm()
        // After the deletion is confirmed, the list keeps only the current system's backup, and
        // the store no longer holds BK20001.
        assertEquals(listOf("Stand-in House[BK300] (Current system)"), names())
        assertEquals(null, store { backupStore.backups?.get("BK20001") })
    }
}
