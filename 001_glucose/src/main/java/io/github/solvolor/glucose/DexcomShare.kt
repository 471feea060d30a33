/*
 * Talks to the Dexcom Share JSON-over-POST service. The region picks the host and application id.
 * login runs two posts, first to get an account id and then to exchange it for a session id.
 * readings sends that session id in the query string and parses the returned array. Every request
 * goes through post, which throws DexcomException on any non-2xx status, so login must succeed
 * before readings is called.
 */
package io.github.solvolor.glucose

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the Dexcom Share web services. The username/password passed in
 * are the publisher account's credentials.
 */
class DexcomShare(
    private val username: String,
    private val password: String,
    region: String,
) {
    /**
     * "ous" and "jp" get their own hosts. Any other value, including an empty one, uses the
     * default host.
     */
    private val base = when (region) {
        "ous" -> "https://shareous1.dexcom.com/ShareWebServices/Services"
        "jp" -> "https://share.dexcom.jp/ShareWebServices/Services"
        else -> "https://share2.dexcom.com/ShareWebServices/Services"
    }
    /**
     * Only "jp" uses a separate application id.
     */
    private val appId = when (region) {
        "jp" -> "d8665ade-9673-4e27-9ff6-92db4ce13d13"
        else -> "d89443d2-327c-4a6f-89e5-496bbb0317db"
    }

    /** Logs in and returns the session id used for reads. */
    fun login(): String {
        // The service returns the id as a JSON string literal, so the surrounding quotes are
        // trimmed.
        val accountId = post(
            "General/AuthenticatePublisherAccount",
            JSONObject().put("accountName", username).put("password", password).put("applicationId", appId)
        ).trim('"')
        // Second step: exchanges the account id for a session id, sending the same password again.
        val session = post(
            "General/LoginPublisherAccountById",
            JSONObject().put("accountId", accountId).put("password", password).put("applicationId", appId)
        ).trim('"')
        if (session.isEmpty() || session.startsWith("00000000-0000-0000-0000-000000000000")) {
            throw DexcomException("LoginFailed", "Login failed. Check your username and password.")
        }
        return session
    }

    /** Up to [maxCount] readings from the last [minutes] minutes, newest first. */
    fun readings(sessionId: String, minutes: Int = 60, maxCount: Int = 12): List<Reading> {
        // Only the session id is URL-encoded. minutes and maxCount are plain ints placed into the
        // query.
        val endpoint = "Publisher/ReadPublisherLatestGlucoseValues?sessionId=" +
            URLEncoder.encode(sessionId, "UTF-8") + "&minutes=$minutes&maxCount=$maxCount"
        // A null json argument makes post send an empty body.
        val arr = JSONArray(post(endpoint, null))
        // Sorted newest first, whatever order the server returns.
        return (0 until arr.length()).map { parse(arr.getJSONObject(it)) }.sortedByDescending { it.time }
    }

    private fun post(endpoint: String, json: JSONObject?): String {
        // Connect and read each time out after 15 seconds.
        val conn = (URL("$base/$endpoint").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            doOutput = true
        }
        try {
            // use closes the writer, which sends the body before the response code is read.
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(json?.toString() ?: "") }
            // errorStream can be null, in which case orEmpty yields an empty body.
            val text = (if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (conn.responseCode !in 200..299) {
                // The error body is parsed as JSON when possible. If it is not JSON, the code
                // falls back to "HTTP<status>", for example "HTTP500" with the message "Dexcom
                // error 500".
                val err = runCatching { JSONObject(text) }.getOrNull()
                throw DexcomException(
                    err?.optString("Code") ?: "HTTP${conn.responseCode}",
                    err?.optString("Message")?.takeIf { it.isNotBlank() } ?: "Dexcom error ${conn.responseCode}"
                )
            }
            return text
        } finally {
            // disconnect runs on both success and exception.
            conn.disconnect()
        }
    }

    companion object {
        /**
         * The list position matches Dexcom's numeric trend code, so 4 maps to "Flat".
         */
        private val TRENDS = listOf(
            "None", "DoubleUp", "SingleUp", "FortyFiveUp", "Flat",
            "FortyFiveDown", "SingleDown", "DoubleDown", "NotComputable", "RateOutOfRange"
        )

        fun parse(o: JSONObject): Reading {
            val wt = o.optString("WT", o.optString("ST"))
            // The first run of digits in WT, or in ST if WT is absent, becomes the reading time.
            // With no digits, the current time is used.
            val time = Regex("\\d+").find(wt)?.value?.toLong()
                ?: System.currentTimeMillis()
            // Numeric codes outside 0..9 become "None", and string trends are kept as they are.
            val trend = when (val trendVal = o.opt("Trend")) {
                is Number -> TRENDS.getOrElse(trendVal.toInt()) { "None" }
                null -> "None"
                else -> trendVal.toString()
            }
            // getInt throws if Value is missing, so a reading without a value fails to parse.
            return Reading(time, o.getInt("Value"), trend)
        }
    }
}
