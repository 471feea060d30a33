// Stand-in for the device that runs the apps (Robolectric is their host here): opens an activity as the
// launcher would, on a phone or watch whose Wi-Fi is this machine's loopback, and reads its screen.
package io.github.solvolor.glucose.host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.net.InetAddress
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

object Screen {
    /** Starts [cls] as the launcher does (create, start, resume, visible). */
    fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T {
        useLoopbackWifi()
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** The device's Wi-Fi address is 127.0.0.1, so discovery and connections stay on this machine. */
    fun useLoopbackWifi() {
        val wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager::class.java)
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"))
        shadowOf(wifi).setConnectionInfo(info)
    }

    /** Runs the main looper for [millis] of real time, so background work can post its results. */
    fun waitFor(millis: Long, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the shown button whose label starts with [label]. */
    fun tap(activity: Activity, label: String) {
        val button = views(activity.window.decorView).filterIsInstance<Button>()
            .firstOrNull { it.isShown && it.text.toString().startsWith(label) }
            ?: error("No button \"$label\" on the screen")
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Types [text] into the shown box whose hint is [hint]. */
    fun type(activity: Activity, hint: String, text: String) {
        views(activity.window.decorView).filterIsInstance<EditText>()
            .firstOrNull { it.isShown && it.hint?.toString() == hint }
            ?.setText(text) ?: error("No box \"$hint\" on the screen")
    }

    /** The text of every shown view, top to bottom; buttons in [ ], empty boxes by their hint. */
    fun text(activity: Activity): String =
        views(activity.window.decorView).filter { it is TextView && it.isShown }.mapNotNull {
            val t = (it as TextView).text.toString()
            when {
                it is Button -> "[ $t ]"
                it is EditText && t.isEmpty() -> "<${it.hint ?: ""}>"
                it is EditText -> "<$t>"
                t.isBlank() -> null
                else -> t
            }
        }.joinToString("\n")

    /** Saves what the screen shows as a PNG. */
    fun png(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()
}

/** True when a shown view's text holds [text]. */
fun Activity.shows(text: String): Boolean = Screen.views(window.decorView).any { it is TextView && it.isShown && text in it.text }

/** Waits (running the main looper) until [text] shows on the screen. */
fun Activity.waitFor(text: String, millis: Long = 15_000) {
    Screen.waitFor(millis) { shows(text) }
    check(shows(text)) { "\"$text\" never showed:\n${Screen.text(this)}" }
}
