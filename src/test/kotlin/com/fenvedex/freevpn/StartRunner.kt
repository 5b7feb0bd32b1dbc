package com.fenvedex.freevpn

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import androidx.navigation.findNavController
import androidx.startup.InitializationProvider
import com.fenvedex.freevpn.ui.AuthActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The start (README): the host's part of launching the app under Robolectric, and no more. Robolectric
 * creates App from the manifest; this runs the manifest's providers, hands over the binder of the bound
 * VpnStateService, starts the launcher, lets 4 s pass and starts the activity it asked for. Not a test:
 * Surefire's default includes leave it out.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartRunner : HostedTest() {

    @Test
    fun start() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.fenvedex.freevpn.androidx-startup")
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "com.fenvedex.freevpn.lifecycle-process")
        handVpnServiceBinder()
        val splash = Robolectric.buildActivity(AuthActivity::class.java).setup()
        val end = System.currentTimeMillis() + 4500
        while (System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(50)
        }
        val next = shadowOf(app).nextStartedActivity ?: error("the splash started nothing")
        val main = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
        if (splash.get().isFinishing) splash.pause().stop().destroy()
        idle()

        println("Activity: ${main.javaClass.name}")
        println("Destination: ${main.findNavController(R.id.nav_host_fragment).currentDestination?.label}")
        println("Texts on screen:")
        texts(main.window.decorView).forEach { println("  $it") }

        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val root = main.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File("target/start.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen: ${png.absolutePath}")
        }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
