package io.github.solvolor.glucose.installer

import android.app.Activity
import android.widget.EditText
import io.github.solvolor.glucose.host.Screen
import io.github.solvolor.glucose.watch.StandInWatch
import java.io.File
import java.nio.file.Files
import java.util.Properties
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/** Stand-in watches on 127.0.0.1 for one test, closed after it. */
class Watches : ExternalResource() {
    private val started = mutableListOf<StandInWatch>()

    fun start(serial: String = "ACW1-0042", port: Int = 0, sdk: String = "34", vararg apks: String = arrayOf("glucose-app-1.0.apk")): StandInWatch {
        val props = Properties().apply {
            Watches::class.java.getResourceAsStream("/watch.properties").use { load(it) }
            setProperty("ro.serialno", serial); setProperty("ro.build.version.sdk", sdk)
        }
        return StandInWatch("127.0.0.1", props, Files.createTempDirectory("watch").toFile(), port).also { watch ->
            started += watch
            apks.forEach { watch.install(sample(it)) }
        }
    }

    /** Pairs this phone's key with [watch] the way the installer does (once the installer has made its key). */
    fun pair(watch: StandInWatch) = runBlocking {
        val code = watch.openPairing()
        WatchLink.pair("127.0.0.1", watch.pairingPort!!, code)
    }

    override fun after() = started.forEach { it.close() }

    companion object {
        fun sample(name: String): File = File.createTempFile("sample", ".apk").apply {
            Watches::class.java.getResourceAsStream("/sample/$name")!!.use { input -> outputStream().use { input.copyTo(it) } }
        }
    }
}

/** The installer's boxes, top to bottom: Quick-Pair code, step 2 IP, port, code, step 3 IP, port. */
fun Activity.box(index: Int): EditText = Screen.views(window.decorView).filterIsInstance<EditText>()[index]

