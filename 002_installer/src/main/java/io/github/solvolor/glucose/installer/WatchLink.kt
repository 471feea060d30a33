package io.github.solvolor.glucose.installer

import android.content.Context
import android.content.pm.PackageManager
import com.flyfishxu.kadb.Kadb
import com.flyfishxu.kadb.cert.KadbCert
import com.flyfishxu.kadb.cert.OkioFilePrivateKeyStore
import com.flyfishxu.kadb.exception.AdbAuthException
import com.flyfishxu.kadb.exception.AdbPairAuthException
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.Path.Companion.toOkioPath

/**
 * Talks to the watch **over Wi‑Fi ADB** and installs our packed packages there.
 *
 *  - Connects to `host:port` of the watch's wireless debugging.
 *  - **Identify phase (read‑only):** reads the watch's model/OS via `getprop` and checks
 *    which of our packages are installed. No install, no write.
 *  - **Install phase:** installs the bundled APKs after checking their package name and
 *    signing certificate.
 *  - **Every package is refused unless it is on [BUNDLED]** — a hard allowlist baked
 *    in at build.
 *
 * IO uses blocking `Kadb`/`okio`, so run everything off the main thread.
 */
object WatchLink {

    // The ADB key store is configured once and kept in the app's files directory.
    private var keyReady = false

    /** Call once with a Context before connect/install. Idempotent. */
    fun setUp(context: Context) {
        // The key store is configured only once per process. The key file lives in filesDir, so
        // the same key is reused across launches.
        if (keyReady) return
        val keyFile = File(context.filesDir, "installer-adbkey.pem")
        KadbCert.configure(OkioFilePrivateKeyStore(keyFile.toOkioPath()))
        keyReady = true
    }

    /**
     * Pair with the watch using its pairing port and 6-digit pairing code.
     */
    suspend fun pair(host: String, port: Int, code: String) {
        // Checked before any network call, e.g. "12345" or "12a456" throws
        // IllegalArgumentException.
        require(code.length == 6 && code.all { it.isDigit() }) { "The pairing code must be 6 digits." }
        Kadb.pair(host, port, code, PHONE_NAME)
    }

    /**
     * Read-only identify: the watch's build properties and which of our packages are installed.
     */
    suspend fun identify(host: String, port: Int): WatchInfo = withContext(Dispatchers.IO) {
        Kadb.create(host, port, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS).use { w ->
            WatchInfo(
                prop(w, "ro.product.manufacturer"),
                prop(w, "ro.product.model"),
                prop(w, "ro.product.device"),
                prop(w, "ro.build.version.release"),
                prop(w, "ro.build.version.sdk"),
                prop(w, "ro.build.characteristics"),
                prop(w, "ro.product.cpu.abi"),
                prop(w, "ro.serialno"),
                installedVersion(w, APP_PACKAGE),
                installedVersion(w, FACE_PACKAGE),
            )
        }
    }

    /**
     * Confirm we're truly paired: connect with short timeouts and run a READ-ONLY command.
     *
     * @return `true` if the command ran, `false` on an authentication refusal, or `null`
     *     if the check could not run for any other reason.
     */
    suspend fun isPaired(host: String, port: Int): Boolean? = withContext(Dispatchers.IO) {
        try {
            // Shorter than CONNECT_TIMEOUT_MS/READ_TIMEOUT_MS so the check answers quickly when
            // the watch is unreachable.
            Kadb.create(host, port, 5_000, 8_000).use { w ->
                read(w, "getprop ro.product.model")
            }
            true
        } catch (e: AdbPairAuthException) {
            false
        } catch (e: AdbAuthException) {
            false
        } catch (e: Exception) {
            null
        }
    }

