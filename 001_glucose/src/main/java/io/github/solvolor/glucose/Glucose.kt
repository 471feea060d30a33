package io.github.solvolor.glucose

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import androidx.wear.tiles.TileService
import androidx.wear.watchface.complications.datasource.ComplicationDataSourceUpdateRequester
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray

/**
 * Shared state and logic across the app, the watch-face complications,
 * and the background update worker.
 *
 * Everything persists in one SharedPreferences file.
 */
object Glucose {

    private const val PREFS = "glucose"

    internal fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun source(ctx: Context): String = prefs(ctx).getString("source", "dexcom") ?: "dexcom"
    fun username(ctx: Context): String = prefs(ctx).getString("username", "") ?: ""
    fun region(ctx: Context): String = prefs(ctx).getString("region", "us") ?: "us"
    fun useMmol(ctx: Context): Boolean = prefs(ctx).getBoolean("mmol", false)

    /**
     * The stored password. Encrypted at rest (see [Secret]). A legacy
     * plaintext value is migrated to encrypted storage on first read.
     */
    fun password(ctx: Context): String {
        val p = prefs(ctx)
        val enc = p.getString("password", null)
        // A plaintext value is returned as read while its encrypted copy is written. Later reads
        // decrypt password_enc, and an empty string means no password.
        if (enc != null) {
            // Migrate: re-store encrypted, drop the plaintext.
            p.edit().putString("password_enc", Secret.encrypt(enc)).remove("password").apply()
            return enc
        }
        return p.getString("password_enc", null)?.let { Secret.decrypt(it) } ?: ""
    }

    /** True once the user has stored a login. */
    fun hasLogin(ctx: Context): Boolean {
        // Nightscout only needs the first credential field; the second is optional.
        return if (source(ctx) == "nightscout") {
            // Nightscout counts as logged in without a password. Other sources need both fields.
            username(ctx).isNotBlank()
        } else {
            username(ctx).isNotBlank() && password(ctx).isNotBlank()
        }
    }

