package io.github.solvolor.glucose

import android.app.Activity
import android.content.Intent
import android.view.View
import io.github.solvolor.glucose.host.Screen
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app get() = RuntimeEnvironment.getApplication()

fun prefs() = Glucose.prefs(app)

/** A Nightscout login needs only the site; nothing listens on port 9, so every fetch fails. */
fun unreachableNightscout() = prefs().edit().putString("source", "nightscout").putString("username", "localhost:9").commit()

fun open(speak: Boolean = false): MainActivity =
    Screen.open(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_SPEAK, speak))

fun minutesAgo(minutes: Int, mgdl: Int, trend: String = "Flat") =
    Reading(System.currentTimeMillis() - minutes * 60_000L, mgdl, trend)

/** Taps the shown view described as [description] (the limit buttons show only − and +). */
fun Activity.tapDescribed(description: String) {
    Screen.views(window.decorView).first { it.isShown && it.contentDescription == description }.performClick()
    shadowOf(android.os.Looper.getMainLooper()).idle()
}

fun Activity.view(text: String): View = Screen.views(window.decorView).first { it is android.widget.TextView && it.isShown && it.text.toString() == text }

/** The CGM services stand-in on 127.0.0.1:443 with its sample data, and a fresh Keystore stand-in. */
class Services : org.junit.rules.ExternalResource() {
    lateinit var cgm: io.github.solvolor.glucose.cgm.CgmServices

    override fun before() {
        io.github.solvolor.glucose.host.AndroidKeyStoreStandIn.install()
        val data = org.json.JSONObject(Services::class.java.getResource("/cgm-data.json")!!.readText())
        cgm = io.github.solvolor.glucose.cgm.CgmServices(data, java.io.File("../stubs/cgm-services/target/tls/cgm.p12"))
    }

    override fun after() = cgm.close()

    /** How many requests since the last call ended with [suffix] ("host METHOD path"). */
    fun count(suffix: String) = cgm.requests.count { it.endsWith(suffix) }.also { cgm.requests.clear() }
}