    /**
     * **Save a copy to Downloads** — for each bundled package installed on the watch, finds
     * its APK files ([read] of `pm path`), pulls them to this phone and saves them to
     * Downloads. Split packages save every split with a `-partN` suffix.
     *
     * A package that is installed but has no files listed throws ([IllegalStateException]).
     * IO — call off the main thread.
     * @return the filenames written to Downloads.
     */
    suspend fun saveCopies(context: Context, host: String, port: Int): List<String> =
        withContext(Dispatchers.IO) {
            val saved = mutableListOf<String>()
            Kadb.create(host, port, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS).use { w ->
                for (b in BUNDLED) {
                    // Packages not installed on the watch are skipped silently.
                    val version = installedVersion(w, b.pkg) ?: continue
                    // pm path prints one "package:/path/to.apk" line per APK file, so a split
                    // package gives several lines.
                    val paths = read(w, "pm path ${b.pkg}").lines().map { it.trim() }
                        .filter { it.startsWith("package:") }
                        .map { it.removePrefix("package:") }
                    if (paths.isEmpty()) {
                        throw IllegalStateException("Could not find the ${b.label} files on the watch.")
                    }
                    paths.forEachIndexed { i, remote ->
                        val part = if (i == 0) "" else "-part${i + 1}"
                        // For version 1.2, the app gives "ClearBG-1.2-app.apk", then
                        // "ClearBG-1.2-app-part2.apk" for the next split.
                        val name = "ClearBG-$version-${b.fileLabel}$part.apk"
                        val local = File(context.cacheDir, name)
                        // The cache copy is deleted whether the pull or save succeeds or throws.
                        try {
                            w.pull(local, remote)
                            // A zero-length pull is treated as a failure rather than saved.
                            if (local.length() <= 0L) {
                                throw IllegalStateException("The copy of $name is empty.")
                            }
                            PhoneDownloads.save(context, local, name)
                            // Only names actually saved are added. A throw aborts the remaining
                            // packages and returns nothing.
                            saved += name
                        } finally {
                            local.delete()
                        }
                    }
                }
            }
            saved
        }

    private const val APP_PACKAGE = "com.example.glucose"
    private const val FACE_PACKAGE = "com.example.glucose.watchface"
    private const val PHONE_NAME = "ClearBG Installer"

    /** SHA-256 of the signing certificate every bundled APK must carry. */
    private const val GLUCOSE_CERT_SHA256 = "44521be5d3bd31d40a72c81264cc2c75ab0338a702843f517bb5ebd154efb1bd"

    /** Connect/IO timeouts (ms). */
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 15_000

    /** Read‑only command prefixes — never write/change anything. */
    private val READ_ONLY = listOf("getprop ", "pm list packages ", "dumpsys package ", "pm path ")

    /**
     * pkg is matched against the watch and the APK, asset names the file under assets, and
     * fileLabel is used in saved file names.
     */
    data class Bundled(val pkg: String, val label: String, val asset: String, val fileLabel: String)

    /**
     * The ONLY packages we ever install. A hard allowlist baked into the build, so this
     * class never becomes a general sideloader for third‑party apps.
     */
    val BUNDLED = listOf(
        Bundled("com.example.glucose", "ClearBG Watch app", "glucose-app.apk", "app"),
        Bundled("com.example.glucose.watchface", "ClearBG Watch Face", "glucose-watchface.apk", "watchface"),
    )

    /**
     * True when the watch reports API 33 (Wear OS 4) or newer. Used to report the watch
     * face as not supported, and to skip it when updating.
     */
    internal fun faceSupported(w: Kadb): Boolean =
        (read(w, "getprop ro.build.version.sdk").toIntOrNull() ?: 0) >= 33

    enum class Action { INSTALL, UPDATE, SAME, WATCH_IS_NEWER, NOT_SUPPORTED }

    /** A check result for one package: install, update, same version, watch-newer, or
     *  needs-newer-watch. */
    data class PlanItem(
        val bundled: Bundled,
        val onWatchName: String?,   // null = not installed
        val onWatchCode: Long?,
        val newName: String,
        val newCode: Long,
        val action: Action,
    )

