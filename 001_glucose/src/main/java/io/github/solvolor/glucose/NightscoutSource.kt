package io.github.solvolor.glucose

import java.net.URLEncoder
import org.json.JSONArray

// Reads glucose from a Nightscout site. A token is first sent as a ?token=
// query parameter; if the site rejects it, the request is retried with the
// token's SHA-1 hash in an "api-secret" header, as for an API secret.
class NightscoutSource(siteUrl: String, private val token: String) : GlucoseSource {
    private val base = siteUrl.trim().trimEnd('/')
        .let { if (it.startsWith("http://") || it.startsWith("https://")) it else "https://$it" }

    override fun fetch(): List<Reading> {
        val url = "$base/api/v1/entries/sgv.json?count=48" +
            if (token.isBlank()) "" else "&token=${URLEncoder.encode(token.trim(), "UTF-8")}"
        var (code, body) = Http.request(url)
        // The hash retry happens only after a 401 or 403 with a non-blank token. With a blank
        // token, the rejection fails straight away.
        if ((code == 401 || code == 403) && token.isNotBlank()) {
            // Retry once with the token as an API-secret hash.
            val (c2, b2) = Http.request(
                "$base/api/v1/entries/sgv.json?count=48",
                headers = mapOf("api-secret" to Http.sha1(token.trim()))
            )
            code = c2; body = b2
        }
        if (code == 401 || code == 403)
            throw SourceException("Nightscout said no. Check your access token.")
        if (code == 404)
            throw SourceException("Nightscout site not found. Check the address.")
        if (code !in 200..299) throw SourceException("Nightscout error $code.")

        val arr = JSONArray(body)
        // Three hours back: 3 × 60 × 60 × 1000 = 10,800,000 ms.
        val cutoff = System.currentTimeMillis() - 3 * 60 * 60 * 1000L
        return (0 until arr.length())
            .map { arr.getJSONObject(it) }
            .mapNotNull { o ->
                val sgv = o.optInt("sgv", -1)
                val time = o.optLong("date", 0)
                // Entries missing sgv or date fall to the defaults -1 and 0, so they are dropped.
                if (sgv <= 0 || time <= 0) null
                else Reading(time, sgv, o.optString("direction", "None"))
            }
            .filter { it.time >= cutoff }
            .sortedByDescending { it.time }
    }
}
