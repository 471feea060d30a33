package io.github.solvolor.glucose

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.widget.EditText
import android.widget.TextView
import io.github.solvolor.glucose.host.Screen
import io.github.solvolor.glucose.host.shows
import io.github.solvolor.glucose.host.waitFor
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class WatchAppTest {
    private fun ready() = Glucose.acceptDisclaimer(app)

    @Test
    fun `G1 the health notice shows first and I understand stores the acceptance`() {
        val activity = open()
        assertTrue(activity.shows("It is not a medical device."))
        Screen.tap(activity, "I understand")
        assertTrue(Glucose.disclaimerAccepted(app))
        assertTrue(activity.shows("Which CGM do you use?"))
        assertTrue(open().shows("Which CGM do you use?"))
    }

    @Test
    fun `G2 the chooser opens each source's settings, whose buttons cycle sources and regions`() {
        ready()
        val activity = open()
        Screen.tap(activity, "Nightscout")
        assertTrue(activity.shows("Nightscout site"))
        assertFalse(activity.shows("Region:"))
        Screen.tap(activity, "CGM: Nightscout")
        assertTrue(activity.shows("Dexcom login"))
        for (region in listOf("Region: USA", "Region: Outside USA", "Region: Japan", "Region: USA")) {
            assertTrue(region, activity.shows(region))
            Screen.tap(activity, region)
        }
        Screen.tap(activity, "CGM: Dexcom")
        assertTrue(activity.shows("LibreLinkUp login"))
        assertEquals("LibreLinkUp email", Screen.views(activity.window.decorView).filterIsInstance<EditText>()[0].hint)
    }

    @Test
    fun `G6 saving another source over a saved login asks Switch CGM first`() {
        ready(); unreachableNightscout()
        val activity = open()
        Screen.tap(activity, "Settings")
        assertTrue(activity.shows("Nightscout site"))
        Screen.tap(activity, "CGM: Nightscout")
        Screen.tap(activity, "Save")
        assertTrue(activity.shows("Switching to Dexcom will remove your saved Nightscout login."))
        Screen.tap(activity, "Cancel")
        assertTrue(activity.shows("Dexcom login"))
        assertEquals("nightscout", Glucose.source(app))
    }

    @Test
    fun `G7 demo mode is confirmed, marked SIMULATED and left with Exit demo`() {
        ready()
        val activity = open()
        Screen.tap(activity, "Demo mode")
        assertTrue(activity.shows("Demo works offline."))
        Screen.tap(activity, "Start demo")
        assertTrue(Glucose.isDemo(app))
        assertTrue(activity.shows("SIMULATED — NOT REAL"))
        assertTrue(Screen.views(activity.window.decorView).any { "${it.contentDescription}".startsWith("Simulated reading, not real. Glucose ") })
        Screen.tap(activity, "Exit demo")
        assertTrue(activity.shows("Which CGM do you use?"))
        unreachableNightscout(); Glucose.setDemo(app, true)
        val withLogin = open()
        Screen.tap(withLogin, "Exit demo")
        assertFalse(withLogin.shows("SIMULATED"))
        assertTrue(withLogin.shows("Refresh"))
    }

    @Test
    fun `G8 the reading screen shows value, status, trend, age and delta, refreshes and reports errors`() {
        ready(); unreachableNightscout()
        Glucose.save(app, listOf(minutesAgo(20, 250, "SingleUp"), minutesAgo(25, 240)))
        val activity = open()
        activity.waitFor("Can't reach Nightscout: ")
        for (line in listOf("250 ↑", "HIGH", "Rising")) assertTrue(line, activity.shows(line))
        assertEquals(0xFFFFC107.toInt(), (activity.view("20 minutes ago  (+10)") as TextView).currentTextColor)
        // The 60 s refresh (throttled, so the stored reading) clears the error line.
        Glucose.save(app, listOf(minutesAgo(0, 60)))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        activity.waitFor("LOW")
        assertTrue(activity.shows("60 →"))
        assertTrue(activity.shows("Just now"))
        assertFalse(activity.shows("Can't reach"))
        Screen.tap(activity, "Refresh")
        activity.waitFor("Can't reach Nightscout: ")
    }

    @Test
    fun `G9 read aloud waits for the voice, rebuilds it once after a failure, and speaks on open`() {
        ready(); unreachableNightscout()
        Glucose.save(app, listOf(minutesAgo(0, 120)))
        val activity = open(speak = true)
        val first = ShadowTextToSpeech.getLastTextToSpeechInstance()
        assertTrue(activity.shows("Voice is starting, one moment…"))
        assertNull(shadowOf(first).lastSpokenText)
        fun idle() = shadowOf(Looper.getMainLooper()).idle()
        shadowOf(first).onInitListener.onInit(TextToSpeech.SUCCESS)
        val words = "Glucose 120, in range, steady. Updated just now."
        assertEquals(words, shadowOf(first).lastSpokenText)
        idle()
        shadowOf(first).utteranceProgressListener.onError("glucose")
        val second = ShadowTextToSpeech.getLastTextToSpeechInstance()
        assertNotSame(first, second)
        shadowOf(second).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(words, shadowOf(second).lastSpokenText)
        idle()
        shadowOf(second).utteranceProgressListener.onError("glucose")
        assertSame(second, ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertTrue(activity.shows("Voice didn't work. Tap again."))
        shadowOf(second).clearLastSpokenText()
        activity.view("120 →").performClick()
        assertEquals(words, shadowOf(second).lastSpokenText)
    }

    @Test
    fun `G10 settings toggle units, step and clamp the limits, and switch speak-on-open`() {
        ready(); Glucose.setDemo(app, true)
        val activity = open()
        Screen.tap(activity, "Settings")
        Screen.tap(activity, "Units: mg/dL")
        assertTrue(activity.shows("Low limit: 3.9 mmol/L"))
        assertTrue(activity.shows("High limit: 10.0 mmol/L"))
        Screen.tap(activity, "Units: mmol/L")
        repeat(4) { activity.tapDescribed("Lower Low limit") }
        assertTrue(activity.shows("Low limit: 55 mg/dL"))
        repeat(10) { activity.tapDescribed("Raise Low limit") }
        assertTrue(activity.shows("Low limit: 100 mg/dL"))
        repeat(13) { activity.tapDescribed("Raise High limit") }
        assertTrue(activity.shows("High limit: 300 mg/dL"))
        repeat(19) { activity.tapDescribed("Lower High limit") }
        assertTrue(activity.shows("High limit: 120 mg/dL"))
        Screen.tap(activity, "Speak when opened from watch face: On")
        assertFalse(Glucose.speakOnOpen(app))
        assertFalse(open(speak = true).shows("Voice is starting"))
    }

    @Test
    fun `G11 watch face help, About and the full policy, and the web link without a browser`() {
        ready()
        val activity = open()
        Screen.tap(activity, "⌚ Get Free Watch Face")
        assertTrue(activity.shows("Not installed yet."))
        Screen.tap(activity, "Back")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.glucose.watchface" })
        Screen.tap(activity, "⌚ Get Free Watch Face")
        assertTrue(activity.shows("✓ Installed on this watch"))
        Screen.tap(activity, "Back")
        Screen.tap(activity, "Dexcom")
        Screen.tap(activity, "About & Privacy")
        Screen.tap(activity, "Read full privacy policy")
        assertTrue(activity.shows("ClearBG Watch Privacy Policy"))
        assertTrue(activity.shows("Keeping and deleting your information"))
        Screen.tap(activity, "Back")
        Screen.tap(activity, "Open web version")
        assertEquals(Uri.parse("https://sampleworks.example/glucose-privacy.html"), shadowOf(app).nextStartedActivity.data)
        shadowOf(app).checkActivities(true)
        Screen.tap(activity, "Open web version")
        assertTrue(activity.shows("No web browser on this watch"))
    }
}
