package com.renrilin.advantage

import com.renrilin.advantage.uart.TabletApp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/**
 * The start runner's tablet mode: the app starts as on the wall tablet, with the stand-in AA
 * service and its control board present (uart.TabletApp), then as Start does.
 * Run with `mvn -q test -Dtest=StartTablet`; Surefire's default run skips it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", application = TabletApp::class)
@LazyApplication(LazyLoad.ON)
class StartTablet {
    @Test
    fun start() = Start().start()
}
