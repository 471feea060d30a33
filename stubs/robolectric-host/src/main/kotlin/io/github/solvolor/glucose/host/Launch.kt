// Stand-in for the device's launcher (Robolectric is the host here): starts the activity named by
// -Dstart.activity, then for each step of -Dstart.taps ("A|B|hint=text") taps the button labelled A,
// or types text into the box whose hint is hint, waiting -Dstart.wait seconds after each tap; then
// saves target/<activity>.png and prints the screen's text. The device's Keystore is the stand-in.
package io.github.solvolor.glucose.host

import android.app.Activity
import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(System.getProperty("start.activity")) as Class<out Activity>
        val wait = (System.getProperty("start.wait") ?: "3").toDouble().times(1000).toLong()
        AndroidKeyStoreStandIn.install()
        val activity = Screen.open(cls)
        Screen.waitFor(wait)
        for (step in System.getProperty("start.taps").orEmpty().split('|').filter { it.isNotBlank() }) {
            if ('=' in step) {
                Screen.type(activity, step.substringBefore('='), step.substringAfter('='))
                continue
            }
            Screen.tap(activity, step)
            Screen.waitFor(wait)
        }
        val png = File(System.getProperty("start.png") ?: "target/${cls.simpleName}.png")
        Screen.png(activity, png)
        println("\n==== ${cls.name} (screen saved to $png) ====\n${Screen.text(activity)}\n====")
    }
}

fun main() {
    val result = JUnitCore().run(Launch::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    kotlin.system.exitProcess(if (result.wasSuccessful()) 0 else 1)
}
