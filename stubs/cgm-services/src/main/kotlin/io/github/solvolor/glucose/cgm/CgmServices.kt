// Stand-in for the three CGM services the watch app reads (servers that can't be had here): Dexcom
// Share, LibreLinkUp and Nightscout sites, in one HTTPS process on 127.0.0.1:443. Which service answers
// is chosen by the request's host name (the JVM maps the services' fixed names to 127.0.0.1 with
// -Djdk.net.hosts.file). Accounts and readings come from a data file; readings are given as minutes
// ago, so they stay current.
package io.github.solvolor.glucose.cgm

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class CgmServices(private val data: JSONObject, keyStore: File, port: Int = 443) : Closeable {
    /** Every request answered, as "host METHOD path". */
    val requests: MutableList<String> = CopyOnWriteArrayList()
    private val dexcomSessions = ConcurrentHashMap<String, Pair<JSONObject, Long>>()
    private val libreTokens = ConcurrentHashMap<String, Pair<JSONObject, Long>>()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 50)

    init {
        val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, PASSWORD) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
            requests += "$host ${exchange.requestMethod} ${exchange.requestURI.path}"
            val (status, body) = runCatching {
                when {
                    host in DEXCOM -> dexcom(DEXCOM.getValue(host), exchange)
                    host.endsWith("libreview.io") -> libre(host, exchange)
                    else -> nightscout(host, exchange)
                }
            }.getOrElse { 500 to JSONObject().put("error", it.toString()).toString() }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    /** The readings of the data file, newest first, each with its time now. */
    private fun readings(): List<Triple<Long, Int, String>> {
        val list = data.getJSONArray("readings")
        val now = System.currentTimeMillis()
        return (0 until list.length()).map { list.getJSONObject(it) }
            .map { Triple(now - it.getInt("minutesAgo") * 60_000L, it.getInt("mgdl"), it.getString("trend")) }
            .sortedByDescending { it.first }
    }

    private fun accounts(service: String): List<JSONObject> =
        data.optJSONArray(service)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()

    // ---- Dexcom Share: https://<server>/ShareWebServices/Services/... ----

    private fun dexcom(server: String, exchange: HttpExchange): Pair<Int, String> {
        val endpoint = exchange.requestURI.path.removePrefix("/ShareWebServices/Services/")
        val body = exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" }.let(::JSONObject)
        fun error(code: String, message: String) = 500 to JSONObject().put("Code", code).put("Message", message).toString()
        fun quoted(s: String) = 200 to "\"$s\""
        val appId = if (server == "jp") JAPAN_APP else APP
        if (endpoint.startsWith("General/") && body.optString("applicationId") != appId) {
            return error("InvalidArgument", "Application id is not valid for this server.")
        }
        val mine = accounts("dexcom").filter { it.getString("server") == server }
        return when (endpoint) {
            "General/AuthenticatePublisherAccount" -> {
                val account = mine.firstOrNull { it.getString("accountName").equals(body.optString("accountName"), true) }
                when {
                    account == null -> quoted(NO_ID)
                    account.getString("password") != body.optString("password") ->
                        error("AccountPasswordInvalid", "Publisher account password failed")
                    else -> quoted(accountId(account))
                }
            }
            "General/LoginPublisherAccountById" -> {
                val account = mine.firstOrNull { accountId(it) == body.optString("accountId") }
                if (account == null || account.getString("password") != body.optString("password")) quoted(NO_ID)
                else quoted(UUID.randomUUID().toString().also { dexcomSessions[it] = account to System.currentTimeMillis() })
            }
            "Publisher/ReadPublisherLatestGlucoseValues" -> {
                val query = query(exchange)
                val session = dexcomSessions[query["sessionId"]]
                    ?: return error("SessionIdNotFound", "Session ID not found")
                if (System.currentTimeMillis() - session.second > data.optLong("sessionMinutes", 1440) * 60_000) {
                    return error("SessionNotValid", "Session not active or timed out")
                }
                val since = System.currentTimeMillis() - (query["minutes"]?.toLong() ?: 1440) * 60_000
                val values = readings().filter { it.first >= since }.take(query["maxCount"]?.toInt() ?: 1)
                200 to JSONArray(values.map { (time, mgdl, trend) ->
                    JSONObject().put("WT", "Date($time)").put("ST", "Date($time)").put("Value", mgdl).put("Trend", trend)
                }).toString()
            }
            else -> 404 to "{}"
        }
    }

    private fun accountId(account: JSONObject) = UUID.nameUUIDFromBytes(account.getString("accountName").toByteArray()).toString()

    // ---- LibreLinkUp: https://api[-<region>].libreview.io/llu/... ----

    private fun libre(host: String, exchange: HttpExchange): Pair<Int, String> {
        val path = exchange.requestURI.path
        if (path == "/llu/auth/login") {
            val body = JSONObject(exchange.requestBody.readBytes().decodeToString())
            val account = accounts("libre").firstOrNull { it.getString("email").equals(body.optString("email"), true) }
            fun status(code: Int, data: JSONObject = JSONObject()) = 200 to JSONObject().put("status", code).put("data", data).toString()
            if (account == null || account.getString("password") != body.optString("password")) {
                return 200 to JSONObject().put("status", 2).put("error", JSONObject().put("message", "notAuthenticated")).toString()
            }
            val region = account.optString("region")
            if (region.isNotEmpty() && host != "api-$region.libreview.io") {
                return status(0, JSONObject().put("redirect", true).put("region", region))
            }
            if (!account.optBoolean("terms", true)) return status(4, JSONObject().put("step", JSONObject().put("type", "tou")))
            val token = UUID.randomUUID().toString()
            val expires = System.currentTimeMillis() / 1000 + 3600
            libreTokens[token] = account to expires
            return status(0, JSONObject()
                .put("user", JSONObject().put("id", account.getString("userId")))
                .put("authTicket", JSONObject().put("token", token).put("expires", expires).put("duration", 3_600_000)))
        }
        val session = libreTokens[exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]
        val account = session?.first
        if (account == null || session.second < System.currentTimeMillis() / 1000 ||
            exchange.requestHeaders.getFirst("Account-Id") != sha256(account.getString("userId"))
        ) return 401 to JSONObject().put("message", "Unauthorized").toString()
        val patient = account.getString("patientId")
        val all = readings()
        fun measurement(r: Triple<Long, Int, String>) = JSONObject().put("ValueInMgPerDl", r.second)
            .put("FactoryTimestamp", FACTORY.get().format(Date(r.first))).put("TrendArrow", ARROWS.indexOf(r.third).coerceAtLeast(0))
        val connection = JSONObject().put("patientId", patient).apply { all.firstOrNull()?.let { put("glucoseMeasurement", measurement(it)) } }
        return when (path) {
            "/llu/connections" -> 200 to JSONObject().put("status", 0).put("data", JSONArray().put(connection)).toString()
            "/llu/connections/$patient/graph" -> 200 to JSONObject().put("status", 0).put("data", JSONObject()
                .put("connection", connection).put("graphData", JSONArray(all.drop(1).map(::measurement)))).toString()
            else -> 404 to JSONObject().put("message", "Not found").toString()
        }
    }

    // ---- Nightscout: https://<site>/api/v1/entries/sgv.json ----

    private fun nightscout(host: String, exchange: HttpExchange): Pair<Int, String> {
        val path = exchange.requestURI.path
        val site = accounts("nightscout").firstOrNull { "$host${path.substringBefore("/api/v1/")}" == it.getString("site") }
        if (site == null || !path.endsWith("/api/v1/entries/sgv.json")) return 404 to "Not found"
        val token = site.optString("token")
        val secret = site.optString("apiSecret")
        val allowed = (token.isEmpty() && secret.isEmpty()) ||
            (token.isNotEmpty() && query(exchange)["token"] == token) ||
            (secret.isNotEmpty() && exchange.requestHeaders.getFirst("api-secret") == sha1(secret))
        if (!allowed) return 401 to JSONObject().put("status", 401).put("message", "Unauthorized").toString()
        val count = query(exchange)["count"]?.toIntOrNull() ?: 10
        return 200 to JSONArray(readings().take(count).map { (time, mgdl, trend) ->
            JSONObject().put("type", "sgv").put("sgv", mgdl).put("date", time).put("direction", trend)
        }).toString()
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    companion object {
        val PASSWORD = "changeit".toCharArray()
        private const val APP = "d89443d2-327c-4a6f-89e5-496bbb0317db"
        private const val JAPAN_APP = "d8665ade-9673-4e27-9ff6-92db4ce13d13"
        private const val NO_ID = "00000000-0000-0000-0000-000000000000"
        private val DEXCOM = mapOf("share2.dexcom.com" to "us", "shareous1.dexcom.com" to "ous", "share.dexcom.jp" to "jp")
        private val ARROWS = listOf("NotComputable", "SingleDown", "FortyFiveDown", "Flat", "FortyFiveUp", "SingleUp")
        private val FACTORY = ThreadLocal.withInitial {
            SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        }

        fun sha1(s: String) = hex("SHA-1", s)
        fun sha256(s: String) = hex("SHA-256", s)
        private fun hex(algorithm: String, s: String) =
            MessageDigest.getInstance(algorithm).digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}

/** Runs the stand-in: <data file> <PKCS12 key store>; stops with the process. */
fun main(args: Array<String>) {
    val services = CgmServices(JSONObject(File(args[0]).readText()), File(args[1]))
    println("CGM services stand-in on https://127.0.0.1:443 (Dexcom Share, LibreLinkUp, Nightscout) with ${args[0]}")
    Runtime.getRuntime().addShutdownHook(Thread { services.close() })
}
