package io.github.solvolor.glucose.installer

import com.flyfishxu.kadb.Kadb
import com.flyfishxu.kadb.cert.KadbCert
import com.flyfishxu.kadb.cert.OkioFilePrivateKeyStore
import java.io.File
import java.lang.reflect.InvocationTargetException
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class WatchRulesTest {
    @get:Rule val watches = Watches()

    @Test
    fun `wearOs names the Wear OS release by API level, and watch faces need API 33`() {
        // Only the SDK field matters here; the rest stay empty.
        fun info(sdk: String) = WatchInfo("", "", "", "", sdk, "", "", "", null, null)
        assertEquals(
            listOf("Wear OS 3", "Android API 32", "Wear OS 4", "Wear OS 5", "Android API 35", "Wear OS 6", "unknown"),
            listOf("30", "32", "33", "34", "35", "36", "x").map { info(it).wearOs })
        assertEquals(listOf(false, true, false), listOf("32", "33", "x").map { info(it).faceSupported })
    }

    @Test
    fun `only an exact package line counts as installed, and only read commands reach the watch`() {
        // The temp file is deleted at once, so the key store starts from an empty path.
        KadbCert.configure(OkioFilePrivateKeyStore(File.createTempFile("phone", ".pem").apply { delete() }.toOkioPath()))
        // Only the face APK is installed, so the app version must be null.
        val watch = watches.start(apks = arrayOf("glucose-watchface-1.0.apk"))
        watches.pair(watch)
        val info = runBlocking { WatchLink.identify("127.0.0.1", watch.connectPort) }
        assertNull(info.appVersion)
        assertEquals("1.0", info.faceVersion)
        val read = WatchLink::class.java.getDeclaredMethod("read", Kadb::class.java, String::class.java).apply { isAccessible = true }
        Kadb.create("127.0.0.1", watch.connectPort).use { w ->
            for (command in listOf("pm uninstall com.example.glucose", "pm list packages", "rm -r /sdcard")) {
                val e = assertThrows(InvocationTargetException::class.java) { read.invoke(WatchLink, w, command) }
                assertEquals("Blocked: not a read-only command", e.cause?.message)
            }
        }
        // None of the refused commands may appear in the watch's command log.
        assertTrue(watch.commands.none { it.startsWith("pm uninstall") || it == "pm list packages" || it.startsWith("rm") })
    }
}
