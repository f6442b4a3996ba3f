package com.renrilin.advantage

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/**
 * Starts the app as Android would: the Application named in the manifest, then its launcher
 * activity, draws the screen into target/start.png and prints the texts shown.
 * Run with `mvn -q test -Dtest=Start` (add `-Ddemo=true` for the demo house; without it, as a
 * phone, the app finds the stand-in system). Surefire's default run skips it: its name does not
 * end in Test. The app is created lazily, once the release hosts' stand-in is up.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@LazyApplication(LazyLoad.ON)
class Start {
    @Test
    fun start() {
        standin.VersionsBackend.start() // the release hosts MyApp's version check reads at start
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: Intent(Intent.ACTION_MAIN).setPackage(app.packageName)
        if (System.getProperty("demo") == "true") launch.putExtra("DEMO_MODE", "true")
        else standin.AirconSystem.start() // the system a phone finds on its network
        val name = launch.component?.className ?: error("the manifest names no launcher activity")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(name) as Class<android.app.Activity>
        val controller = Robolectric.buildActivity(cls, launch).setup()
        Thread.sleep(1000) // the search for a system runs on its own thread
        org.robolectric.shadows.ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
        val root = controller.get().window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("started ${(app as Any).javaClass.name} and $name; screen saved to target/start.png")
        texts(root).forEach { println("  | $it") }
    }

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
