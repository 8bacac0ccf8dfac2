// Stands in for the backend's work-tracking, app-update and parking-barrier calls (shared/map/data.md §2 #37-#38 and
// "Endpoints outside BackendRepository"): tracking batches are kept and answered back as the day's history and a route
// analysis; the update manifest describes the seed's APK file, whose size and SHA-256 are computed from the file and
// which is served over HTTPS (the manifest's downloadUrl must be https on the server's host); parking capabilities hand
// out expiring parking tokens, and mail commands are logged, not mailed.
package standin

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.WeakHashMap
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

private val trackingZone = ZoneId.of("Europe/Warsaw")

/** One APK listener per stand-in server, kept across its resets. */
private val apkServers = WeakHashMap<StandInServer, HttpsServer>()

private val publishedUpdates = WeakHashMap<StandInServer, JSONObject>()

/** The release the update manifest describes: versionCode, versionName, minSupportedVersion, mandatory, releaseNotes, publishedAt. */
val StandInServer.publishedUpdate: JSONObject get() = synchronized(publishedUpdates) { publishedUpdates.getValue(this) }

fun StandInServer.installTrackingUpdateParkingRoutes(seed: JSONObject) {
    fun bearer(request: StandInServer.Request) =
        request.headers["authorization"].orEmpty().removePrefix("Bearer ").trim()

    // Work tracking: every event keeps the login of the batch that brought it.
    val trackingEvents = ArrayList<JSONObject>()
    route("POST", "/api/mobile/tracking/events/batch") { request ->
        val batch = request.json()
        val events = batch.optJSONArray("events") ?: JSONArray()
        for (index in 0 until events.length()) {
            trackingEvents += events.getJSONObject(index).put("userLogin", batch.optString("userLogin"))
        }
        ok(JSONObject().put("status", "saved").put("savedCount", events.length()))
    }
    // The day's GPS points (events with a position) of one worker, oldest first.
    fun dayPoints(request: StandInServer.Request): List<JSONObject> {
        val date = LocalDate.parse(request.query["date"].orEmpty())
        return trackingEvents.filter {
            it.optString("userLogin") == request.query["userLogin"] && it.has("lat") &&
                Instant.ofEpochMilli(it.optLong("timestampMillis")).atZone(trackingZone).toLocalDate() == date
        }.sortedBy { it.optLong("timestampMillis") }
    }
    route("GET", "/api/mobile/tracking/history") { request -> list(dayPoints(request)) }
    route("GET", "/api/mobile/tracking/analysis") { request -> ok(analyzeRoute(dayPoints(request))) }

    // App updates: the manifest of the release published (the seed's, until a test publishes another) with the seed's
    // APK, which an HTTPS listener of its own serves.
    synchronized(publishedUpdates) { publishedUpdates[this] = JSONObject(seed.getJSONObject("updateManifest").toString()) }
    val apk = File(seed.getJSONObject("updateManifest").getString("apkFile"))
    val apkSha256 = sha256(apk.readBytes()).uppercase()
    val apkHttps by lazy { synchronized(apkServers) { apkServers.getOrPut(this) { startApkServer(apk, sessions) } } }
    route("GET", "/api/update-manifest") { request ->
        val currentVersionCode = request.query["currentVersionCode"]?.toIntOrNull() ?: 0
        val update = publishedUpdate
        val versionCode = update.getInt("versionCode")
        val minSupported = update.getInt("minSupportedVersion")
        val etag = "\"m-$versionCode-${apkSha256.take(12)}\""
        when {
            sessions[bearer(request)] == null -> error(401, "UPDATE_AUTH_REQUIRED")
            request.query["channel"] != "employee" -> error(403, "UPDATE_FORBIDDEN_OR_CHANNEL_MISMATCH")
            request.headers["if-none-match"] == etag -> StandInServer.Reply(304, "", headers = mapOf("ETag" to etag))
            else -> StandInServer.Reply(200, JSONObject()
                .put("schemaVersion", 1)
                .put("versionCode", versionCode)
                .put("versionName", update.getString("versionName"))
                .put("minSupportedVersion", minSupported)
                .put("downloadUrl", "https://127.0.0.1:${apkHttps.address.port}/api/update-file/${apk.name}")
                .put("sizeBytes", apk.length())
                .put("sha256", apkSha256)
                .put("releaseNotes", update.optString("releaseNotes"))
                .put("mandatory", update.optBoolean("mandatory"))
                .put("publishedAt", update.getString("publishedAt"))
                .put("cache", JSONObject().put("maxAgeSeconds", 3600).put("revalidateAfter", 900))
                .put("etag", etag)
                .put("updateState", when {
                    currentVersionCode < minSupported -> "MANDATORY_UPDATE"
                    currentVersionCode < versionCode -> "OPTIONAL_UPDATE"
                    currentVersionCode == versionCode -> "CURRENT"
                    else -> "NO_UPDATE"
                }).toString(), headers = mapOf("ETag" to etag))
        }
    }

    // Parking barrier: a capability refresh gives an ADMIN a parking token for a while; a command needs a live one.
    val parking = seed.getJSONObject("parkingBarrier")
    val parkingTokens = HashMap<String, Pair<String, Long>>()
    val parkingMailLog = ArrayList<JSONObject>()
    route("POST", "/api/parking/session-capability") { request ->
        val user = sessions[bearer(request)]?.let { users[it] }
        when {
            user == null -> error(401, "Invalid or expired session token")
            user.role != "ADMIN" -> ok(JSONObject().put("canUseParkingBarrier", false).put("parkingBarrierAccessToken", "").put("expiresInSeconds", 0))
            else -> {
                val lifetime = parking.optLong("tokenLifetimeSeconds", 900)
                val token = UUID.randomUUID().toString()
                parkingTokens[token] = user.login to System.currentTimeMillis() + lifetime * 1000
                ok(JSONObject().put("canUseParkingBarrier", true).put("parkingBarrierAccessToken", token).put("expiresInSeconds", lifetime))
            }
        }
    }
    route("POST", "/api/parking/mail-command") { request ->
        val grant = parkingTokens[bearer(request)]
        val command = request.json()
        val recipients = parking.optJSONArray("recipients") ?: JSONArray()
        when {
            grant == null || grant.second < System.currentTimeMillis() -> error(401, "PARKING_TOKEN_EXPIRED")
            grant.first != request.headers["x-user-login"]?.lowercase() -> error(403, "PARKING_CAPABILITY_DENIED")
            listOf("reportedAt", "contactPhone", "vehicleRegistration", "unableToExitReason").any { command.optString(it).isBlank() } ->
                error(400, "INVALID_PARKING_COMMAND")
            recipients.length() == 0 -> error(409, "PARKING_RECIPIENTS_NOT_CONFIGURED")
            else -> {
                val dryRun = !command.optBoolean("allowRealSend")
                val mailLogId = "parking-${parkingMailLog.size + 1}"
                parkingMailLog += command.put("mailLogId", mailLogId).put("recipients", recipients).put("requestedBy", grant.first)
                ok(JSONObject().put("status", if (dryRun) "dry_run" else "queued").put("mailLogId", mailLogId).put("dryRun", dryRun))
            }
        }
    }
}

