package pl.elnelor.mobile.data

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import org.json.JSONObject
import pl.elnelor.mobile.diagnostics.AppDiagnosticsLogger

class BackendRepository(
    private val baseUrl: String,
    private val diagnosticsLogger: AppDiagnosticsLogger? = null,
    context: Context? = null
) {
    // Per-installation identifier, generated on first use and persisted in shared preferences.
    private val installationId: String = context?.applicationContext?.let { applicationContext ->
        applicationContext.getSharedPreferences(INSTALLATION_IDENTITY_PREFS, Context.MODE_PRIVATE).getString(INSTALLATION_ID_KEY, null)
            ?: UUID.randomUUID().toString().also { generatedId ->
                applicationContext.getSharedPreferences(INSTALLATION_IDENTITY_PREFS, Context.MODE_PRIVATE).edit().putString(INSTALLATION_ID_KEY, generatedId).apply()
            }
    }.orEmpty()

    companion object {
        private const val INSTALLATION_IDENTITY_PREFS = "elnelor_install_identity"
        private const val INSTALLATION_ID_KEY = "installation_id"
    }

    private fun diagnosticsStart(method: String, url: String, details: String = ""): Long {
        diagnosticsLogger?.logNetworkRequest(method, url, details)
        return System.currentTimeMillis()
    }

    private fun diagnosticsResponse(method: String, url: String, startedAtMillis: Long, statusCode: Int, body: String, details: String = "") {
        val responseMeta = buildString {
            if (details.isNotBlank()) {
                append(details)
                append("; ")
            }
            append("body=")
            append(AppDiagnosticsLogger.summarizeBody(body))
        }
        diagnosticsLogger?.logNetworkResponse(method, url, statusCode, System.currentTimeMillis() - startedAtMillis, responseMeta)
    }

    private fun diagnosticsFailure(method: String, url: String, startedAtMillis: Long, throwable: Throwable, details: String = "") {
        val errorMeta = buildString {
            append(throwable::class.java.simpleName)
            throwable.message?.takeIf(String::isNotBlank)?.let {
                append(": ")
                append(it)
            }
            if (details.isNotBlank()) {
                append("; ")
                append(details)
            }
        }
        diagnosticsLogger?.logNetworkFailure(method, url, System.currentTimeMillis() - startedAtMillis, errorMeta)
    }

    private fun readResponseBody(connection: HttpURLConnection): String {
        val stream = if (connection.responseCode in 200..299) connection.inputStream else (connection.errorStream ?: connection.inputStream)
        return stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }

    private fun normalizeServerErrorMessage(statusCode: Int, body: String, defaultErrorMessage: String): String {
        val normalizedBody = body.trim()
        val loweredBody = normalizedBody.lowercase(Locale.ROOT)
        return when {
            statusCode == 504 -> "Serwer AI nie odpowiedział w czasie. Spróbuj ponownie za chwilę albo skróć wskazówki dla AI. (HTTP 504)"
            loweredBody.contains("504 gateway time-out") || loweredBody.contains("504 gateway timeout") ->
                "Serwer AI nie odpowiedział w czasie. Spróbuj ponownie za chwilę albo skróć wskazówki dla AI. (HTTP 504)"
            loweredBody.contains("<html") || loweredBody.contains("<body") || loweredBody.contains("<h1") ->
                "$defaultErrorMessage (HTTP $statusCode)"
            normalizedBody.isNotBlank() -> normalizedBody
            else -> "$defaultErrorMessage (HTTP $statusCode)"
        }
    }

    private fun applyMobileReadAuth(connection: HttpURLConnection, role: String = "TECHNICIAN") {
        connection.setRequestProperty("X-User-Role", role)
        connection.setRequestProperty("Authorization", "Bearer role:$role")
    }

    private fun parseResponseObject(connection: HttpURLConnection, defaultErrorMessage: String): JSONObject {
        val body = readResponseBody(connection)
        val json = runCatching { JSONObject(body) }.getOrNull()
        if (connection.responseCode !in 200..299) {
            val errorMessage = json?.optString("error")?.takeIf(String::isNotBlank)
                ?: normalizeServerErrorMessage(connection.responseCode, body, defaultErrorMessage)
            throw IllegalStateException(errorMessage)
        }
        return json ?: throw IllegalStateException(normalizeServerErrorMessage(connection.responseCode, body, defaultErrorMessage))
    }

    private fun parseParkingResponseObject(
        connection: HttpURLConnection,
        defaultStatus: String,
        refreshMode: Boolean
    ): JSONObject {
        val body = readResponseBody(connection)
        val json = runCatching { JSONObject(body) }.getOrNull()
        if (connection.responseCode !in 200..299) {
            val status = json?.optString("error")?.takeIf(String::isNotBlank)
                ?: json?.optString("status").orEmpty()
            throw ParkingCommandApiException(
                connection.responseCode,
                parkingCommandFailureCode(connection.responseCode, status, refreshMode)
            )
        }
        return json ?: throw IllegalStateException(
            normalizeServerErrorMessage(connection.responseCode, body, defaultStatus)
        )
    }

    private fun csvFileUrl(fileName: String): String = "$baseUrl/api/file?name=$fileName"

    fun getMobileConfig(): MobileConfig {
        val url = "$baseUrl/api/mobile-config"
        val details = "endpoint=mobile-config"
        val startedAtMillis = diagnosticsStart("GET", url, details)
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 10_000
        }
        try {
            val body = readResponseBody(connection)
            diagnosticsResponse("GET", url, startedAtMillis, connection.responseCode, body, details)
            if (connection.responseCode !in 200..299) {
                val json = runCatching { JSONObject(body) }.getOrNull()
                val errorMessage = json?.optString("error")?.takeIf(String::isNotBlank)
                    ?: body.trim().takeIf(String::isNotBlank)
                    ?: "Nie udało się pobrać konfiguracji mobilnej"
                throw IllegalStateException(errorMessage)
            }
            return MobileConfig.fromJson(body)
        } catch (throwable: Throwable) {
            diagnosticsFailure("GET", url, startedAtMillis, throwable, details)
            throw throwable
        } finally {
            connection.disconnect()
        }
    }

    fun authenticateUser(payload: AuthLoginPayload): AuthenticatedUserResponse {
        val url = "$baseUrl/api/auth-login"
        val details = "login=${payload.login}; passwordMeta=${AppDiagnosticsLogger.summarizePassword(payload.password)}"
        val startedAtMillis = diagnosticsStart("POST", url, details)
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 10_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        val requestBody = """
            {
              "login": "${escapeJson(payload.login)}",
              "password": "${escapeJson(payload.password)}",
              "appChannel": "${escapeJson("employee")}",
              "appVersion": "${escapeJson("0.1.1225-parking-session-token")}",
              "appVersionCode": 1225,
              "installationId": "${escapeJson(installationId)}"
            }
        """.trimIndent()
        try {
            connection.outputStream.use { it.write(requestBody.toByteArray(Charsets.UTF_8)) }
            val json = parseResponseObject(connection, "Nie udało się zalogować")
            val loggedBody = JSONObject()
                .put("login", json.optString("login"))
                .put("displayName", json.optString("displayName"))
                .put("role", json.optString("role"))
                .put("mustChangePassword", json.optBoolean("mustChangePassword", false))
                .put("canUseParkingBarrier", json.optJSONObject("capabilities")?.optBoolean("canUseParkingBarrier", false) ?: json.optBoolean("canUseParkingBarrier", false))
                .toString()
            diagnosticsResponse("POST", url, startedAtMillis, connection.responseCode, loggedBody, details)
            val capabilities = json.optJSONObject("capabilities")
            return AuthenticatedUserResponse(
                json.optString("login"),
                json.optString("displayName"),
                json.optString("role"),
                json.optBoolean("mustChangePassword", false),
                json.optString("sessionToken", ""),
                capabilities?.optBoolean("canUseParkingBarrier", false)
                    ?: json.optBoolean("canUseParkingBarrier", false),
                capabilities?.optString("parkingBarrierAccessToken", "")
                    ?: json.optString("parkingBarrierAccessToken", "")
            )
        } catch (throwable: Throwable) {
            diagnosticsFailure("POST", url, startedAtMillis, throwable, details)
            throw throwable
        } finally {
            connection.disconnect()
        }
    }

    fun createUser(payload: CreateUserPayload): AuthenticatedUserResponse {
        val connection = (URL("$baseUrl/api/admin-user").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 10_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        val requestBody = """
            {
              "login": "${escapeJson(payload.login)}",
              "displayName": "${escapeJson(payload.displayName)}",
              "temporaryPassword": "${escapeJson(payload.temporaryPassword)}",
              "createdBy": "${escapeJson(payload.createdBy)}"
            }
        """.trimIndent()
        connection.outputStream.use { it.write(requestBody.toByteArray(Charsets.UTF_8)) }
        return try {
            val json = parseResponseObject(connection, "Nie udało się dodać użytkownika")
            AuthenticatedUserResponse(
                json.optString("login"),
                json.optString("displayName"),
                json.optString("role"),
                json.optBoolean("mustChangePassword", true)
            )
        } finally {
            connection.disconnect()
        }
    }

}