    /** Demo data mode: shows simulated readings so the app can be tried
     *  without an account. */
    fun isDemo(ctx: Context): Boolean = prefs(ctx).getBoolean("demo", false)
    fun setDemo(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("demo", on).apply()

    /** True when the app can show readings — either a real login or demo mode. */
    fun isReady(ctx: Context): Boolean = isDemo(ctx) || hasLogin(ctx)

    fun saveLogin(ctx: Context, source: String, user: String, pass: String, region: String) {
        val ed = prefs(ctx).edit()
        ed.putBoolean("demo", false) // logging in exits demo mode
            .putString("source", source)
            .putString("username", user.trim())
            .putString("password_enc", Secret.encrypt(pass)).remove("password") // encrypt at rest
            .putString("region", region)
            .remove("session").remove("history").remove("r_time")
        // Wipe any LibreLinkUp auth from a previous account.
        for (k in listOf("llu_token", "llu_expires", "llu_base", "llu_account", "llu_patient")) ed.remove(k)
        ed.apply()
    }

    fun setMmol(ctx: Context, mmol: Boolean) = prefs(ctx).edit().putBoolean("mmol", mmol).apply()

    // ---- Alert thresholds (the low/high lines) ----
    // Defaults are 70/180. Users can change these only within the safety
    // bands — see LOW_RANGE/HIGH_RANGE.

    const val DEFAULT_LOW = 70
    const val DEFAULT_HIGH = 180

    /** Speak each reading aloud when the app is opened. On by default;
     *  toggled from settings. */
    fun speakOnOpen(ctx: Context): Boolean = prefs(ctx).getBoolean("speak_on_open", true)
    fun setSpeakOnOpen(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("speak_on_open", on).apply()

    // Safety bands: a low line between 55 and 100 and a high line between
    // 120 and 300. Settings clamp to these ranges.
    val LOW_RANGE = 55..100
    val HIGH_RANGE = 120..300

    // A reading this low is always reported as urgent, regardless of the low-line setting.
    const val URGENT_LOW = 55

    /**
     * Clamped on read as well as on write, so an out-of-band stored value never reaches the
     * display logic.
     */
    fun lowLimit(ctx: Context): Int = prefs(ctx).getInt("low_limit", DEFAULT_LOW).coerceIn(LOW_RANGE)
    fun highLimit(ctx: Context): Int = prefs(ctx).getInt("high_limit", DEFAULT_HIGH).coerceIn(HIGH_RANGE)

    fun setLowLimit(ctx: Context, v: Int) =
        prefs(ctx).edit().putInt("low_limit", v.coerceIn(LOW_RANGE)).apply()
    fun setHighLimit(ctx: Context, v: Int) =
        prefs(ctx).edit().putInt("high_limit", v.coerceIn(HIGH_RANGE)).apply()

    /**
     * Piecewise-linear watch-face display value. Maps the user's chosen
     * low/high lines onto fixed anchors on the face:
     *   ≤40 → 40, the low line → 70, the high line → 180, ≥400 → 400.
     * Below the low line the mapped value is pinned just below 70; above the
     * high line it is pinned just above 180. In-between values interpolate
     * from the low line to the high line.
     */
    fun faceValue(ctx: Context, mgdl: Int): Float {
        val low = lowLimit(ctx).toFloat()
        val high = highLimit(ctx).toFloat()
        val v = mgdl.toFloat()
        return when {
            // Readings under 40 count as 40. With the low line at 80, a reading of 60 maps to 40 +
            // 20/40·30 = 55. The cap keeps any below-line value off the 70 anchor.
            v < low -> faceValueMap(v.coerceAtLeast(40f), 40f, low, 40f, 70f).coerceAtMost(69.9f)
            // Mirror of the low side: readings over 400 count as 400, and the floor keeps them
            // strictly above the 180 anchor.
            v > high -> faceValueMap(v.coerceAtMost(400f), high, 400f, 180f, 400f).coerceAtLeast(180.1f)
            else -> faceValueMap(v, low, high, 70f, 180f)
        }
    }

    private fun faceValueMap(
        v: Float, a1: Float, a2: Float, b1: Float, b2: Float,
    ): Float {
        return b1 + (v - a1) / (a2 - a1) * (b2 - b1)
    }

    // ---- Disclaimer ----

    fun disclaimerAccepted(ctx: Context): Boolean = prefs(ctx).getBoolean("disclaimer_ok", false)
    fun acceptDisclaimer(ctx: Context) =
        prefs(ctx).edit().putBoolean("disclaimer_ok", true).apply()

    /** Build the currently selected source from stored credentials. */
    internal fun makeSource(ctx: Context): GlucoseSource {
        val p = prefs(ctx)
        // Any unrecognised source value falls back to Dexcom, matching the default in source().
        return when (source(ctx)) {
            "libre" -> LibreSource(username(ctx), password(ctx), p)
            "nightscout" -> NightscoutSource(username(ctx), password(ctx))
            else -> DexcomSource(username(ctx), password(ctx), region(ctx), p)
        }
    }

    fun sourceName(ctx: Context): String = when {
        isDemo(ctx) -> "Demo (SIMULATED — NOT REAL)"
        source(ctx) == "libre" -> "FreeStyle Libre"
        source(ctx) == "nightscout" -> "Nightscout"
        else -> "Dexcom"
    }

    fun cached(ctx: Context): Reading? {
        if (isDemo(ctx)) return DemoReadings.latest()
        val p = prefs(ctx)
        val t = p.getLong("r_time", 0L)
        // An r_time of 0 means no reading has been saved.
        if (t == 0L) return null
        return Reading(t, p.getInt("r_mgdl", 0), p.getString("r_trend", "None") ?: "None")
    }

    /** Recent readings, newest first. */
    fun history(ctx: Context): List<Reading> {
        if (isDemo(ctx)) return DemoReadings.history()
        val raw = prefs(ctx).getString("history", null) ?: return emptyList()
        // Unparseable stored history yields an empty list instead of an exception.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map {
                val o = arr.getJSONArray(it)
                Reading(o.getLong(0), o.getInt(1), o.getString(2))
            }
        }.getOrDefault(emptyList())
    }

