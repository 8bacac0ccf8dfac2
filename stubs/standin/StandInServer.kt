// Stands in for the app's backend server (the HTTP API that data/BackendRepository calls; shared/map/data.md §2).
// A small server on the JDK's com.sun.net.httpserver at 127.0.0.1: it starts from its seed file
// (stubs/standin/seed.json), keeps what it is sent and answers from what it holds; reset() brings
// back the seed.
// Its own calls: /api/auth-login, /api/auth-change-password, /api/admin-user, /api/mobile-config, /api/user-activity; the *Routes.kt files beside it install the rest on reset().
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/** The SHA-256 of the bytes in lowercase hex. */
internal fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

class StandInServer(private val seedFile: File = File("stubs/standin/seed.json")) {
    class User(
        val login: String,
        var password: String,
        var displayName: String,
        var role: String,
        var mustChangePassword: Boolean,
        val contact: JSONObject = JSONObject(),
    )

    class Request(
        val method: String, val path: String, val query: Map<String, String>, val body: String,
        val bytes: ByteArray = body.toByteArray(Charsets.UTF_8), val headers: Map<String, String> = emptyMap(),
    ) {
        fun json(): JSONObject = JSONObject(body.ifBlank { "{}" })

        /** The login the app sends beside its calls. */
        fun login() = headers["x-user-login"].orEmpty()
    }

    /** A JSON answer by default; a file's answer gives its bytes, content type and headers. */
    class Reply(
        val status: Int, val body: String, val contentType: String = "application/json; charset=utf-8",
        val bytes: ByteArray = body.toByteArray(Charsets.UTF_8), val headers: Map<String, String> = emptyMap(),
    )

    val users = LinkedHashMap<String, User>()
    val sessions = HashMap<String, String>()
    val userActivity = ArrayList<JSONObject>()
    var mobileConfig = JSONObject()
    private val routes = HashMap<String, (Request) -> Reply>()
    private val inFlight = AtomicInteger()
    private var server: HttpServer? = null

    /** True while a request is being answered. */
    val busy: Boolean get() = inFlight.get() > 0

    init {
        reset()
        route("GET", "/api/mobile-config") { ok(mobileConfig) }
        route("POST", "/api/auth-login") { request ->
            val body = request.json()
            val user = users[body.optString("login").trim().lowercase()]
            if (user == null || user.password != body.optString("password")) {
                error(401, "Nieprawidłowy login lub hasło (serwer)")
            } else {
                ok(session(user))
            }
        }
        route("POST", "/api/auth-change-password") { request ->
            val body = request.json()
            val user = users[body.optString("login").trim().lowercase()]
            when {
                user == null || user.password != body.optString("currentPassword") -> error(401, "Obecne hasło jest nieprawidłowe")
                body.optString("newPassword").length < 8 -> error(400, "Nowe hasło musi mieć co najmniej 8 znaków")
                else -> {
                    user.password = body.getString("newPassword")
                    user.mustChangePassword = false
                    listOf("contactFullName", "contactPhone", "contactBackupPhone", "contactEmail", "managerCompanyId", "managerCompanyName")
                        .forEach { key -> user.contact.put(key, body.optString(key)) }
                    ok(session(user))
                }
            }
        }
        route("POST", "/api/admin-user") { request ->
            val body = request.json()
            val login = body.optString("login").trim().lowercase()
            when {
                login.isBlank() || body.optString("temporaryPassword").isBlank() -> error(400, "Login i hasło tymczasowe są wymagane")
                users.containsKey(login) -> error(409, "Login jest już zajęty")
                else -> {
                    val user = User(login, body.getString("temporaryPassword"), body.optString("displayName").ifBlank { login }, "PENDING", true)
                    addUser(user)
                    ok(userJson(user))
                }
            }
        }
        route("POST", "/api/user-activity") { request ->
            userActivity += request.json()
            ok(JSONObject().put("path", "user-activity/${userActivity.size}.json"))
        }
    }

    /** Forgets all it was sent and holds its seed again. */
    @Synchronized
    fun reset() {
        users.clear()
        sessions.clear()
        userActivity.clear()
        installWaterMeterRoutes()
        val seed = JSONObject(seedFile.readText())
        val seededUsers = seed.getJSONArray("users")
        for (index in 0 until seededUsers.length()) {
            val user = seededUsers.getJSONObject(index)
            addUser(User(user.getString("login"), user.getString("password"), user.getString("displayName"),
                user.getString("role"), user.optBoolean("mustChangePassword", false)))
        }
        mobileConfig = seed.optJSONObject("mobileConfig") ?: JSONObject()
        val moveOrder = installOrderRoutes(seed)
        installOrderWorkRoutes(seed)
        installTrackingUpdateParkingRoutes(seed)
        installApprovalRoutes(seed, moveOrder)
        installBuildingRoutes(seed)
        installOrderIntakeRoutes()
    }

    fun addUser(user: User) {
        users[user.login.lowercase()] = user
    }

    /** Adds or replaces the answer to one method and path; later calls add theirs the same way. */
    fun route(method: String, path: String, handler: (Request) -> Reply) {
        routes["$method $path"] = handler
    }

    fun ok(json: JSONObject) = Reply(200, json.toString())

    fun error(status: Int, message: String) = Reply(status, JSONObject().put("error", message).toString())

    fun list(items: List<JSONObject>) = ok(JSONObject().put("items", JSONArray(items)))

    /** Starts listening on a free port of 127.0.0.1 and gives the base URL. */
    fun start(port: Int = 0): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { exchange -> answer(exchange) }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun userJson(user: User) = JSONObject()
        .put("login", user.login)
        .put("displayName", user.displayName)
        .put("role", user.role)
        .put("mustChangePassword", user.mustChangePassword)

    private fun session(user: User): JSONObject {
        val token = UUID.randomUUID().toString()
        sessions[token] = user.login
        return userJson(user)
            .put("sessionToken", token)
            .put("capabilities", JSONObject().put("canUseParkingBarrier", false).put("parkingBarrierAccessToken", ""))
    }

    private fun answer(exchange: HttpExchange) {
        inFlight.incrementAndGet()
        try {
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }.associate {
                val (key, value) = it.split('=', limit = 2)
                URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }
            val bytes = exchange.requestBody.readBytes()
            val request = Request(exchange.requestMethod, exchange.requestURI.path, query, bytes.toString(Charsets.UTF_8), bytes,
                exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() })
            val handler = routes["${request.method} ${request.path}"]
            val reply = if (handler == null) {
                error(404, "Nieznane wywołanie ${request.method} ${request.path}")
            } else {
                synchronized(this) { runCatching { handler(request) }.getOrElse { error(500, it.toString()) } }
            }
            exchange.responseHeaders.add("Content-Type", reply.contentType)
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            exchange.sendResponseHeaders(reply.status, reply.bytes.size.toLong())
            exchange.responseBody.use { it.write(reply.bytes) }
        } finally {
            inFlight.decrementAndGet()
        }
    }
}