    /**
     * Check the watch against our packed versions (read-only, no install). For each
     * bundled package, compares the packed `versionCode` with the one on the watch to pick
     * INSTALL / UPDATE / SAME / WATCH_IS_NEWER, and reports the watch face as NOT_SUPPORTED
     * on a watch that is too old. IO — call off the main thread.
     */
    suspend fun checkUpdate(context: Context, host: String, port: Int): List<PlanItem> =
        withContext(Dispatchers.IO) {
            val plan = mutableListOf<PlanItem>()
            Kadb.create(host, port, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS).use { w ->
                // READ-ONLY: only decides whether the watch face is reported as NOT_SUPPORTED.
                val supported = faceSupported(w)
                for (b in BUNDLED) {
                    check(b in BUNDLED) { "Blocked: not an allowed package." }
                    val inFile = File(context.cacheDir, b.asset)
                    // getPackageArchiveInfo needs a file path, so the asset is copied into the
                    // cache first. The copy is always deleted in the finally below.
                    context.assets.open(b.asset).use { input -> inFile.outputStream().use { input.copyTo(it) } }
                    try {
                        val info = context.packageManager.getPackageArchiveInfo(inFile.path, PackageManager.GET_SIGNING_CERTIFICATES)
                            ?: throw IllegalStateException("The packed ${b.label} file is damaged.")
                        check(info.packageName == b.pkg) { "Blocked: the packed ${b.label} file is the wrong app." }
                        // Integrity: refuse ANY asset not signed with the official Clear BG key.
                        // (API ≥28: signingInfo/apkContentsSigners.)
                        val signers = info.signingInfo?.apkContentsSigners ?: emptyArray()
                        // An empty signer list is rejected first because none {} on an empty array
                        // is true. Every signer, not just one, must hash to GLUCOSE_CERT_SHA256.
                        check(signers.isNotEmpty() &&
                            signers.none { sha256(it.toByteArray()) != GLUCOSE_CERT_SHA256 }) {
                            "Blocked: the packed ${b.label} file is not signed with the ClearBG Watch key."
                        }
                        val newCode = info.longVersionCode
                        val newName = info.versionName ?: "?"

                        val onName = installedVersion(w, b.pkg)
                        val onCode = if (onName != null) installedVersionCode(w, b.pkg) else null
                        val action = when {
                            // NOT_SUPPORTED is tested before INSTALL so the watch face on an old
                            // watch is never planned as an install.
                            b.pkg == FACE_PACKAGE && !supported -> Action.NOT_SUPPORTED
                            onName == null -> Action.INSTALL
                            // An installed package whose versionCode can't be read stops the whole
                            // check rather than guessing an action.
                            onCode == null -> throw IllegalStateException("Could not read the ${b.label} version on the watch.")
                            newCode > onCode -> Action.UPDATE
                            newCode == onCode -> Action.SAME
                            else -> Action.WATCH_IS_NEWER
                        }
                        plan += PlanItem(b, onName, onCode, newName, newCode, action)
                    } finally { inFile.delete() }
                }
            }
            plan
        }

