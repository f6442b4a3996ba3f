package com.renrilin.advantage.uart

import com.renrilin.advantage.MyApp
import com.renrilin.advantage.SharedPreferencesStore
import java.util.concurrent.atomic.AtomicInteger

/** The tablet's UART settings, read from the stored preferences at first use. */
object UartConfig {
    /** The VAMS detection mode, 1 or 2, as the setup screen sets and stores it. */
    @JvmField
    val vamsDetectionMode = AtomicInteger(SharedPreferencesStore.getVamsOperationMode(MyApp.appContext))

    /** Whether a VAMS sensor is fitted, as stored by the setup. */
    @JvmStatic
    fun isSensorPresent(): Boolean = SharedPreferencesStore.isVamsSensorEnabled(MyApp.appContext)
}
