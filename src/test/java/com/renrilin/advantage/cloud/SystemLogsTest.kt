package com.renrilin.advantage.cloud

import android.content.pm.PackageInfo
import com.renrilin.advantage.HardwareDetector
import com.renrilin.advantage.airconworklogger.AirconWorkLogger
import com.renrilin.advantage.cloud.CloudSupport.app
import com.renrilin.advantage.cloud.CloudSupport.asFullProduct
import com.renrilin.advantage.cloud.CloudSupport.waitFor
import com.renrilin.advantage.data.Aircon
import com.renrilin.advantage.data.MasterData
import com.renrilin.advantage.data.Zone
import com.renrilin.advantage.di.AppFeature
import com.renrilin.advantage.eventlogger.EventLogger
import com.renrilin.advantage.eventlogger.EventStore
import com.renrilin.advantage.libraryairconlightjson.AirconMode
import com.renrilin.advantage.libraryairconlightjson.AirconPowerState
import com.renrilin.advantage.systemlistener.SystemListener
import com.renrilin.advantage.temperaturelogger.TemperatureLogger
import com.renrilin.advantage.uart.AirconDataHolder
import java.time.Clock
import java.time.LocalDate
import java.util.TreeMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The logs the system's data fills: aircon events, suburb temperatures, aircon work. */
@RunWith(RobolectricTestRunner::class)
class SystemLogsTest {
    private val listener = GlobalContext.get().get<SystemListener>()

    @Test
    fun eventLogKeepsEachPowerAndModeChange() {
        val logger = GlobalContext.get().get<EventLogger>()
        // Logging of an aircon starts with its first update, so updates repeat until one is logged.
        waitFor { listener.onMasterDataUpdate(house(AirconPowerState.on, AirconMode.heat)); logger.eventsSubject.value?.events?.lastOrNull() }
        listener.onMasterDataUpdate(house(AirconPowerState.off, AirconMode.heat))
        waitFor { logger.eventsSubject.value!!.events.lastOrNull()?.takeIf { it.power == AirconPowerState.off } }
        val stored = EventStore().apply { load() }.events.events
        assertEquals(listOf(AirconPowerState.on to AirconMode.heat, AirconPowerState.off to AirconMode.heat), stored.map { it.power to it.mode })
    }

    @Test
    fun temperatureLogKeepsTheTabletsSuburbTemperaturePerDay() {
        val logger = asTabletOfTheFullProduct { TemperatureLogger(listener, clock = Clock.systemDefaultZone(), appFeature = it) }
        listener.onMasterDataUpdate(house(AirconPowerState.on, AirconMode.cool).apply { system.suburbTemp = 21.5f; system.isValidSuburbTemp = true })
        listener.onMasterDataUpdate(house(AirconPowerState.on, AirconMode.cool).apply { system.suburbTemp = 40f; system.isValidSuburbTemp = false })
        listener.onMasterDataUpdate(house(AirconPowerState.on, AirconMode.cool).apply { system.suburbTemp = 23f; system.isValidSuburbTemp = true })
        val today = LocalDate.now().toEpochDay()
        assertEquals(listOf(21.5, 23.0), waitFor { logger.monthSubject.value?.tempDays?.get(today)?.temps?.takeIf { it.size == 2 } })
    }

    /** The work of the aircon's MyZone is sampled when logging starts, then every quarter hour. */
    @Test
    fun workLogSamplesEachQuarterHour() {
        synchronized(AirconDataHolder::class.java) { AirconDataHolder.getData(app).aircons["ac1"] = house(AirconPowerState.on, AirconMode.cool).aircons["ac1"] }
        val logger = asTabletOfTheFullProduct { AirconWorkLogger(listener, Clock.systemDefaultZone(), appFeature = it) }
        waitFor { listener.onMasterDataUpdate(house(AirconPowerState.on, AirconMode.cool)); logger.workMonthSubject.value?.airconWorkLogs?.firstOrNull() }
        repeat(14) { listener.tick() }
        Thread.sleep(300)
        assertEquals(1, logger.workMonthSubject.value!!.airconWorkLogs.size)
        listener.tick()
        val logs = waitFor { logger.workMonthSubject.value!!.airconWorkLogs.takeIf { it.size == 2 } }
        assertEquals(listOf(1.0, 1.0), logs.map { it.work })
    }

    /** Energy monitoring is a feature of the full product; the logs here are the wall tablet's (AA service installed). */
    private fun <T> asTabletOfTheFullProduct(build: (AppFeature) -> T): T {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.renrilin.advantage.aaservice2" })
        val detector = GlobalContext.get().get<HardwareDetector>().apply { refresh(app) }
        return asFullProduct { build(AppFeature(detector)) }
    }

    private fun house(power: AirconPowerState, mode: AirconMode) = MasterData().apply {
        aircons["ac1"] = Aircon().apply {
            info.state = power
            info.mode = mode
            info.myZone = 1
            zones = TreeMap(mapOf("z01" to Zone().apply { number = 1; setTemp = 24f; measuredTemp = 21f }))
        }
    }
}
