package io.github.solvolor.glucose.installer

import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.provider.MediaStore
import android.widget.Button
import android.widget.EditText
import io.github.solvolor.glucose.host.Screen
import io.github.solvolor.glucose.host.shows
import io.github.solvolor.glucose.host.waitFor
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class InstallerTest {
    /**
     * As an ExternalResource rule, it closes every watch a test started even when an assertion
     * fails.
     */
    @get:Rule val watches = Watches()

    private fun open() = Screen.open(MainActivity::class.java)

    private fun remember(serial: String, name: String) = RuntimeEnvironment.getApplication()
        .getSharedPreferences("known_watches", Context.MODE_PRIVATE).edit().putString(serial, name).commit()

    /**
     * Keeps only the discovery-list buttons, whose labels start with "Pair: " or "Connect: ", so
     * other buttons are not counted; each label is host:port, a newline, then a description.
     */
    private fun rows(activity: MainActivity) = Screen.views(activity.window.decorView).filterIsInstance<Button>()
        .map { it.text.toString() }.filter { it.startsWith("Pair: ") || it.startsWith("Connect: ") }

    @Test
    fun `the start screen shows the five steps`() {
        val text = Screen.text(open())
        for (step in listOf("1. Find my watch", "2. Pair", "3. Identify my watch", "4. Install or update", "5. Finish")) {
            assertTrue(step, step in text)
        }
    }

    @Test
    fun `I1 search lists the watches, yours first and port 5555 last, and a row fills its step`() {
        // A connect service on port 5555 is expected to be listed last and described as a TV or TV
        // box.
        val tv = watches.start(serial = "TVBOX1", port = 5555)
        // openPairing makes this watch announce a pairing endpoint as well, so it yields two rows.
        val other = watches.start(serial = "OTHER22").apply { openPairing() }
        val mine = watches.start(serial = "ACW1-0042")
        // Remembering this serial should put its connect row first among the connect rows, labeled
        // with the stored name.
        remember("ACW1-0042", "Acme W1")
        val activity = open()
        Screen.tap(activity, "Search Wi-Fi for my watch")
        // Four rows means one pairing endpoint plus three connect endpoints; discovery is
        // asynchronous, so the list is polled for up to 15 seconds.
        Screen.waitFor(15_000) { rows(activity).size == 4 }
        // Pairing rows come before connect rows; among connect rows the known watch leads, unknown
        // ones follow, and port 5555 is last.
        assertEquals(listOf(
            "Pair: 127.0.0.1:${other.pairingPort}\nWatch or phone (not identified yet)",
            "Connect: 127.0.0.1:${mine.connectPort}\n⌚ YOUR WATCH: Acme W1",
            "Connect: 127.0.0.1:${other.connectPort}\nWatch or phone (not identified yet)",
            "Connect: 127.0.0.1:5555\nProbably a TV or TV box (not a watch)",
        ), rows(activity))
        // Tapping a connect row copies its host and port into step 3's boxes 4 and 5; tapping a
        // pair row fills step 2's boxes 1 and 2 and asks for the code.
        Screen.tap(activity, "Connect: 127.0.0.1:${other.connectPort}")
        assertEquals(listOf("127.0.0.1", "${other.connectPort}"), listOf(activity.box(4).text.toString(), activity.box(5).text.toString()))
        Screen.tap(activity, "Pair: ")
        assertEquals(listOf("127.0.0.1", "${other.pairingPort}"), listOf(activity.box(1).text.toString(), activity.box(2).text.toString()))
        assertTrue(activity.shows("Now type the 6-digit code shown on the watch."))
        tv.close()
    }

    @Test
    fun `I2 quick pair pairs with the watch that shows a code and its pairing row goes`() {
        val watch = watches.start()
        val code = watch.openPairing()
        val activity = open()
        Screen.tap(activity, "Search Wi-Fi for my watch")
        // Once a pairing endpoint is announced, the screen offers quick pairing, and box 0 takes
        // its code.
        activity.waitFor("Your watch is showing a pairing code.")
        activity.box(0).setText(code)
        Screen.tap(activity, "Pair my watch")
        activity.waitFor("Paired! Now tap your watch in the list below.")
        assertEquals(listOf("ClearBG Installer"), watch.pairedNames())
        // After pairing, the watch's pairing row must drop out, leaving only its connect row.
        Screen.waitFor(15_000) { rows(activity) == listOf("Connect: 127.0.0.1:${watch.connectPort}\nWatch or phone (not identified yet)") }
        assertEquals(1, rows(activity).size)
    }

    @Test
    fun `I3 a known watch is checked, paired fills step 3 and unpaired asks for pairing`() {
        // start uses serial ACW1-0042 by default, the serial remembered next, so the search
        // recognizes this watch as the user's.
        val watch = watches.start()
        remember("ACW1-0042", "Acme W1")
        val activity = open()
        Screen.tap(activity, "Search Wi-Fi for my watch")
        // Before pairing, the recognized watch is reported as needing pairing; after the rule
        // pairs it, a second search reports it paired and puts its connect port in box 5.
        activity.waitFor("Found your watch, but it needs pairing.")
        watches.pair(watch)
        Screen.tap(activity, "Search Wi-Fi for my watch")
        activity.waitFor("✅ Found your watch, and it is already paired.")
        assertEquals("${watch.connectPort}", activity.box(5).text.toString())
    }

    @Test
    fun `I4 pairing by hand reports bad input and a wrong code, then pairs`() {
        val watch = watches.start()
        val code = watch.openPairing()
        val activity = open()
        fun pair(host: String, port: String, code: String) {
            activity.box(1).setText(host); activity.box(2).setText(port); activity.box(3).setText(code)
            Screen.tap(activity, "Pair")
        }
        // The cases run in order: port 70000 is above 65535 and fails the address check, a code
        // with a letter fails the format check, a well-formed but different code fails at the
        // watch, and the right code pairs.
        pair("127.0.0.1", "70000", code)
        assertTrue(activity.shows("Please check the IP address and pairing port."))
        pair("127.0.0.1", "${watch.pairingPort}", "12a45")
        assertTrue(activity.shows("The code must be 6 digits."))
        // Picks a six-digit code that surely differs from the real one.
        pair("127.0.0.1", "${watch.pairingPort}", if (code == "000000") "111111" else "000000")
        activity.waitFor("Pairing failed: the code may be wrong or expired.")
        pair("127.0.0.1", "${watch.pairingPort}", code)
        activity.waitFor("✅ Paired! Now do step 3.")
        // A successful pairing copies the host into step 3's IP box.
        assertEquals("127.0.0.1", activity.box(4).text.toString())
        assertEquals(listOf("ClearBG Installer"), watch.pairedNames())
    }

    @Test
    fun `I5 identify reads the watch and remembers it and an unpaired phone is refused`() {
        val watch = watches.start()
        val activity = open()
        activity.box(4).setText("127.0.0.1"); activity.box(5).setText("${watch.connectPort}")
        Screen.tap(activity, "Identify watch")
        // The watch does not know this phone's key yet, so identifying is refused until the rule
        // pairs them.
        activity.waitFor("Could not connect: This phone is not paired with the watch.")
        watches.pair(watch)
        Screen.tap(activity, "Identify watch")
        activity.waitFor("✅ Watch identified. Nothing was changed.")
        val text = Screen.text(activity)
        for (line in listOf("Watch: acme W1 (acmew1)", "System: Wear OS 5, Android 14 (API 34)", "Is a watch: Yes",
                "Processor: arm64-v8a", "ClearBG Watch app: 1.0", "ClearBG Watch Face: not installed", "Watch face supported: Yes")) {
            assertTrue(line, line in text)
        }
        // Identifying stores the serial with a display name, the same entry that remember writes.
        assertEquals("Acme W1", activity.prefs.getString("ACW1-0042", null))
    }

    @Test
    fun `I7 a copy of the watch app lands in Downloads, ClearBG backup`() {
        val watch = watches.start()
        val activity = open()
        watches.pair(watch)
        activity.box(4).setText("127.0.0.1"); activity.box(5).setText("${watch.connectPort}")
        Screen.tap(activity, "Save a copy of what is on my watch")
        // Saving asks for confirmation first; the positive button of the latest dialog confirms
        // it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        activity.waitFor("✅ Copy saved. Nothing on the watch was changed.")
        assertTrue(activity.shows("• ClearBG-1.0-app.apk"))
        val resolver = activity.contentResolver
        resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.RELATIVE_PATH),
            "${MediaStore.Downloads.DISPLAY_NAME} = ?", arrayOf("ClearBG-1.0-app.apk"), null)!!.use { row ->
            assertTrue(row.moveToFirst())
            // MediaStore may return RELATIVE_PATH with a trailing slash, so it is trimmed before
            // comparing.
            assertEquals("Download/ClearBG backup", row.getString(1).trimEnd('/'))
            val uri = android.content.ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, row.getLong(0))
            val saved = resolver.openInputStream(uri)!!.use { it.readBytes() }
            // The saved bytes must equal the sample APK the watch was given, so the copy comes
            // from the watch unchanged.
            assertTrue(saved.contentEquals(Watches.sample("glucose-app-1.0.apk").readBytes()))
        }
    }

    @Test
    fun `I8 a pasted address splits and an IP typed into a port box moves to the IP box`() {
        val activity = open()
        // A pasted host:port in an IP box is split across the IP and port boxes.
        activity.box(1).setText("10.0.0.192:44747")
        assertEquals(listOf("10.0.0.192", "44747"), listOf(activity.box(1).text.toString(), activity.box(2).text.toString()))
        activity.box(4).requestFocus()
        // Keys are typed one by one into whichever box has focus; the result shows the digits
        // after the colon ended up in box 5.
        for (key in "10.0.0.193:36801") (activity.window.decorView.findFocus() as EditText).text.append(key)
        assertEquals(listOf("10.0.0.193", "36801"), listOf(activity.box(4).text.toString(), activity.box(5).text.toString()))
        // An IP typed into a port box moves to the IP box, leaves the port box empty and shows
        // why.
        activity.box(5).setText("10.0.0.7")
        assertEquals(listOf("10.0.0.7", ""), listOf(activity.box(4).text.toString(), activity.box(5).text.toString()))
        assertTrue(activity.shows("That looks like an IP address, so it was moved to the IP address box (1)."))
    }

    @Test
    fun `I6 Check my watch reads the packed APKs and stops at the certificate pin`() {
        val watch = watches.start()
        val activity = open()
        watches.pair(watch)
        activity.box(4).setText("127.0.0.1"); activity.box(5).setText("${watch.connectPort}")
        Screen.tap(activity, "Check my watch")
        // The packed app APK is not signed with the pinned ClearBG Watch key, so the check stops
        // with this message and install stays disabled.
        activity.waitFor("Could not check: Blocked: the packed ClearBG Watch app file is not signed with the ClearBG Watch key.")
        val update = Screen.views(activity.window.decorView).filterIsInstance<Button>().single { it.text.startsWith("Install / update") }
        assertFalse(update.isEnabled)
        // The watch's SDK level was still queried before the pin stopped the check.
        assertTrue("getprop ro.build.version.sdk" in watch.commands)
    }

    @Test
    fun `the packed APKs are read with their package and the build key's signer, and a tampered copy is not`() {
        val app = RuntimeEnvironment.getApplication()
        // Loads the build's PKCS12 key store from the build output to get the certificate the
        // packed APKs are checked against.
        val build = KeyStore.getInstance("PKCS12").apply { File("../target/apk-signing.p12").inputStream().use { load(it, "build-key".toCharArray()) } }
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(build.getCertificate("build").encoded)
        for ((asset, pkg) in listOf("glucose-app.apk" to "com.example.glucose", "glucose-watchface.apk" to "com.example.glucose.watchface")) {
            val file = File(app.cacheDir, asset).apply { app.assets.open(asset).use { input -> outputStream().use { input.copyTo(it) } } }
            val info = app.packageManager.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNING_CERTIFICATES)!!
            assertEquals(listOf(pkg, "1.0"), listOf(info.packageName, info.versionName))
            // Each APK must have exactly one signer, and that signer's SHA-256 must match the
            // build certificate's.
            val signer = MessageDigest.getInstance("SHA-256").digest(info.signingInfo!!.apkContentsSigners.single().toByteArray())
            assertTrue(signer.contentEquals(fingerprint))
            // Adding one to the byte a third of the way in must make the package manager refuse
            // the archive and return null.
            val bytes = file.readBytes().also { it[it.size / 3] = (it[it.size / 3] + 1).toByte() }
            file.writeBytes(bytes)
            assertNull(app.packageManager.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNING_CERTIFICATES))
        }
    }
}