    /**
     * Update — App and Watch Face — in one session. A package not on the watch is
     * installed; one with an older versionCode is updated; one with the same or a newer
     * versionCode is skipped. The watch face is skipped on a watch that is too old.
     * Verifies each asset (package name, certificate) and confirms the watch afterwards
     * (its versionCode must equal the bundle's). Returns the labels actually installed or
     * updated. Any failure stops the run. IO — off the main thread.
     */
    suspend fun runUpdate(context: Context, host: String, port: Int, progress: (String) -> Unit): List<String> =
        withContext(Dispatchers.IO) {
            val results = mutableListOf<String>()
            Kadb.create(host, port, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS).use { w ->
                val supported = faceSupported(w)
                for (b in BUNDLED) {
                    // The skip happens before the asset is copied, so nothing is written to the
                    // cache for an unsupported face.
                    if (b.pkg == FACE_PACKAGE && !supported) {
                        progress("${b.label}: needs Wear OS 4 or newer. Skipped.")
                        continue
                    }
                    check(b in BUNDLED) { "Blocked: not an allowed package." }
                    val inFile = File(context.cacheDir, b.asset)
                    // getPackageArchiveInfo and install() both need a real file, so the asset is
                    // copied into the cache first. The copy is deleted in the finally below.
                    context.assets.open(b.asset).use { input -> inFile.outputStream().use { input.copyTo(it) } }
                    try {
                        val info = context.packageManager.getPackageArchiveInfo(inFile.path, PackageManager.GET_SIGNING_CERTIFICATES)
                            ?: throw IllegalStateException("The packed ${b.label} file is damaged.")
                        check(info.packageName == b.pkg) { "Blocked: the packed ${b.label} file is the wrong app." }
                        // Integrity: refuse ANY asset not signed with the official Clear BG key (so a
                        // tampered asset can't reach the install below).
                        // (API ≥28: signingInfo/apkContentsSigners.)
                        val signers = info.signingInfo?.apkContentsSigners ?: emptyArray()
                        // An empty signer list is rejected first because none {} on an empty array
                        // is true. Every signer, not just one, must hash to GLUCOSE_CERT_SHA256,
                        // so nothing reaches install() otherwise.
                        check(signers.isNotEmpty() &&
                            signers.none { sha256(it.toByteArray()) != GLUCOSE_CERT_SHA256 }) {
                            "Blocked: the packed ${b.label} file is not signed with the ClearBG Watch key."
                        }
                        val newCode = info.longVersionCode
                        val newName = info.versionName ?: "?"

                        val onName = installedVersion(w, b.pkg)
                        val onCode = if (onName != null) installedVersionCode(w, b.pkg) else null
                        if (onName == null) {
                            progress("Installing ${b.label} $newName…")
                            w.install(inFile)
                        } else {
                            if (onCode == null) {
                                throw IllegalStateException("Could not read the ${b.label} version on the watch. Stopped.")
                            }
                            // Equal or newer on the watch is skipped. The continue still runs the
                            // finally, so the cached copy is deleted.
                            if (newCode <= onCode) {
                                progress("${b.label}: already $onName. Skipped.")
                                continue
                            }
                            progress("Updating ${b.label} $onName → $newName…")
                            // "-r" replaces the existing package in place instead of failing
                            // because it is already installed.
                            w.install(inFile, "-r")
                        }
                        // Confirmation reads dumpsys again after install. A mismatch, including an
                        // unreadable code (null), stops the run.
                        val after = installedVersionCode(w, b.pkg)
                        if (after != newCode) {
                            throw IllegalStateException("The watch did not confirm ${b.label} $newName. Stopped.")
                        }
                        results += "${b.label} $newName"
                        progress("✅ ${b.label} $newName")
                    } finally { inFile.delete() }
                }
            }
            results
        }

    /**
     * Lowercase hex SHA-256 of a certificate's raw bytes, compared with [GLUCOSE_CERT_SHA256].
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** Installed package's versionCode, or null if it can't be found. */
    private fun installedVersionCode(w: Kadb, pkg: String): Long? {
        val dump = read(w, "dumpsys package $pkg")
        // Takes the first versionCode= in the dump and only its digits, e.g. "versionCode=42
        // minSdk=30" gives 42.
        return Regex("""versionCode=(\d+)""").find(dump)?.groupValues?.get(1)?.toLongOrNull()
    }

    /** Installed human versionName, or null if not installed. */
    private fun installedVersion(w: Kadb, pkg: String): String? {
        val list = read(w, "pm list packages $pkg")
        // pm list packages filters by substring, so "com.example.glucose" also lists
        // "package:com.example.glucose.watchface". Only an exact whole-line match counts as
        // installed.
        if (list.lines().none { it.trim() == "package:$pkg" }) return null
        val dump = read(w, "dumpsys package $pkg")
        // An installed package with no versionName line still yields a non-null label, so callers
        // treat it as installed.
        return dump.lines().firstOrNull { it.trim().startsWith("versionName=") }
            ?.substringAfter("versionName=")?.trim() ?: "installed (version unknown)"
    }

    /** READ-ONLY guard — refuses anything that isn't on the read allowlist. */
    private fun read(w: Kadb, command: String): String {
        // Prefixes end in a space, so a command must carry an argument after the allowed verb.
        check(READ_ONLY.any { command.startsWith(it) }) { "Blocked: not a read-only command" }
        return w.shell(command).output.trim()
    }

    /**
     * Passes through read(), so the "getprop " prefix keeps it on the allowlist.
     */
    private fun prop(w: Kadb, name: String): String = read(w, "getprop $name")

}
