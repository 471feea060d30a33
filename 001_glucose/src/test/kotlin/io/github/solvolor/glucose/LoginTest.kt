package io.github.solvolor.glucose

import android.widget.EditText
import io.github.solvolor.glucose.host.Screen
import io.github.solvolor.glucose.host.shows
import io.github.solvolor.glucose.host.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val services = Services()

    /** Types a login into the settings screen and taps Save. */
    private fun MainActivity.save(user: String, pass: String) {
        val boxes = Screen.views(window.decorView).filterIsInstance<EditText>()
        boxes[0].setText(user); boxes[1].setText(pass)
        Screen.tap(this, "Save")
    }

    private fun settings(source: String): MainActivity {
        Glucose.acceptDisclaimer(app)
        return open().also { Screen.tap(it, source) }
    }

    private fun MainActivity.assertReading() {
        waitFor("128 ↗")
        assertTrue(shows("2 minutes ago  (+7)"))
    }

    @Test
    fun `G3 a Dexcom login is checked against its region's server, and a wrong password shows Dexcom's message`() {
        val activity = settings("Dexcom")
        activity.save("ana@example.com", "wrong")
        activity.waitFor("Publisher account password failed")
        assertTrue(activity.shows("Dexcom login"))
        activity.save("ana@example.com", "dexcom-pass")
        activity.assertReading()
        // The region button goes on from the saved region: USA, then Outside USA, then Japan.
        for (user in listOf("ola@example.com", "jun@example.com")) {
            Screen.tap(activity, "Settings")
            Screen.tap(activity, "Region: ")
            activity.save(user, "dexcom-pass")
            activity.assertReading()
        }
        assertEquals(listOf("jp", 1), listOf(Glucose.region(app), services.count("share.dexcom.jp POST /ShareWebServices/Services/General/LoginPublisherAccountById")))
    }

    @Test
    fun `G4 a LibreLinkUp login follows the regional redirect and reads the graph`() {
        val activity = settings("FreeStyle Libre")
        activity.save("ben@example.com", "libre-pass")
        activity.assertReading()
        assertEquals("https://api-eu.libreview.io", prefs().getString("llu_base", null))
        assertEquals(1, services.count("api.libreview.io POST /llu/auth/login"))
    }

    @Test
    fun `G5 a Nightscout site reads with its token, or with none when it needs none`() {
        val activity = settings("Nightscout")
        activity.save("localhost", "reader-8f2c1d")
        activity.assertReading()
        Screen.tap(activity, "Settings")
        activity.save("localhost/open", "")
        activity.assertReading()
        // Save's check reads the site once; the reading screen's own first load may read it again.
        assertTrue(services.count("localhost GET /open/api/v1/entries/sgv.json") >= 1)
    }

    @Test
    fun `G15 the password is kept encrypted and a plaintext one is migrated on first read`() {
        settings("Dexcom").save("ana@example.com", "dexcom-pass")
        assertNull(prefs().getString("password", null))
        assertFalse("dexcom-pass" in prefs().getString("password_enc", "")!!)
        assertEquals("dexcom-pass", Glucose.password(app))
        prefs().edit().putString("password", "old-plain").remove("password_enc").commit()
        assertEquals("old-plain", Glucose.password(app))
        assertNull(prefs().getString("password", null))
        assertEquals("old-plain", Secret.decrypt(prefs().getString("password_enc", null)!!))
    }

    @Test
    fun `an expired Dexcom session takes exactly one new login`() {
        Glucose.saveLogin(app, "dexcom", "ana@example.com", "dexcom-pass", "us")
        prefs().edit().putString("session", "expired-session").commit()
        assertEquals(128, Glucose.makeSource(app).fetch().first().mgdl)
        assertEquals(1, services.count("/General/LoginPublisherAccountById"))
        assertEquals(128, Glucose.makeSource(app).fetch().first().mgdl)
        assertEquals(0, services.count("/General/LoginPublisherAccountById"))
    }

    @Test
    fun `Libre refuses a wrong password and unaccepted terms, and a rejected token takes one login`() {
        val store = prefs()
        fun message(email: String, pass: String) =
            assertThrows(SourceException::class.java) { LibreSource(email, pass, store).fetch() }.message
        assertEquals("Libre login failed. Check your LibreLinkUp email and password.", message("ben@example.com", "nope"))
        assertEquals("Open the LibreLinkUp app on your phone and accept the terms, then try again.", message("new@example.com", "libre-pass"))
        LibreSource("ben@example.com", "libre-pass", store).fetch()
        store.edit().putString("llu_token", "revoked").commit()
        services.count("")
        assertEquals(9, LibreSource("ben@example.com", "libre-pass", store).fetch().size)
        assertEquals(1, services.count("api-eu.libreview.io POST /llu/auth/login"))
    }

    @Test
    fun `Nightscout retries a refused token as the hashed API secret, fails a blank token at once, and names a missing site`() {
        assertEquals(9, NightscoutSource("localhost", "site-api-secret-42").fetch().size)
        assertEquals(2, services.count("GET /api/v1/entries/sgv.json"))
        val blank = assertThrows(SourceException::class.java) { NightscoutSource("localhost", " ").fetch() }
        assertEquals(listOf("Nightscout said no. Check your access token.", 1), listOf(blank.message, services.count("sgv.json")))
        val missing = assertThrows(SourceException::class.java) { NightscoutSource("https://localhost/missing", "x").fetch() }
        assertEquals("Nightscout site not found. Check the address.", missing.message)
    }
}
