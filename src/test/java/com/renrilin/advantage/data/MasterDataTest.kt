/*
 * Checks MasterData and its parts as plain JVM objects built by Gson, with no Android runtime.
 * update merges a parsed document into the model and reports, through an UpdateBatch, each changed
 * path with its value and the broadcasts to send. Other tests check default sections, zone key
 * formatting, thing row types, day and minute schedules, and plan summaries.
 */
package com.renrilin.advantage.data

import com.google.gson.Gson
import com.renrilin.advantage.libraryairconlightjson.AirconPowerState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar

/** The rules the stores and the commands rest on: merging updates, defaults, keys, schedules. */
class MasterDataTest {
    private val gson = Gson()

    /**
     * ac1's zone z01 takes the given target temperature, while z02 has none; the unit's own
     * setTemp is 24.
     */
    private fun doc(setTemp: Float) = gson.fromJson(
        """{"aircons":{"ac1":{"info":{"uid":"52001","state":"on","setTemp":24.0},
           "zones":{"z01":{"number":1,"name":"Lounge","setTemp":$setTemp},"z02":{"number":2,"name":"Bed"}}}},
           "system":{"name":"Home"},"snapshots":{"p1":{"snapshotId":"p1","name":"Plan 1"}}}""",
        MasterData::class.java
    )

    @Test
    fun anUpdateMergesWhatItCarriesAndAnnouncesEachChange() {
        val data = MasterData()
        // Merging into an empty model changes it, so update returns true.
        assertTrue(data.update(doc(22f), UpdateBatch()))

        val batch = UpdateBatch()
        // A sparse update naming only z01's number and setTemp: the merge keeps z01's name and the
        // unit's state, and records one path with one zoneDataUpdate broadcast.
        val sparse = gson.fromJson("""{"aircons":{"ac1":{"zones":{"z01":{"number":1,"setTemp":25.0}}}}}""", MasterData::class.java)
        assertTrue(data.update(sparse, batch))
        val ac1 = data.aircons["ac1"]!!
        assertEquals(25f, ac1.zones!!["z01"]!!.setTemp)
        assertEquals("Lounge", ac1.zones!!["z01"]!!.name)
        assertEquals(AirconPowerState.on, ac1.info.state)
        assertEquals(25f, batch.updateChildrenStore["aircons/ac1/zones/z01/setTemp"])
        assertEquals(listOf("com.renrilin.advantage.zoneDataUpdate"), batch.broadcastInfos.map { it.broadcastString })
        assertEquals("z01", batch.broadcastInfos[0].zoneId)

        // The same sparse update again changes nothing, so update returns false.
        assertFalse(data.update(sparse, UpdateBatch()))

        val check = UpdateBatch()
        // With the third argument true, the differing value 20 is recorded in the batch while the
        // model keeps 25.
        assertTrue(data.update(doc(20f), check, true))
        assertEquals(25f, data.aircons["ac1"]!!.zones!!["z01"]!!.setTemp)
        assertEquals(20f, check.updateChildrenStore["aircons/ac1/zones/z01/setTemp"])
    }

    @Test
    fun sectionsMissingFromADocumentAreEmptyNotNull() {
        // Only aircons is present, yet every lights, things, scenes, monitors and garage section
        // comes out non-null; system.name stays null, and an empty SystemData serialises to {}.
        val data = gson.fromJson("""{"aircons":{}}""", MasterData::class.java)
        assertNotNull(data.myLights.lights)
        assertNotNull(data.myLights.system)
        assertNotNull(data.myThings.things)
        assertNotNull(data.myScenes.scenes)
        assertNotNull(data.myMonitors.monitors)
        assertNotNull(data.myGarageRFControllers.garageControllers)
        assertNull(data.system.name)
        assertEquals("{}", SystemData().generateJSONString())
    }

    @Test
    fun zoneKeysAndThingRowTypes() {
        // Keys are z plus a two-digit number: 3 gives z03 and 10 gives z10; Zone("z07") parses
        // back to 7.
        assertEquals("z03", Zone.getZoneKey(3))
        assertEquals("z10", Zone(10).getZoneKey())
        assertEquals(7, Zone("z07").number)
        fun type(dip: Int?, buttons: String?) = ThingItem.thingType(DataThing().also { it.channelDipState = dip; it.buttonType = buttons })
        // Row type depends on dip state and button type together: dip 8 gives 11 with openClose
        // and 10 with onOff, while dips 1 and 3 with upDown both give 8.
        assertEquals(listOf(8, 9, 8, 19, 26, 11, 10), listOf(type(1, "upDown"), type(2, null), type(3, "upDown"), type(9, null), type(10, null), type(8, "openClose"), type(8, "onOff")))
        // For dip 10 the favourite type, 27, differs from the row type, 26.
        assertEquals(27, ThingItem(DataThing().also { it.channelDipState = 10 }).getFavouriteType())
    }

    @Test
    fun plansAndScenesRunOnTheirDaysAtTheirTimes() {
        // Days follow Calendar numbering, with MONDAY as 2 matching mask 0b0000010, so day d is
        // bit d-1; times are minutes, 480 being 08:00 and 600 being 10:00.
        val plan = SnapshotData("Plan 1", true, "p1", 0b0000010, 480, 600, null, null)
        assertEquals(SnapshotData.ScheduleEvent.startTimeIsScheduled, plan.snapshotIsScheduledAtGivenTime(Calendar.MONDAY, 480))
        assertEquals(SnapshotData.ScheduleEvent.stopTimeIsScheduled, plan.snapshotIsScheduledAtGivenTime(Calendar.MONDAY, 600))
        assertEquals(SnapshotData.ScheduleEvent.noEvent, plan.snapshotIsScheduledAtGivenTime(Calendar.SUNDAY, 480))
        plan.enabled = false
        assertEquals(SnapshotData.ScheduleEvent.noEvent, plan.snapshotIsScheduledAtGivenTime(Calendar.MONDAY, 480))

        // Mask 1 is Calendar.SUNDAY (1), and 690 is 11:30.
        val scene = LightScene("s10001").also { it.activeDays = 1; it.startTime = 690; it.timerEnabled = true }
        assertEquals(SnapshotData.ScheduleEvent.startTimeIsScheduled, LightScene.sceneIsScheduledAtGivenTime(scene, Calendar.SUNDAY, 690))
        scene.timerEnabled = false
        assertEquals(SnapshotData.ScheduleEvent.noEvent, LightScene.sceneIsScheduledAtGivenTime(scene, Calendar.SUNDAY, 690))
    }

    @Test
    fun aPlanSummaryListsPowerModeFanTemperatureAndOpenZones() {
        val plan = SnapshotData()
        plan.initialiseAirconsCollection(doc(22f).aircons.also {
            it["ac1"]!!.info.apply { name = "AC"; mode = com.renrilin.advantage.libraryairconlightjson.AirconMode.cool; fan = com.renrilin.advantage.libraryairconlightjson.FanSpeed.medium; myZone = 1 }
            it["ac1"]!!.zones!!["z01"]!!.state = com.renrilin.advantage.libraryairconlightjson.ZoneState.open
        })
        // The temperature shown is 22, z01's target, not the unit's 24, with myZone set to 1, and
        // the asterisk marks Lounge.
        assertEquals("AC: on, mode: cool, fan speed: med, 22°C\nopen zones:\nLounge*", plan.generateSummary())
        assertFalse(plan.generateJSONStringWithExclusion().contains("CANmsgs"))
    }
}