    internal fun save(ctx: Context, list: List<Reading>) {
        // Throws on an empty list. The list is assumed newest first, so its first item becomes the
        // cached current reading.
        val newest = list.first()
        val arr = JSONArray()
        list.forEach { arr.put(JSONArray().put(it.time).put(it.mgdl).put(it.trend)) }
        prefs(ctx).edit()
            .putLong("r_time", newest.time)
            .putInt("r_mgdl", newest.mgdl)
            .putString("r_trend", newest.trend)
            .putString("history", arr.toString())
            .putLong("last_fetch", System.currentTimeMillis())
            .apply()
    }

    /** Change since the first reading at least four (and at most eleven)
     *  minutes older than the newest. */
    fun delta(ctx: Context): String {
        val h = history(ctx)
        if (h.size < 2) return ""
        // The newest is compared with the first reading at least 4 min older. If that one is more
        // than 11 min older, no delta is shown. For example, 120 now and 112 five minutes earlier
        // gives "+8", or "+0.4" in mmol/L (8 / 18.0182).
        val old = h.drop(1).firstOrNull { h[0].time - it.time >= 4 * 60_000L }
            ?: return ""
        if (h[0].time - old.time > 11 * 60_000L) return "" // too far apart to trust
        val diff = h[0].mgdl - old.mgdl
        return if (useMmol(ctx)) "%+.1f".format(diff / 18.0182) else "%+d".format(diff)
    }

    private val lock = Mutex()

    /**
     * Fetch the current reading, at most once every ~30 s unless forced.
     * Returns the cached value when it is fresh enough or the fetch fails.
     */
    suspend fun refresh(ctx: Context, force: Boolean = false, throwErrors: Boolean = false): Reading? =
        withContext(Dispatchers.IO) {
            if (isDemo(ctx)) return@withContext DemoReadings.latest()
            // Fetches are serialised so that concurrent callers see the last_fetch written by the
            // first one and skip a second network call. Demo mode returns before taking the lock.
            lock.withLock {
                val fresh = cached(ctx)
                val p = prefs(ctx)
                val age = System.currentTimeMillis() - p.getLong("last_fetch", 0L)
                // A forced refresh bypasses only this 30 s throttle. Without a login, the cached
                // reading is still returned.
                if (!force && age < 30_000L) return@withContext fresh
                if (!hasLogin(ctx)) return@withContext fresh
                try {
                    val list = makeSource(ctx).fetch()
                    // An empty result still stamps last_fetch, so the throttle applies to a source
                    // with nothing new. save() needs a non-empty list.
                    if (list.isNotEmpty()) save(ctx, list)
                    else p.edit().putLong("last_fetch", System.currentTimeMillis()).apply()
                    (list.firstOrNull() ?: fresh)
                } catch (e: Exception) {
                    // Errors are rethrown only on request. Otherwise the caller gets the last
                    // cached reading, which may be null.
                    if (throwErrors) throw e
                    fresh
                }
            }
        }

    fun arrow(trend: String): String = when (trend) {
        "DoubleUp" -> "↑↑"
        "SingleUp" -> "↑"
        "FortyFiveUp" -> "↗"
        "Flat" -> "→"
        "FortyFiveDown" -> "↘"
        "SingleDown" -> "↓"
        "DoubleDown" -> "↓↓"
        else -> ""
    }

