package com.renrilin.advantage.cloud

import com.renrilin.advantage.airconworklogger.AirconWorkLogger
import com.renrilin.advantage.cloud.CloudSupport.app
import com.renrilin.advantage.cloud.CloudSupport.waitFor
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.data.MasterData
import com.renrilin.advantage.data.Zone
import com.renrilin.advantage.eventlogger.EventLogger
import com.renrilin.advantage.eventlogger.EventStore
import com.renrilin.advantage.libraryairconlightjson.AirconMode
import com.renrilin.advantage.libraryairconlightjson.AirconPowerState
import com.renrilin.advantage.systemlistener.SystemListener
import com.renrilin.advantage.temperaturelogger.TemperatureLogger
import com.renrilin.advantage.uart.AirconDataHolder
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.AirconSystem
import standin.LoopbackServer
import java.time.LocalDate
import java.util.TreeMap

/** The logs the system's data fills: aircon events, suburb temperatures, aircon work. */
@RunWith(RobolectricTestRunner::class)
class SystemLogsTest {
    private val listener = GlobalContext.get().get<SystemListener>()

    /** No aircon system answers on this test's network (another test's may be registered): the system's data is the test's. */
    @Before
    fun noSystemOnTheNetwork() = LoopbackServer.register(AirconSystem.HOST) { LoopbackServer.Reply(404, "text/plain", "no system") }

    @Test
    fun eventLogKeepsEachPowerAndModeChange() {
        val logger = GlobalContext.get().get<EventLogger>()
        val changes = listOf(AirconPowerState.on to AirconMode.heat, AirconPowerState.off to AirconMode.heat)
        // Logging of an aircon starts with its first update, so each update repeats until it is logged.
        for ((power, mode) in changes) {
            waitFor { listener.onMasterDataUpdate(house(power, mode)); logger.eventsSubject.value?.events?.lastOrNull()?.takeIf { it.power == power && it.mode == mode } }
        }
        // The store is the app's (other tests' loggers used it before): this test's changes are the latest.
        waitFor { EventStore().apply { load() }.events.events.takeLast(2).map { it.power to it.mode }.takeIf { it == changes } }
    }

    /** Energy monitoring is a feature of the full product; the logs here are the wall tablet's. */
    @Test
    @Config(application = FullProductTabletApp::class)
    fun temperatureLogKeepsTheTabletsSuburbTemperaturePerDay() {
        val logger = GlobalContext.get().get<TemperatureLogger>()
        val today = LocalDate.now().toEpochDay()
        fun temps() = logger.monthSubject.value?.tempDays?.get(today)?.temps
        waitFor { listener.onMasterDataUpdate(suburb(21.5f, valid = true)); temps()?.lastOrNull()?.takeIf { it == 21.5 } }
        listener.onMasterDataUpdate(suburb(40f, valid = false))
        assertEquals(listOf(21.5, 23.0), waitFor { listener.onMasterDataUpdate(suburb(23f, valid = true)); temps()?.takeLast(2)?.takeIf { it.last() == 23.0 } })
    }

    /** The work of the aircon's MyZone is sampled when logging starts, then every quarter hour. */
    @Test
    @Config(application = FullProductApp::class)
    fun workLogSamplesEachQuarterHour() {
        val logger = GlobalContext.get().get<AirconWorkLogger>()
        val start = System.currentTimeMillis()
        fun logs() = logger.workMonthSubject.value!!.airconWorkLogs.filter { it.timestampEpochMillis >= start }
        waitFor { holdAircon(); listener.onMasterDataUpdate(house(AirconPowerState.on, AirconMode.cool)); logs().firstOrNull() }
        repeat(14) { listener.tick() }
        Thread.sleep(300)
        assertEquals(1, logs().size)
        holdAircon()
        listener.tick()
        assertEquals(listOf(1.0, 1.0), waitFor { logs().takeIf { it.size == 2 } }.map { it.work })
    }

    /** The tablet's own store holds the aircon the work is measured on (set again: other tests' tablets share the store). */
    private fun holdAircon() = synchronized(AirconDataHolder::class.java) {
        AirconDataHolder.getData(app).aircons["ac1"] = house(AirconPowerState.on, AirconMode.cool).aircons["ac1"]
    }

    private fun suburb(temp: Float, valid: Boolean) =
        house(AirconPowerState.on, AirconMode.cool).apply { system.suburbTemp = temp; system.isValidSuburbTemp = valid }

    private fun house(power: AirconPowerState, mode: AirconMode) = MasterData().apply {
        aircons["ac1"] = Aircon().apply {
            info.state = power
            info.mode = mode
            info.myZone = 1
            zones = TreeMap(mapOf("z01" to Zone().apply { number = 1; setTemp = 24f; measuredTemp = 21f }))
        }
    }
}