/**
 * The day's route in segments (a new one after a gap over 5 min or a jump over 1200 m, as the map draws raw points)
 * and its stops: a run of points within 100 m of its first point for at least 5 min, long from 10 min.
 */
private fun analyzeRoute(points: List<JSONObject>): JSONObject {
    if (points.size < 2) return JSONObject().put("hasAnalysis", false)
    fun distance(a: JSONObject, b: JSONObject): Double {
        val toRad = Math.PI / 180
        val dLat = (b.getDouble("lat") - a.getDouble("lat")) * toRad
        val dLng = (b.getDouble("lng") - a.getDouble("lng")) * toRad
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(a.getDouble("lat") * toRad) * cos(b.getDouble("lat") * toRad) * sin(dLng / 2) * sin(dLng / 2)
        return 6_371_000 * 2 * atan2(sqrt(h), sqrt(1 - h))
    }
    fun time(point: JSONObject) = Instant.ofEpochMilli(point.getLong("timestampMillis")).atZone(trackingZone).toLocalTime().toString()
    val segments = JSONArray()
    var segment = JSONArray()
    points.forEachIndexed { index, point ->
        if (index > 0 && (point.getLong("timestampMillis") - points[index - 1].getLong("timestampMillis") > 5 * 60_000 ||
                distance(points[index - 1], point) > 1200)) {
            if (segment.length() > 1) segments.put(JSONObject().put("coordinates", segment))
            segment = JSONArray()
        }
        segment.put(JSONArray().put(point.getDouble("lng")).put(point.getDouble("lat")))
    }
    if (segment.length() > 1) segments.put(JSONObject().put("coordinates", segment))
    val stops = JSONArray()
    var start = 0
    while (start < points.size) {
        var end = start
        while (end + 1 < points.size && distance(points[start], points[end + 1]) <= 100) end++
        val minutes = (points[end].getLong("timestampMillis") - points[start].getLong("timestampMillis")) / 60_000.0
        if (minutes >= 5) {
            val run = points.subList(start, end + 1)
            stops.put(JSONObject()
                .put("centerLat", run.map { it.getDouble("lat") }.average())
                .put("centerLng", run.map { it.getDouble("lng") }.average())
                .put("kind", if (minutes >= 10) "dlugi_postoj" else "postoj")
                .put("durationMin", minutes)
                .put("startTime", time(points[start]))
                .put("endTime", time(points[end])))
        }
        start = end + 1
    }
    return JSONObject().put("hasAnalysis", true)
        .put("analysis", JSONObject().put("movingRouteSegments", segments).put("longStops", stops))
}

/**
 * Serves the APK to a holder of a live session over TLS with the stand-in's own certificate (stubs/standin/standin-tls.p12,
 * issued to 127.0.0.1), which the phone is then made to trust, as a device trusts the real server's certificate.
 */
private fun startApkServer(apk: File, sessions: Map<String, String>): HttpsServer {
    val password = "standin".toCharArray()
    val keyStore = KeyStore.getInstance("PKCS12").apply { File("stubs/standin/standin-tls.p12").inputStream().use { load(it, password) } }
    val ssl = SSLContext.getInstance("TLS")
    ssl.init(
        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }.keyManagers,
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }.trustManagers,
        null,
    )
    HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
    return HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(ssl)
        createContext("/api/update-file/${apk.name}") { exchange ->
            val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
            val bytes = if (sessions[token] != null) apk.readBytes() else ByteArray(0)
            exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
            exchange.sendResponseHeaders(if (bytes.isEmpty()) 401 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
}
