package io.github.solvolor.glucose

import android.content.SharedPreferences

/**
 * Reads from the Dexcom Share API. Caches the session id and
 * re-authenticates once if the server rejects it.
 */
class DexcomSource(
    private val username: String,
    private val password: String,
    private val region: String,
    private val store: SharedPreferences,
) : GlucoseSource {
    override fun fetch(): List<Reading> {
        val dex = DexcomShare(username, password, region)
        var session = store.getString(KEY_SESSION, null)
        return try {
            // A missing cached id reuses the session-error path below; its code must contain
            // "Session" to match.
            if (session == null) throw DexcomException("SessionIdNotFound", "No session")
            dex.readings(session, minutes = 180, maxCount = 36) // 3 h at 5-min cadence
        } catch (e: DexcomException) {
            // Only session errors trigger one login; the retry isn't caught, so a second failure
            // propagates.
            if (!e.code.contains("Session", ignoreCase = true)) throw e
            // Session expired/invalid: log in once and retry with a fresh id.
            session = dex.login()
            store.edit().putString(KEY_SESSION, session).apply()
            dex.readings(session, minutes = 180, maxCount = 36)
        }
    }

    companion object { private const val KEY_SESSION = "session" }
}
