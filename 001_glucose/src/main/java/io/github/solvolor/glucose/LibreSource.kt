/*
 * Fetches recent glucose readings from LibreLinkUp and keeps the session in SharedPreferences
 * under the llu_ keys. fetch logs in when the cached token is missing or near expiry, finds the
 * patient id, and requests that patient's graph. A 401 or 403 from getJson comes back as null,
 * which triggers one more login and a single retry. The graph points and the current measurement
 * are parsed into Readings, then trimmed to three hours, de-duplicated and sorted newest first.
 */
package io.github.solvolor.glucose

import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Reads glucose readings from the LibreLinkUp follow API. Logs in and caches the token,
 * base URL, account hash and patient id in [store]; a 401/403 response means re-login.
 */
class LibreSource(private val email: String, private val password: String, private val store: SharedPreferences) : GlucoseSource {
    private val defaultBase = "https://api.libreview.io"
    private fun baseHeaders() = mapOf(
        "product" to "llu.android",
        "version" to "4.16.0",
        "cache-control" to "no-cache",
    )
    private fun authHeaders(): Map<String, String> {
        val token = "Bearer " + store.getString("llu_token", "")
        val account = store.getString("llu_account", "") ?: ""
        return baseHeaders() + mapOf(
            "Authorization" to token,
            "Account-Id" to account,
        )
    }

    private fun base() = store.getString("llu_base", defaultBase) ?: defaultBase

    /**
     * The base that finally answers without a redirect is the one saved, so later calls go to the
     * regional host.
     */
    private fun login(base: String = base(), hops: Int = 0) {
        val body = JSONObject().put("email", email).put("password", password).toString()
        val (status, text) = Http.request("$base/llu/auth/login", "POST", body, baseHeaders())
        val json = try { JSONObject(text) } catch (_: Throwable) { throw SourceException("Libre login failed ($status).") }
        val loginStatus = json.optInt("status", -1)
        val d = json.optJSONObject("data")
        // The server may redirect to a regional host; follow at most two hops.
        if (d != null && d.optBoolean("redirect", false) && hops < 2) {
            val region = d.optString("region")
            login("https://api-$region.libreview.io", hops + 1)
            return
        }
        // A status of 0 means success. Codes 2 and 4 get fixed messages, and any other code uses
        // the server's error message when it is not blank.
        if (loginStatus != 0) {
            throw SourceException(
                when (loginStatus) {
                    2 -> "Libre login failed. Check your LibreLinkUp email and password."
                    4 -> "Open the LibreLinkUp app on your phone and accept the terms, then try again."
                    else -> json.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
                        ?: "Libre login failed (status $loginStatus)."
                }
            )
        }
        val authTicket = d?.optJSONObject("authTicket") ?: throw SourceException("Libre login failed.")
        val user = d.optJSONObject("user")
        val userId = user?.optString("id") ?: ""
        // The expiry arrives in seconds and is stored in milliseconds. Removing the cached patient
        // id makes patientId ask again under the new session.
        store.edit()
            .putString("llu_base", base)
            .putString("llu_token", authTicket.optString("token"))
            .putLong("llu_expires", authTicket.optLong("expires") * 1000)
            .putString("llu_account", Http.sha256(userId)) // sha-256 of user id, not the raw id
            .remove("llu_patient")
            .apply()
    }

    private fun getJson(path: String): JSONObject? {
        val (status, text) = Http.request(base() + path, headers = authHeaders())
        // Null here means the session was rejected, so callers log in again instead of failing
        // outright.
        if (status == 401 || status == 403) return null
        if (status !in 200..299) throw SourceException("Libre error $status.")
        return JSONObject(text)
    }

    /**
     * Only the first connection is used. Its id is cached until the next login clears it.
     */
    private fun patientId(): String {
        store.getString("llu_patient", null)?.let { return it }
        val list = getJson("/llu/connections") ?: throw SourceException("Libre session expired.")
        val arr = list.optJSONArray("data") ?: throw SourceException("Libre session expired.")
        if (arr.length() == 0) throw SourceException("No one shares with this LibreLinkUp account yet. In the Libre app, share with this account first.")
        return arr.getJSONObject(0).optString("patientId").also { store.edit().putString("llu_patient", it).apply() }
    }

    override fun fetch(): List<Reading> {
        // The token is renewed 60 seconds before its stored expiry, so it does not lapse
        // mid-request.
        if (store.getString("llu_token", null) == null || System.currentTimeMillis() > store.getLong("llu_expires", 0) - 60_000) login()
        // runCatching also swallows failures from patientId, so any error there falls through to
        // one re-login and retry. Errors on the retry propagate.
        var graph = runCatching { getJson("/llu/connections/${patientId()}/graph") }.getOrNull()
        if (graph == null) { login(); graph = getJson("/llu/connections/${patientId()}/graph") ?: throw SourceException("Libre login failed.") }
        val data = graph.optJSONObject("data") ?: return emptyList()

        val out = ArrayList<Reading>()
        data.optJSONArray("graphData")?.let { arr ->
            for (i in 0 until arr.length()) arr.getJSONObject(i).let { parse(it, false)?.let(out::add) }
        }
        data.optJSONObject("connection")?.optJSONObject("glucoseMeasurement")?.let { parse(it, true)?.let(out::add) }
        // The cutoff is 3 × 60 × 60 × 1000 = 10,800,000 ms before now.
        val cutoff = System.currentTimeMillis() - 3 * 60 * 60 * 1000
        // Times are grouped into 30-second buckets counted from the epoch, and the first entry in
        // list order wins. A graph point therefore displaces the current measurement when both
        // fall in the same bucket.
        return out.filter { it.time >= cutoff }.distinctBy { it.time / 30_000 }.sortedByDescending { it.time }
    }

    private fun parse(o: JSONObject, withTrend: Boolean): Reading? {
        // ValueInMgPerDl is preferred, with Value as the fallback. If neither is present, the
        // result is -1 and the entry is dropped.
        val mgdl = o.optInt("ValueInMgPerDl", o.optInt("Value", -1))
        if (mgdl <= 0) return null
        val ts = o.optString("FactoryTimestamp").takeIf { it.isNotBlank() } ?: return null
        // SimpleDateFormat is not thread-safe, so each thread gets its own instance. Timestamps
        // are read as UTC.
        val time = runCatching { FACTORY.get()!!.parse(ts)!!.time }.getOrNull() ?: return null
        // Only the current measurement carries a trend. Arrow codes 1 to 5 map to trend names, and
        // anything else becomes "None".
        val trend = if (withTrend) when (o.optInt("TrendArrow", 0)) {
            1 -> "SingleDown"; 2 -> "FortyFiveDown"; 3 -> "Flat"; 4 -> "FortyFiveUp"; 5 -> "SingleUp"; else -> "None"
        } else "None"
        return Reading(time, mgdl, trend)
    }

    companion object {
        private val FACTORY = ThreadLocal.withInitial {
            SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        }
    }
}