    fun trendWords(trend: String): String = when (trend) {
        "DoubleUp" -> "rising fast"
        "SingleUp" -> "rising"
        "FortyFiveUp" -> "rising slowly"
        "Flat" -> "steady"
        "FortyFiveDown" -> "falling slowly"
        "SingleDown" -> "falling"
        "DoubleDown" -> "falling fast"
        else -> "no trend"
    }

    /** Below 55 is always urgent; the low/high chosen by the user are just
     *  the ordinary in-range boundaries. */
    fun status(ctx: Context, mgdl: Int): String = when {
        // The urgent check comes first. Since the low line can be as low as 55, this order keeps
        // readings under 55 labelled urgent.
        mgdl < URGENT_LOW -> "URGENT LOW"
        mgdl < lowLimit(ctx) -> "LOW"
        mgdl > highLimit(ctx) -> "HIGH"
        else -> "In range"
    }

    fun color(ctx: Context, mgdl: Int): Int = when {
        // There is no separate urgent colour. Anything under the low line is red.
        mgdl < lowLimit(ctx) -> 0xFFFF4D4D.toInt()
        mgdl > highLimit(ctx) -> 0xFFFFC107.toInt()
        else -> 0xFF3DDC84.toInt()
    }

    fun format(ctx: Context, mgdl: Int): String =
        if (useMmol(ctx)) "%.1f".format(mgdl / 18.0182) else mgdl.toString()

    /**
     * A reading stamped in the future counts as 0 minutes old.
     */
    fun minutesAgo(r: Reading): Long =
        ((System.currentTimeMillis() - r.time) / 60_000).coerceAtLeast(0)

    /** One natural sentence: value, status, trend and age. */
    fun sentence(ctx: Context, r: Reading): String {
        // Makes an mmol/L value like "5.6" read as "5 point 6" when spoken.
        val value = format(ctx, r.mgdl).replace(".", " point ")
        val min = minutesAgo(r)
        val age = when (min) {
            0L -> "just now"
            1L -> "1 minute ago"
            else -> "$min minutes ago"
        }
        val base = "Glucose $value, ${status(ctx, r.mgdl).lowercase()}, ${trendWords(r.trend)}. " +
            "Updated $age."
        return if (isDemo(ctx)) "Simulated reading, not real. $base" else base
    }

    /** Ask the watch face to redraw now rather than at its next scheduled
     *  update. */
    fun updateWatchFace(ctx: Context) {
        for (cls in listOf(GlucoseComplicationService::class.java, GlucoseGraphService::class.java)) {
            ComplicationDataSourceUpdateRequester.create(
                ctx,
                ComponentName(ctx, cls),
            ).requestUpdateAll()
        }
        // And the Wear tiles. Best-effort: failures are ignored.
        runCatching {
            TileService.getUpdater(ctx)
                .requestUpdate(ClearBGTileService::class.java)
        }
    }

    fun scheduleNext(ctx: Context, r: Reading?) {
        val wm = WorkManager.getInstance(ctx)
        // Aim a one-shot job for just after the next expected reading (five
        // minutes after the last one plus a margin), kept between one and ten
        // minutes away. Without a reading, check again in five minutes.
        val next = if (r == null) {
            TimeUnit.MINUTES.toMillis(5)
        } else {
            (r.time + TimeUnit.MINUTES.toMillis(5) + 20_000 - System.currentTimeMillis())
                .coerceIn(60_000L, TimeUnit.MINUTES.toMillis(10))
        }
        // REPLACE keeps a single pending one-shot job, so repeated calls reschedule it rather than
        // pile up.
        wm.enqueueUniqueWork(
            "next-reading",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.Builder(UpdateWorker::class.java)
                .setInitialDelay(next, TimeUnit.MILLISECONDS)
                .build()
        )
        // Plus a slow periodic backup in case a chained job is ever dropped.
        wm.enqueueUniquePeriodicWork(
            "backup",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(
                UpdateWorker::class.java, 15, TimeUnit.MINUTES
            ).build(),
        )
    }
}
