// Stand-in for a Wear OS watch with wireless debugging on (a device: not rebuilt). It listens for
// connections (and, while pairing is open, for pairing with a 6-digit code) on the host address it is
// given, announces both by mDNS as adb-<serial>-<6 characters>, answers the installer's read commands
// from a properties file and the APK files it holds (read with Debian's aapt), serves pull and accepts
// install. It speaks the kadb stand-in's protocol (stubs/kadb, KadbWire.kt).
package io.github.solvolor.glucose.watch

import com.flyfishxu.kadb.pairingMac
import com.flyfishxu.kadb.receive
import com.flyfishxu.kadb.send
import com.flyfishxu.kadb.SIGNATURE
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo
import kotlin.concurrent.thread

class StandInWatch(
    private val host: String,
    private val props: Properties,
    /** Holds the installed APKs (app/<package>/base.apk) and the paired keys (adb_keys). */
    private val dataDir: File,
    connectPort: Int = 0,
) : Closeable {
    private val random = SecureRandom()
    val serial: String = props.getProperty("ro.serialno", "")
    val serviceName = "adb-$serial-" + (1..6).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")
    private val keysFile = File(dataDir, "adb_keys")
    private val server = ServerSocket(connectPort, 50, InetAddress.getByName(host))
    private val mdns = JmDNS.create(InetAddress.getByName(host), serviceName)
    private var pairing: ServerSocket? = null
    private var pairingService: ServiceInfo? = null

    /** Every shell command received, in order. */
    val commands: MutableList<String> = CopyOnWriteArrayList()
    val connectPort: Int get() = server.localPort
    @Volatile var pairingCode: String? = null
        private set
    val pairingPort: Int? get() = pairing?.localPort

    init {
        File(dataDir, "app").mkdirs()
        keysFile.createNewFile()
        serve(server, ::session)
        mdns.registerService(ServiceInfo.create(CONNECT, serviceName, server.localPort, ""))
    }

    /** "Pair new device": a new code and a pairing port, announced until a phone pairs. */
    @Synchronized
    fun openPairing(): String {
        closePairing()
        val code = "%06d".format(random.nextInt(1_000_000))
        val socket = ServerSocket(0, 50, InetAddress.getByName(host))
        pairing = socket
        pairingCode = code
        serve(socket, ::pair)
        pairingService = ServiceInfo.create(PAIRING, serviceName, socket.localPort, "").also { mdns.registerService(it) }
        return code
    }

    @Synchronized
    fun closePairing() {
        pairingService?.let { mdns.unregisterService(it) }
        pairingService = null
        pairing?.close()
        pairing = null
        pairingCode = null
    }

    /** The names of the phones paired with this watch. */
    fun pairedNames(): List<String> = keysFile.readLines().filter { it.isNotBlank() }.map { it.substringAfter(' ') }

    /** Installs [apk] as pm does: a package that is there already needs "-r". */
    fun install(apk: File, replace: Boolean = true): String {
        // Any held package is replaced by a plain copy with no check of signer or version, unlike
        // Android, which refuses an update signed by another key or, without -d, one with a lower
        // versionCode.
        val app = Apk.read(apk) ?: return "Failure [INSTALL_PARSE_FAILED_NOT_APK]"
        val target = File(dataDir, "app/${app.pkg}/base.apk")
        if (target.exists() && !replace) return "Failure [INSTALL_FAILED_ALREADY_EXISTS]"
        target.parentFile.mkdirs()
        apk.copyTo(target, overwrite = true)
        return "Success"
    }

    override fun close() {
        closePairing()
        mdns.unregisterAllServices()
        mdns.close()
        server.close()
    }

    /** What aapt read from each held APK, kept until that file changes. */
    private val read = java.util.concurrent.ConcurrentHashMap<String, Pair<Long, Apk?>>()

    private fun installed(): Map<String, Apk> = File(dataDir, "app").listFiles().orEmpty().mapNotNull {
        val apk = File(it, "base.apk")
        val stamp = apk.lastModified() xor apk.length()
        read[apk.path]?.takeIf { (s, _) -> s == stamp }?.second ?: Apk.read(apk).also { a -> read[apk.path] = stamp to a }
    }.associateBy { it.pkg }

    private fun pair(socket: Socket) {
        val input = DataInputStream(socket.getInputStream().buffered())
        val output = DataOutputStream(socket.getOutputStream().buffered())
        val request = input.receive()
        val key = request.data.copyOfRange(0, maxOf(0, request.data.size - 32))
        val mac = request.data.copyOfRange(key.size, request.data.size)
        val code = pairingCode
        if (request.verb != "PAIR" || code == null || !pairingMac(code, key).contentEquals(mac)) {
            return output.send("REFUSED", "Wrong pairing code")
        }
        synchronized(this) { keysFile.appendText(Base64.getEncoder().encodeToString(key) + " " + request.arg + "\n") }
        output.send("OK")
        closePairing()
    }

    private fun session(socket: Socket) {
        val input = DataInputStream(socket.getInputStream().buffered())
        val output = DataOutputStream(socket.getOutputStream().buffered())
        val hello = input.receive()
        val nonce = ByteArray(32).also { random.nextBytes(it) }
        output.send("AUTH", data = nonce)
        val signed = input.receive().data
        val known = keysFile.readLines().any { it.substringBefore(' ') == Base64.getEncoder().encodeToString(hello.data) }
        val valid = known && runCatching {
            Signature.getInstance(SIGNATURE).run {
                initVerify(KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(hello.data)))
                update(nonce)
                verify(signed)
            }
        }.getOrDefault(false)
        if (!valid) return output.send("REFUSED", "This phone is not paired with the watch.")
        output.send("OK")
        while (true) {
            val request = runCatching { input.receive() }.getOrNull() ?: return
            when (request.verb) {
                "shell" -> output.send("OK", data = shell(request.arg).toByteArray())
                "pull" -> {
                    // Pull serves only the path /data/app/<package>/base.apk of held APKs, whereas
                    // a device lets adb pull any readable file.
                    val file = installed().values.firstOrNull { "/data/app/${it.pkg}/base.apk" == request.arg }?.file
                    if (file == null) output.send("FAIL", "remote object '${request.arg}' does not exist")
                    else output.send("OK", data = file.readBytes())
                }
                "install" -> {
                    val temp = File.createTempFile("install", ".apk").apply { writeBytes(request.data) }
                    val result = install(temp, replace = "-r" in request.arg.split(' '))
                    temp.delete()
                    if (result == "Success") output.send("OK", data = result.toByteArray()) else output.send("FAIL", result)
                }
                else -> output.send("FAIL", "unknown request ${request.verb}")
            }
        }
    }

    private fun shell(command: String): String {
        commands += command
        val words = command.trim().split(Regex("\\s+"))
        val arg = words.lastOrNull().orEmpty()
        val apps = installed()
        return when {
            // Only getprop with one name is answered; a bare getprop, which lists every property
            // on a device, gets the not-found reply, as does every command not matched here.
            words[0] == "getprop" && words.size == 2 -> props.getProperty(arg, "")
            // Only the held APKs are listed, none of the system packages a real watch reports.
            command.startsWith("pm list packages") ->
                apps.keys.filter { words.size < 4 || arg in it }.sorted().joinToString("\n") { "package:$it" }
            // This prints a small part of the real dumpsys output: just the package line,
            // versionCode and versionName.
            command.startsWith("dumpsys package ") -> apps[arg]?.let {
                "Packages:\n  Package [${it.pkg}]:\n    versionCode=${it.versionCode}\n    versionName=${it.versionName}"
            } ?: "Unable to find package: $arg"
            command.startsWith("pm path ") -> apps[arg]?.let { "package:/data/app/${it.pkg}/base.apk" } ?: ""
            else -> "/system/bin/sh: ${words[0]}: inaccessible or not found"
        }
    }

    private fun serve(socket: ServerSocket, handle: (Socket) -> Unit) = thread(isDaemon = true) {
        while (!socket.isClosed) {
            val client = runCatching { socket.accept() }.getOrNull() ?: break
            thread(isDaemon = true) { client.use { runCatching { handle(it) } } }
        }
    }

    companion object {
        const val CONNECT = "_adb-tls-connect._tcp.local."
        const val PAIRING = "_adb-tls-pairing._tcp.local."
        private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}

/** What Debian's aapt reads from an APK file. */
class Apk(val file: File, val pkg: String, val versionCode: Long, val versionName: String) {
    companion object {
        fun read(file: File): Apk? {
            if (!file.isFile) return null
            val process = ProcessBuilder("aapt", "dump", "badging", file.path).redirectErrorStream(true).start()
            val out = process.inputStream.bufferedReader().readText()
            if (process.waitFor() != 0) return null
            fun field(name: String) = Regex("$name='([^']*)'").find(out)?.groupValues?.get(1)
            return Apk(file, field("name") ?: return null, field("versionCode")?.toLongOrNull() ?: 0, field("versionName") ?: "")
        }
    }
}
