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
