package pl.elnelor.mobile.data

import android.content.Context
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import pl.elnelor.mobile.BuildConfig
import pl.elnelor.mobile.diagnostics.AppDiagnosticsLogger

/**
 * Paths are appended as "$baseUrl/api/...", so baseUrl is used as a plain string prefix with no
 * separator handling. diagnosticsLogger and context are both optional: with no logger every
 * diagnostics call is a no-op apart from reading the clock, and with no context the installation
 * id falls back to an empty string through orEmpty.
 */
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

    /**
     * The version name and code are sent by authenticateUser and by the beta workflow intake. The
     * two default timeouts are used where a method names them, as submitCreateOrder does; other
     * methods set their own literal timeouts.
     */
    companion object {
        private const val INSTALLATION_IDENTITY_PREFS = "elnelor_install_identity"
        private const val INSTALLATION_ID_KEY = "installation_id"
        private const val DEFAULT_CONNECT_TIMEOUT_MS = 10_000
        private const val DEFAULT_READ_TIMEOUT_MS = 10_000
        // Appended to baseUrl to form the shadow-mode workflow intake address used by
        // submitWorkflowTransitionBeta.
        private const val BETA_APP_REQUEST_INTAKE = "/api/app-request-intake"
        private const val APP_VERSION_NAME = "0.1.1225-parking-session-token"
        private const val APP_VERSION_CODE = 1225
    }

    /**
     * Logs the start only when a logger exists, but always returns the current time, so callers
     * can compute elapsed time whether or not logging is on. The returned value must be passed
     * unchanged to diagnosticsResponse or diagnosticsFailure for the reported duration to be
     * right.
     */
    private fun diagnosticsStart(method: String, url: String, details: String = ""): Long {
        diagnosticsLogger?.logNetworkRequest(method, url, details)
        return System.currentTimeMillis()
    }

    /**
     * Elapsed time is the clock now minus startedAtMillis. The meta text puts details first and
     * the summarized body last, e.g. details "endpoint=mobile-config" give
     * "endpoint=mobile-config; body=<summary>", while blank details give just "body=<summary>".
     * The body is summarized by AppDiagnosticsLogger.summarizeBody before it reaches the logger.
     */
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

    /**
     * Builds "ClassName: message; details" and drops any blank part. Example: a
     * SocketTimeoutException with message "Read timed out" and details "orderId=7" gives
     * "SocketTimeoutException: Read timed out; orderId=7"; the same exception with a null message
     * gives "SocketTimeoutException; orderId=7".
     */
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

    /**
     * Chooses errorStream for non-2xx replies so error bodies can be read, and always decodes as
     * UTF-8 whatever charset the reply declares. Reading responseCode is what sends the request if
     * it has not gone yet, so any request body must already be written when this runs; writing
     * after the response has been read is rejected by HttpURLConnection.
     */
    private fun readResponseBody(connection: HttpURLConnection): String {
        val stream = if (connection.responseCode in 200..299) connection.inputStream else (connection.errorStream ?: connection.inputStream)
        return stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }

    /**
     * Turns a raw error body into user-facing text, and the branch order decides the result: a 504
     * status or a gateway-timeout page gives the fixed AI-timeout text, any other HTML page gives
     * the default message with the status, plain text is returned trimmed, and a blank body gives
     * the default with the status. Example: status 502 with body "<html>Bad Gateway</html>" and
     * default "X" gives "X (HTTP 502)"; status 400 with body " Missing field " gives "Missing
     * field".
     */
    private fun normalizeServerErrorMessage(statusCode: Int, body: String, defaultErrorMessage: String): String {
        val normalizedBody = body.trim()
        val loweredBody = normalizedBody.lowercase(Locale.ROOT)
        return when {
            statusCode == 504 -> "Serwer AI nie odpowiedział w czasie. Spróbuj ponownie za chwilę albo skróć wskazówki dla AI. (HTTP 504)"
            // Catches gateway-timeout pages that arrive under a status other than 504, matching
            // case-insensitively on the lowercased body and accepting both spellings, "time-out"
            // and "timeout".
            loweredBody.contains("504 gateway time-out") || loweredBody.contains("504 gateway timeout") ->
                "Serwer AI nie odpowiedział w czasie. Spróbuj ponownie za chwilę albo skróć wskazówki dla AI. (HTTP 504)"
            loweredBody.contains("<html") || loweredBody.contains("<body") || loweredBody.contains("<h1") ->
                "$defaultErrorMessage (HTTP $statusCode)"
            normalizedBody.isNotBlank() -> normalizedBody
            else -> "$defaultErrorMessage (HTTP $statusCode)"
        }
    }

    /**
     * Sets the two role headers used by the plain list reads; when no role is passed, TECHNICIAN
     * is used. Both headers carry the same role, one as X-User-Role and one inside a bearer value.
     */
    private fun applyMobileReadAuth(connection: HttpURLConnection, role: String = "TECHNICIAN") {
        connection.setRequestProperty("X-User-Role", role)
        connection.setRequestProperty("Authorization", "Bearer role:$role")
    }

    /**
     * Reads the body once and parses it leniently, so an error reply that is not JSON still yields
     * a message instead of a JSONException. For a non-2xx status a non-blank JSON "error" field
     * wins, otherwise the body goes through normalizeServerErrorMessage; a 2xx reply that is not a
     * JSON object also fails, with the normalized body. Both failures are IllegalStateException,
     * so callers cannot tell them apart by type.
     */
    private fun parseResponseObject(connection: HttpURLConnection, defaultErrorMessage: String): JSONObject {
        val body = readResponseBody(connection)
        val json = runCatching { JSONObject(body) }.getOrNull()
        if (connection.responseCode !in 200..299) {
            // Example: status 403 with body {"error":"Brak uprawnien"} throws with exactly that
            // text; status 403 with body {"error":""} falls through to the normalized raw body,
            // which is the JSON text itself.
            val errorMessage = json?.optString("error")?.takeIf(String::isNotBlank)
                ?: normalizeServerErrorMessage(connection.responseCode, body, defaultErrorMessage)
            throw IllegalStateException(errorMessage)
        }
        return json ?: throw IllegalStateException(normalizeServerErrorMessage(connection.responseCode, body, defaultErrorMessage))
    }

    /**
     * Reads and parses like parseResponseObject, but a non-2xx reply raises
     * ParkingCommandApiException carrying the HTTP status and the code returned by
     * parkingCommandFailureCode. That mapping is fed the JSON "error" field, or "status" when
     * error is blank, or "" when the body is not JSON; refreshMode is passed through unchanged.
     */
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
        // A 2xx reply that is not a JSON object still fails here, but as a plain
        // IllegalStateException built from defaultStatus, not as a ParkingCommandApiException, so
        // callers catching only the parking exception will not see it.
        return json ?: throw IllegalStateException(
            normalizeServerErrorMessage(connection.responseCode, body, defaultStatus)
        )
    }

    private fun csvFileUrl(fileName: String): String = "$baseUrl/api/file?name=$fileName"

    /**
     * Unlike most calls, the body is read and logged before the status check, and a 2xx body is
     * handed to MobileConfig.fromJson as raw text rather than parsed here. Every throwable,
     * including the one raised below for a non-2xx status and any thrown by fromJson, is logged as
     * a failure and rethrown unchanged.
     */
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
            // Error text priority: a non-blank JSON "error" field, then the trimmed raw body, then
            // the fixed fallback text. Unlike parseResponseObject, no HTML detection is applied,
            // so an HTML error page is shown as its raw text.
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

    /**
     * Posts the credentials together with the build channel, version and installation id, and maps
     * the reply into AuthenticatedUserResponse. The diagnostics details carry the login and only a
     * password summary from AppDiagnosticsLogger, and the logged reply is rebuilt from identity
     * and flag fields, so the session token and parking token in the reply are kept out of the
     * log.
     */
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
        // The JSON is assembled by string templating, so every string value passes through
        // escapeJson to keep quotes, backslashes and control characters from breaking the
        // document; appVersionCode is inserted unquoted, so it arrives as a JSON number.
        val requestBody = """
            {
              "login": "${escapeJson(payload.login)}",
              "password": "${escapeJson(payload.password)}",
              "appChannel": "${escapeJson(BuildConfig.APP_CHANNEL)}",
              "appVersion": "${escapeJson(APP_VERSION_NAME)}",
              "appVersionCode": $APP_VERSION_CODE,
              "installationId": "${escapeJson(installationId)}"
            }
        """.trimIndent()
        try {
            // The body is written before parseResponseObject because that call reads responseCode,
            // which sends the request; the reverse order would leave the request without a body.
            // use closes the output stream after the write.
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
            // Capability values may come nested under "capabilities" or flat at the top level.
            // When the nested object exists it alone is used, even if it lacks the key, which then
            // gives false or ""; only when the object is missing are the top-level keys read.
            // Example: {"canUseParkingBarrier":true} with no capabilities object yields true, but
            // {"capabilities":{},"canUseParkingBarrier":true} yields false.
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

    /**
     * Posts a new account with a temporary password and maps the reply into an
     * AuthenticatedUserResponse. This call has no diagnostics logging, and mustChangePassword
     * defaults to true when the reply omits it, unlike login, where the default is false.
     */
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
        return try {
            connection.outputStream.use { it.write(requestBody.toByteArray(Charsets.UTF_8)) }
            val json = parseResponseObject(connection, "Nie udało się dodać użytkownika")
            // Only login, display name, role and the password-change flag are read back; no
            // session token or capabilities are taken from this reply.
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

    // Builds the order JSON, posts it to the server and reads back the accepted order.
    fun submitCreateOrder(payload: CreateOrderSyncPayload): CreateOrderSyncResponse {
        val url = "$baseUrl/api/order-item"
        // The order id, display id and address go into every diagnostics line for this call,
        // start, response and failure alike.
        val diagnosticsDetails = "orderId=${payload.orderId}; externalOrderId=${payload.externalOrderId}; address=${payload.address}"
        val requestStartedAtMillis = diagnosticsStart(
            method = "POST",
            url = url,
            details = diagnosticsDetails
        )
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = DEFAULT_CONNECT_TIMEOUT_MS
            readTimeout = DEFAULT_READ_TIMEOUT_MS
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // Both role headers use createdByRole exactly as given, without passing it through
            // normalizeApiRole.
            setRequestProperty("X-User-Role", payload.createdByRole)
            setRequestProperty("Authorization", "Bearer role:${payload.createdByRole}")
        }
        // The key is trimmed once and sent only when it is non-blank and not CREATE_ORDER in any
        // letter case, so a plain create carries no workflowActionKey. Example: " create_order "
        // is dropped, while "ASSIGN" is sent as "ASSIGN".
        val safeWorkflowActionKey = payload.workflowActionKey.trim()
        // The body is built with JSONObject, which escapes values itself. Most fields are always
        // sent, even when empty; workDone, completedAt, the workflow comment and the approval
        // details are added only when set.
        val body = JSONObject().apply {
            put("orderId", payload.orderId)
            put("externalOrderId", payload.externalOrderId)
            put("address", payload.address)
            put("street", payload.street)
            put("buildingNumber", payload.buildingNumber)
            put("localNumber", payload.localNumber)
            put("buildingAddressKey", payload.buildingAddressKey)
            put("location", payload.localNumber)
            put("scope", payload.scope)
            put("description", payload.description)
            put("placeDescription", payload.placeDescription)
            put("reportedBy", payload.reportedBy)
            put("contactPhone", payload.contactPhone)
            put("buildingContactsJson", payload.buildingContactsJson)
            put("priority", payload.priority)
            put("assignedTechnicianName", payload.assignedTechnicianName)
            put("reporterMode", payload.reporterMode)
            put("plannedPrice", payload.plannedPrice)
            put("plannedDate", payload.plannedDate)
            put("createdByName", payload.createdByName)
            put("createdByRole", payload.createdByRole)
            put("orderType", payload.orderType)
            put("parentOrderId", payload.parentOrderId)
            put("caseId", payload.caseId)
            put("segmentNo", payload.segmentNo)
            put("segmentType", payload.segmentType)
            put("visibilityScope", payload.visibilityScope)
            put("visibilityGroups", payload.visibilityGroups)
            put("billingPartyType", payload.billingPartyType)
            put("servicePartyType", payload.servicePartyType)
            put("sourcePartyType", payload.sourcePartyType)
            put("managerCompanyId", payload.managerCompanyId)
            put("managerCompanyName", payload.managerCompanyName)
            put("serviceChannel", payload.serviceChannel)
            put("billingScope", payload.billingScope)
            put("buildingBillingMode", payload.buildingBillingMode)
            put("forceInvoice", payload.forceInvoice)
            put("managerName", payload.managerName)
            put("buildingId", payload.buildingId)
            put("savedAt", payload.savedAt)
            put("status", payload.status)
            put("statusCode", payload.statusCode)
            if (payload.workDone.isNotBlank()) put("workDone", payload.workDone)
            if (payload.completedAt.isNotBlank()) put("completedAt", payload.completedAt)
            put("sourceApp", payload.sourceApp)
            if (safeWorkflowActionKey.isNotBlank() && !safeWorkflowActionKey.equals("CREATE_ORDER", ignoreCase = true)) {
                put("workflowActionKey", safeWorkflowActionKey)
            }
            if (payload.workflowComment.isNotBlank()) put("workflowComment", payload.workflowComment)
            // workerApproved is nullable: null leaves the key out entirely, while false is sent as
            // false.
            payload.workerApproved?.let { put("workerApproved", it) }
            if (payload.workerApprovedBy.isNotBlank()) put("workerApprovedBy", payload.workerApprovedBy)
            if (payload.workerApprovedAt.isNotBlank()) put("workerApprovedAt", payload.workerApprovedAt)
        }.toString()

        try {
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            val json = parseResponseObject(connection, "Nie udało się wysłać zlecenia na serwer")

            // Only five reply fields are read into the result; missing ones become "" through
            // optString.
            val result = CreateOrderSyncResponse(
                status = json.optString("status"),
                orderId = json.optString("orderId"),
                externalOrderId = json.optString("externalOrderId"),
                fileName = json.optString("fileName"),
                acceptedAt = json.optString("acceptedAt")
            )
            // The logged body is rebuilt from the five result fields rather than the full reply,
            // so anything else the server returns is not logged.
            diagnosticsResponse(
                method = "POST",
                url = url,
                startedAtMillis = requestStartedAtMillis,
                statusCode = connection.responseCode,
                body = JSONObject()
                    .put("status", result.status)
                    .put("orderId", result.orderId)
                    .put("externalOrderId", result.externalOrderId)
                    .put("fileName", result.fileName)
                    .put("acceptedAt", result.acceptedAt)
                    .toString(),
                details = diagnosticsDetails
            )
            return result
        } catch (error: Throwable) {
            diagnosticsFailure(
                method = "POST",
                url = url,
                startedAtMillis = requestStartedAtMillis,
                throwable = error,
                details = diagnosticsDetails
            )
            throw error
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Posts a full update of an existing order to the same endpoint that submitCreateOrder uses,
     * adding execution data such as work done, working time, material, cash and invoice details,
     * plus worker, manager and admin approval fields. Errors are logged with the order id, status
     * and address and then rethrown.
     */
    fun submitSubmittedOrderSync(payload: SubmittedOrderSyncPayload): SubmittedOrderSyncResponse {
        val requestUrl = "$baseUrl/api/order-item"
        val requestDetails = "orderId=${payload.orderId}; status=${payload.status}; address=${payload.address}"
        val startedAt = diagnosticsStart("POST", requestUrl, requestDetails)
        val connection = URL(requestUrl)
            .openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 10000
        connection.readTimeout = 10000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // The acting role is updatedByRole, or createdByRole when that is blank. Example:
        // updatedByRole "" with createdByRole "OFFICE" sends X-User-Role OFFICE and the bearer
        // value built from OFFICE.
        connection.setRequestProperty("X-User-Role", payload.updatedByRole.ifBlank { payload.createdByRole })
        connection.setRequestProperty("Authorization", "Bearer role:${payload.updatedByRole.ifBlank { payload.createdByRole }}")
        // Built with JSONObject, so escaping is handled by the library; the nullable approval
        // flags follow the same rule as in submitCreateOrder, where null omits the key and false
        // sends false.
        val json = JSONObject().apply {
            put("orderId", payload.orderId)
            put("externalOrderId", payload.externalOrderId)
            put("address", payload.address)
            put("scope", payload.scope)
            put("description", payload.description)
            put("placeDescription", payload.placeDescription)
            put("reportedBy", payload.reportedBy)
            put("contactPhone", payload.contactPhone)
            put("priority", payload.priority)
            put("assignedTechnicianName", payload.assignedTechnicianName)
            put("reporterMode", payload.reporterMode)
            put("plannedPrice", payload.plannedPrice)
            put("plannedDate", payload.plannedDate)
            put("createdByName", payload.createdByName)
            put("createdByRole", payload.createdByRole)
            put("orderType", payload.orderType)
            put("parentOrderId", payload.parentOrderId)
            put("forceInvoice", payload.forceInvoice)
            // Classification fields from visibility scope to building billing mode are sent only
            // when non-blank, whereas the execution fields further down are always sent, empty
            // strings included.
            if (payload.visibilityScope.isNotBlank()) { put("visibilityScope", payload.visibilityScope) }
            if (payload.visibilityGroups.isNotBlank()) { put("visibilityGroups", payload.visibilityGroups) }
            if (payload.billingPartyType.isNotBlank()) { put("billingPartyType", payload.billingPartyType) }
            if (payload.servicePartyType.isNotBlank()) { put("servicePartyType", payload.servicePartyType) }
            if (payload.sourcePartyType.isNotBlank()) { put("sourcePartyType", payload.sourcePartyType) }
            if (payload.serviceChannel.isNotBlank()) { put("serviceChannel", payload.serviceChannel) }
            if (payload.billingScope.isNotBlank()) { put("billingScope", payload.billingScope) }
            if (payload.buildingBillingMode.isNotBlank()) { put("buildingBillingMode", payload.buildingBillingMode) }
            put("managerName", payload.managerName)
            put("buildingId", payload.buildingId)
            put("status", payload.status)
            put("workDone", payload.workDone)
            put("workingTime", payload.workingTime)
            put("material", payload.material)
            put("cashCollected", payload.cashCollected)
            put("invoiceData", payload.invoiceData)
            put("photosInfo", payload.photosInfo)
            put("notesText", payload.notesText)
            put("completedAt", payload.completedAt)
            put("reviewPath", payload.reviewPath)
            put("updatedByName", payload.updatedByName)
            put("updatedByRole", payload.updatedByRole)
            put("savedAt", payload.savedAt)
            // From here on, the source app, workflow key, comment, status code and approval
            // details are each left out when blank or null.
            if (payload.sourceApp.isNotBlank()) { put("sourceApp", payload.sourceApp) }
            if (payload.workflowActionKey.isNotBlank()) { put("workflowActionKey", payload.workflowActionKey) }
            if (payload.workflowComment.isNotBlank()) { put("workflowComment", payload.workflowComment) }
            if (payload.statusCode.isNotBlank()) { put("statusCode", payload.statusCode) }
            payload.workerApproved?.let { put("workerApproved", it) }
            if (payload.workerApprovedBy.isNotBlank()) { put("workerApprovedBy", payload.workerApprovedBy) }
            if (payload.workerApprovedAt.isNotBlank()) { put("workerApprovedAt", payload.workerApprovedAt) }
            payload.managerApproved?.let { put("managerApproved", it) }
            if (payload.managerApprovedBy.isNotBlank()) { put("managerApprovedBy", payload.managerApprovedBy) }
            if (payload.managerApprovedAt.isNotBlank()) { put("managerApprovedAt", payload.managerApprovedAt) }
            payload.adminApproved?.let { put("adminApproved", it) }
            if (payload.adminApprovedBy.isNotBlank()) { put("adminApprovedBy", payload.adminApprovedBy) }
            if (payload.adminApprovedAt.isNotBlank()) { put("adminApprovedAt", payload.adminApprovedAt) }
        }.toString()

        try {
            connection.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            val root = parseResponseObject(connection, "Nie udało się zaktualizować zlecenia na serwerze")
            // The logged body holds only the five fields also copied into the result, not the full
            // reply.
            val responseStatus = JSONObject().put("status", root.optString("status")).put("orderId", root.optString("orderId")).put("externalOrderId", root.optString("externalOrderId")).put("fileName", root.optString("fileName")).put("acceptedAt", root.optString("acceptedAt")).toString()
            diagnosticsResponse("POST", requestUrl, startedAt, connection.responseCode, responseStatus, requestDetails)
            return SubmittedOrderSyncResponse(
                status = root.optString("status"),
                orderId = root.optString("orderId"),
                externalOrderId = root.optString("externalOrderId"),
                fileName = root.optString("fileName"),
                acceptedAt = root.optString("acceptedAt")
            )
        } catch (throwable: Throwable) {
            diagnosticsFailure("POST", requestUrl, startedAt, throwable, requestDetails)
            throw throwable
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Posts one workflow action for an existing order and returns nothing. The order id, actor,
     * source app, action key and comment are always sent; every descriptive, date and approval
     * field is sent only when the caller filled it in. A non-2xx reply surfaces as the
     * IllegalStateException from parseResponseObject after being logged with the order id, action
     * and status code.
     */
    fun updateOrderWorkflow(payload: OrderWorkflowUpdatePayload) {
        val urlString = "$baseUrl/api/order-item"
        val details = buildString {
            append("orderId=")
            append(payload.orderId)
            append("; action=")
            append(payload.workflowActionKey)
            append("; statusCode=")
            append(payload.statusCode)
        }
        val startedAt = diagnosticsStart("POST", urlString, details)
        val connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10000
            readTimeout = 10000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-User-Role", payload.updatedByRole)
            setRequestProperty("Authorization", "Bearer role:${payload.updatedByRole}")
        }
        val body = JSONObject().apply {
            put("orderId", payload.orderId)
            put("updatedByName", payload.updatedByName)
            put("updatedByRole", payload.updatedByRole)
            put("sourceApp", payload.sourceApp)
            put("workflowActionKey", payload.workflowActionKey)
            put("workflowComment", payload.workflowComment)
            if (payload.address.isNotBlank()) put("address", payload.address)
            if (payload.scope.isNotBlank()) put("scope", payload.scope)
            if (payload.description.isNotBlank()) put("description", payload.description)
            if (payload.placeDescription.isNotBlank()) put("placeDescription", payload.placeDescription)
            if (payload.reportedBy.isNotBlank()) put("reportedBy", payload.reportedBy)
            if (payload.contactPhone.isNotBlank()) put("contactPhone", payload.contactPhone)
            if (payload.priority.isNotBlank()) put("priority", payload.priority)
            if (payload.assignedTechnicianName.isNotBlank()) put("assignedTechnicianName", payload.assignedTechnicianName)
            if (payload.reporterMode.isNotBlank()) put("reporterMode", payload.reporterMode)
            if (payload.settlementType.isNotBlank()) put("settlementType", payload.settlementType)
            if (payload.location.isNotBlank()) put("location", payload.location)
            if (payload.buildingAddressKey.isNotBlank()) put("buildingAddressKey", payload.buildingAddressKey)
            if (payload.managerName.isNotBlank()) put("managerName", payload.managerName)
            if (payload.statusCode.isNotBlank()) put("statusCode", payload.statusCode)
            if (payload.reopenedAt.isNotBlank()) put("reopenedAt", payload.reopenedAt)
            // reopenCount is nullable: null leaves it out, while 0 is sent as 0. The approval
            // flags below follow the same rule.
            payload.reopenCount?.let { put("reopenCount", it) }
            payload.workerApproved?.let { put("workerApproved", it) }
            if (payload.workerApprovedBy.isNotBlank()) put("workerApprovedBy", payload.workerApprovedBy)
            if (payload.workerApprovedAt.isNotBlank()) put("workerApprovedAt", payload.workerApprovedAt)
            payload.managerApproved?.let { put("managerApproved", it) }
            if (payload.managerApprovedBy.isNotBlank()) put("managerApprovedBy", payload.managerApprovedBy)
            if (payload.managerApprovedAt.isNotBlank()) put("managerApprovedAt", payload.managerApprovedAt)
            payload.adminApproved?.let { put("adminApproved", it) }
            if (payload.adminApprovedBy.isNotBlank()) put("adminApprovedBy", payload.adminApprovedBy)
            if (payload.adminApprovedAt.isNotBlank()) put("adminApprovedAt", payload.adminApprovedAt)
            payload.invoiceApproved?.let { put("invoiceApproved", it) }
            if (payload.invoiceApprovedBy.isNotBlank()) put("invoiceApprovedBy", payload.invoiceApprovedBy)
            if (payload.invoiceApprovedAt.isNotBlank()) put("invoiceApprovedAt", payload.invoiceApprovedAt)
            if (payload.plannedDate.isNotBlank()) put("plannedDate", payload.plannedDate)
            if (payload.reminderText.isNotBlank()) put("reminderText", payload.reminderText)
        }.toString()

        try {
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val responseJson = parseResponseObject(connection, "Nie udało się zapisać workflow zlecenia")
            // The whole reply JSON is passed to the diagnostics log, where
            // AppDiagnosticsLogger.summarizeBody shortens it.
            diagnosticsResponse("POST", urlString, startedAt, connection.responseCode, responseJson.toString(), details)
        } catch (throwable: Throwable) {
            diagnosticsFailure("POST", urlString, startedAt, throwable, details)
            throw throwable
        } finally {
            connection.disconnect()
        }
    }

    /** Sends the workflow transition to the request intake endpoint in shadow mode. */
    @Throws(IOException::class, JSONException::class)
    fun submitWorkflowTransitionBeta(payload: OrderWorkflowUpdatePayload): JSONObject {
        // Builds the shadow-mode intake request for the same payload type that updateOrderWorkflow
        // sends. The read timeout is 15 seconds, longer than the 10 seconds used by
        // updateOrderWorkflow, and the reply JSON is returned to the caller as is.
        val urlString = "$baseUrl$BETA_APP_REQUEST_INTAKE"
        val traceId = "beta-wf-${UUID.randomUUID()}"
        // requestId repeats traceId, so each call carries one id under both keys; every call,
        // including a repeat with the same payload, draws a new UUID.
        val requestId = traceId
        val details = buildString {
            append("traceId=")
            append(traceId)
            append("; orderId=")
            append(payload.orderId)
            append("; action=")
            append(payload.workflowActionKey)
        }
        val startedAt = diagnosticsStart("POST", urlString, details)
        val connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10000
            readTimeout = 15000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-User-Login", payload.updatedByName)
            setRequestProperty("X-User-Role", payload.updatedByRole)
            setRequestProperty("Authorization", "Bearer role:${payload.updatedByRole}")
        }
        // The button, screen, request type and client labels are fixed, so shadow requests differ
        // only in ids, actor, order and workflow fields. shadowMode is always true.
        val body = JSONObject().apply {
            put("traceId", traceId)
            put("requestId", requestId)
            put("buttonId", "WORKFLOW_MOVE_NEXT")
            put("screen", "ORDER_DETAIL")
            put("requestType", "WORKFLOW_TRANSITION")
            put("clientType", "EMPLOYEE_APP_BETA")
            put("login", payload.updatedByName)
            put("role", payload.updatedByRole)
            put("orderId", payload.orderId)
            put("workflowActionKey", payload.workflowActionKey)
            put("workflowComment", payload.workflowComment)
            put("statusCode", payload.statusCode)
            // A blank sourceApp is sent as "employee".
            put("sourceApp", payload.sourceApp.ifBlank { "employee" })
            put("appVersion", APP_VERSION_NAME)
            put("appVersionCode", APP_VERSION_CODE)
            put("shadowMode", true)
        }.toString()

        return try {
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val responseJson = parseResponseObject(connection, "Nie udalo sie wyslac workflow beta")
            diagnosticsResponse("POST", urlString, startedAt, connection.responseCode, responseJson.toString(), details)
            responseJson
        } catch (throwable: Throwable) {
            diagnosticsFailure("POST", urlString, startedAt, throwable, details)
            throw throwable
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Sends the workflow change; with APP_REQUEST_INTAKE_ENABLED the beta intake gets the same transition in
     * shadow mode, whose failure leaves the sent change standing.
     */
    fun submitWorkflowTransitionWithOptionalBetaShadow(request: OrderWorkflowUpdatePayload) {
        // The main update runs first and its exceptions propagate to the caller, so the shadow
        // call only happens after the update succeeded.
        updateOrderWorkflow(request)
        // runCatching discards both the shadow result and any failure, so this method returns
        // normally whenever updateOrderWorkflow did.
        if (BuildConfig.APP_REQUEST_INTAKE_ENABLED) {
            runCatching { submitWorkflowTransitionBeta(request) }
        }
    }

    /**
     * Deletes an order using query parameters only, with no request body. The role travels in two
     * forms: deletedByRole is sent raw in the query but normalized for the headers, e.g. "Biuro"
     * stays "Biuro" in the query while X-User-Role becomes OFFICE.
     */
    fun deleteOrder(
        orderId: String,
        deletedBy: String,
        deletedByRole: String,
        externalOrderId: String = "",
        reason: String = ""
    ) {
        val authRole = normalizeApiRole(deletedByRole)
        // Every value is URL-encoded as UTF-8 before being joined, so a space becomes "+" and an
        // "&" or "=" inside a reason cannot split the query.
        val encodedOrderId = URLEncoder.encode(orderId, StandardCharsets.UTF_8.name())
        val encodedExternalOrderId = URLEncoder.encode(externalOrderId, StandardCharsets.UTF_8.name())
        val encodedDeletedBy = URLEncoder.encode(deletedBy, StandardCharsets.UTF_8.name())
        val encodedDeletedByRole = URLEncoder.encode(deletedByRole, StandardCharsets.UTF_8.name())
        val encodedReason = URLEncoder.encode(reason, StandardCharsets.UTF_8.name())
        val urlString = buildString {
            append("$baseUrl/api/order-item?orderId=")
            append(encodedOrderId)
            // externalOrderId and reason are appended only when non-blank; orderId, deletedBy and
            // deletedByRole are always present, even when empty.
            if (externalOrderId.isNotBlank()) {
                append("&externalOrderId=")
                append(encodedExternalOrderId)
            }
            append("&deletedBy=")
            append(encodedDeletedBy)
            append("&deletedByRole=")
            append(encodedDeletedByRole)
            if (reason.isNotBlank()) {
                append("&reason=")
                append(encodedReason)
            }
        }
        val details = buildString {
            append("orderId=")
            append(orderId)
            append("; externalOrderId=")
            append(externalOrderId)
            append("; deletedBy=")
            append(deletedBy)
        }
        val startedAt = diagnosticsStart("DELETE", urlString, details)
        val connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
            requestMethod = "DELETE"
            connectTimeout = 10000
            readTimeout = 10000
            setRequestProperty("X-User-Role", authRole)
            setRequestProperty("Authorization", "Bearer role:$authRole")
        }
        try {
            // No body is written, so reading the reply through parseResponseObject is what sends
            // the DELETE.
            val responseJson = parseResponseObject(connection, "Nie udało się usunąć zlecenia z serwera")
            diagnosticsResponse("DELETE", urlString, startedAt, connection.responseCode, responseJson.toString(), details)
        } catch (throwable: Throwable) {
            diagnosticsFailure("DELETE", urlString, startedAt, throwable, details)
            throw throwable
        } finally {
            connection.disconnect()
        }
    }

    // Maps local role names to the role names used by the API.
    private fun normalizeApiRole(role: String): String {
        // Trims and uppercases before matching, so case and surrounding spaces do not matter.
        // Known Polish and English names map to one API name, and anything else passes through
        // trimmed and uppercased. Example: " zarzadca " gives ADMIN_MANAGER, "Podglad" gives
        // READ_ONLY, and "guest" gives GUEST.
        return when (role.trim().uppercase()) {
            "ROZLICZENIA", "ACCOUNTING" -> "ACCOUNTING"
            "TECHNICZNY", "TECHNICIAN" -> "TECHNICIAN"
            "BIURO", "OFFICE" -> "OFFICE"
            "ZARZADCA", "ADMIN_MANAGER" -> "ADMIN_MANAGER"
            "ADMINISTRATOR GLOWNY", "ADMIN" -> "ADMIN"
            "OCZEKUJACA", "PENDING" -> "PENDING"
            "PODGLAD", "READ_ONLY" -> "READ_ONLY"
            else -> role.trim().uppercase()
        }
    }

    /**
     * Posts the current and new password together with contact and manager company fields, all
     * templated through escapeJson. There is no diagnostics logging here, and the reply is mapped
     * with a session token but without parking capability fields.
     */
    fun changePassword(payload: ChangePasswordPayload): AuthenticatedUserResponse {
        val url = URL("$baseUrl/api/auth-change-password")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10000
            readTimeout = 10000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        val json = """
            {
              "login": "${escapeJson(payload.login)}",
              "currentPassword": "${escapeJson(payload.currentPassword)}",
              "newPassword": "${escapeJson(payload.newPassword)}",
              "contactFullName": "${escapeJson(payload.contactFullName)}",
              "contactPhone": "${escapeJson(payload.contactPhone)}",
              "contactBackupPhone": "${escapeJson(payload.contactBackupPhone)}",
              "contactEmail": "${escapeJson(payload.contactEmail)}",
              "managerCompanyId": "${escapeJson(payload.managerCompanyId)}",
              "managerCompanyName": "${escapeJson(payload.managerCompanyName)}"
            }
        """.trimIndent()
        return try {
            connection.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            parseResponseObject(
                connection = connection,
                defaultErrorMessage = "Nie udało się zmienić hasła",
            ).let { root ->
                AuthenticatedUserResponse(
                    login = root.optString("login"),
                    displayName = root.optString("displayName"),
                    role = root.optString("role"),
                    mustChangePassword = root.optBoolean("mustChangePassword", false),
                    sessionToken = root.optString("sessionToken", ""),
                )
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Records one user action and returns the server's "path" value, or "" when the reply has
     * none. appVersionCode is inserted inside quotes here, so it arrives as a JSON string, whereas
     * login sends its version code as a number.
     */
    fun saveUserActivity(payload: UserActivityPayload): String {
        val url = URL("$baseUrl/api/user-activity")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10000
            readTimeout = 10000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        val json = """
            {
              "userLogin": "${escapeJson(payload.userLogin)}",
              "userName": "${escapeJson(payload.userName)}",
              "userRole": "${escapeJson(payload.userRole)}",
              "screenName": "${escapeJson(payload.screenName)}",
              "actionName": "${escapeJson(payload.actionName)}",
              "targetRef": "${escapeJson(payload.targetRef)}",
              "details": "${escapeJson(payload.details)}",
              "resultText": "${escapeJson(payload.resultText)}",
              "appVersion": "${escapeJson(payload.appVersion)}",
              "appVersionCode": "${payload.appVersionCode}"
            }
        """.trimIndent()
        return try {
            connection.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            parseResponseObject(
                connection = connection,
                defaultErrorMessage = "Nie udało się zapisać aktywności użytkownika",
            ).optString("path", "")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Streams a picked file from the content resolver as the raw request body, with order,
     * submitter, role and file name in the query. A known size uses fixed-length streaming so the
     * request carries Content-Length; a negative size means unknown and switches to chunked mode
     * with 16 KiB chunks. The 120-second read timeout covers the server's handling of large files.
     */
    fun uploadReviewAttachment(
        context: Context,
        orderId: String,
        submittedBy: String,
        submittedRole: String,
        attachment: SelectedReviewAttachment,
        fileNameOverride: String? = null,
        onProgress: (uploadedBytes: Long, totalBytes: Long) -> Unit = { _, _ -> },
    ): UploadedReviewAttachment {
        // Name priority: a non-blank trimmed override, then the display name, then
        // "attachment.bin". Example: override "  " with an empty display name gives
        // "attachment.bin"; override " scan.pdf " gives "scan.pdf".
        val safeFileName = fileNameOverride?.trim().takeUnless { it.isNullOrBlank() }
            ?: attachment.displayName.ifBlank { "attachment.bin" }
        val encodedOrderId = URLEncoder.encode(orderId, "UTF-8")
        val encodedSubmittedBy = URLEncoder.encode(submittedBy, "UTF-8")
        val encodedSubmittedRole = URLEncoder.encode(submittedRole, "UTF-8")
        val encodedFileName = URLEncoder.encode(safeFileName, "UTF-8")
        val url = URL(
            "$baseUrl/api/review-attachment?orderId=$encodedOrderId&submittedBy=$encodedSubmittedBy&submittedRole=$encodedSubmittedRole&fileName=$encodedFileName",
        )
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 120000
            doOutput = true
            // A null or blank MIME type is sent as application/octet-stream.
            setRequestProperty("Content-Type", attachment.mimeType?.takeIf { it.isNotBlank() } ?: "application/octet-stream")
            when {
                // In fixed-length mode the bytes written must equal sizeBytes exactly;
                // HttpURLConnection raises an IOException when the stream ends short or runs over
                // the declared length.
                attachment.sizeBytes >= 0 -> setFixedLengthStreamingMode(attachment.sizeBytes)
                else -> setChunkedStreamingMode(16 * 1024)
            }
        }
        return try {
            // A null stream from openInputStream is turned into IllegalArgumentException naming
            // the attachment, and the elvis sits outside use, so it fires before any reply is
            // read.
            context.contentResolver.openInputStream(attachment.uri)?.use { input ->
                BufferedOutputStream(connection.outputStream).use { output ->
                    val buffer = ByteArray(8 * 1024)
                    var sentBytes = 0L
                    // The total is clamped to 0 for an unknown size, so callers see totalBytes 0
                    // instead of a negative number in chunked mode.
                    val totalBytes = attachment.sizeBytes.coerceAtLeast(0L)
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        sentBytes += read
                        // onProgress runs on the calling thread after each chunk of up to 8 KiB,
                        // with the running byte count; a slow callback slows the upload.
                        onProgress(sentBytes, totalBytes)
                    }
                    output.flush()
                }
            } ?: throw IllegalArgumentException("Nie udało się otworzyć załącznika: ${attachment.displayName}")

            // Names missing from the reply fall back to the local file name, and a missing size
            // falls back to the local size, which may be negative for an unknown length.
            parseResponseObject(
                connection = connection,
                defaultErrorMessage = "Nie udało się wysłać załącznika",
            ).let { root ->
                UploadedReviewAttachment(
                    originalName = root.optString("originalName", safeFileName),
                    storedName = root.optString("storedName", safeFileName),
                    relativePath = root.optString("relativePath", ""),
                    downloadUrl = root.optString("downloadUrl", ""),
                    sizeBytes = root.optLong("sizeBytes", attachment.sizeBytes),
                )
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Posts a technician's work note for review, templating every value as a JSON string through
     * escapeJson, and returns the server's "path", or "" when absent. No role headers or
     * diagnostics are attached.
     */
    fun saveTechnicianNote(payload: TechnicianNotePayload): String {
        val url = URL("$baseUrl/api/review-item")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10000
            readTimeout = 10000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        val json = """
            {
              "orderId": "${escapeJson(payload.orderId)}",
              "address": "${escapeJson(payload.address)}",
              "submittedBy": "${escapeJson(payload.submittedBy)}",
              "submittedRole": "${escapeJson(payload.submittedRole)}",
              "workingTime": "${escapeJson(payload.workingTime)}",
              "material": "${escapeJson(payload.material)}",
              "findings": "${escapeJson(payload.findings)}",
              "workDone": "${escapeJson(payload.workDone)}",
              "cashCollected": "${escapeJson(payload.cashCollected)}",
              "invoiceData": "${escapeJson(payload.invoiceData)}",
              "photosInfo": "${escapeJson(payload.photosInfo)}"
            }
        """.trimIndent()
        return try {
            connection.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            parseResponseObject(
                connection = connection,
                defaultErrorMessage = "Nie udało się zapisać notatki",
            ).optString("path", "")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Lists server files without role headers. A missing "files" array gives an empty list, but
     * getJSONObject throws JSONException when any entry is not an object, which fails the whole
     * call.
     */
    fun getFiles(): List<FileItem> {
        val url = URL("$baseUrl/api/files")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 10000
        }
        return try {
            val files = parseResponseObject(
                connection = connection,
                defaultErrorMessage = "Nie udało się pobrać listy plików",
            ).optJSONArray("files") ?: JSONArray()
            buildList {
                for (index in 0 until files.length()) {
                    val item = files.getJSONObject(index)
                    add(
                        FileItem(
                            name = item.optString("name"),
                            size = item.optLong("size"),
                            lastWriteTime = item.optString("lastWriteTime"),
                            url = item.optString("url"),
                        ),
                    )
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Fetches the building registry with fixed TECHNICIAN role headers, regardless of who is
     * signed in, and maps the reply through parseBuildingsJson.
     */
    fun getBuildings(): List<BuildingItem> {
        val url = URL("$baseUrl/api/buildings")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 10000
            setRequestProperty("X-User-Role", "TECHNICIAN")
            setRequestProperty("Authorization", "Bearer role:TECHNICIAN")
        }
        return try {
            parseBuildingsJson(
                root = parseResponseObject(
                    connection = connection,
                    defaultErrorMessage = "Nie udało się pobrać listy budynków",
                ),
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Posts a complete water meter replacement protocol in one request. Only X-User-Login and the
     * normalized role are sent, with no Authorization header. The 180-second read timeout is far
     * longer than the 15-second connect timeout, so the call can block for minutes.
     */
    @Throws(IOException::class, JSONException::class)
    fun saveWaterMeterProtocol(
        requesterLogin: String,
        requesterRole: String,
        payload: WaterMeterProtocolRequest,
    ): WaterMeterProtocolSaveResponse {
        val connection = (URL("$baseUrl/api/water-meter-protocol/create").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 180_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-User-Login", requesterLogin)
            setRequestProperty("X-User-Role", normalizeApiRole(requesterRole))
        }

        // idempotencyKey travels in the JSON body here, whereas photo uploads pass theirs in the
        // query string.
        val body = JSONObject().apply {
            put("idempotencyKey", payload.idempotencyKey)
            put("buildingId", payload.buildingId)
            put("protocolDate", payload.protocolDate)
            put("address", payload.address)
            put("apartment", payload.apartment)
            put("oldMeterSerial", payload.oldMeterSerial)
            put("oldMeterProductionDate", payload.oldMeterProductionDate)
            put("oldWaterType", payload.oldWaterType)
            put("oldSealNumber", payload.oldSealNumber)
            put("newMeterSerial", payload.newMeterSerial)
            put("newWaterType", payload.newWaterType)
            put("newSealNumber", payload.newSealNumber)
        }.toString()

        try {
            connection.outputStream.use { output ->
                output.write(body.toByteArray(StandardCharsets.UTF_8))
            }

            // Missing reply fields come back as "" through optString, including protocolId.
            val root = parseResponseObject(connection, "Nie udało się zapisać protokołu wodomierza")
            return WaterMeterProtocolSaveResponse(
                status = root.optString("status"),
                protocolId = root.optString("protocolId"),
                protocolStatus = root.optString("protocolStatus"),
                pdfPreviewUrl = root.optString("pdfPreviewUrl"),
                pdfDownloadUrl = root.optString("pdfDownloadUrl"),
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Creates a protocol draft from only an idempotency key and a test flag, with a 30-second read
     * timeout. pdfReady defaults to false when the reply omits it.
     */
    fun createWaterMeterProtocolDraft(
        requesterLogin: String,
        requesterRole: String,
        payload: WaterMeterProtocolDraftRequest,
    ): WaterMeterProtocolDraftResponse {
        val connection = (URL("$baseUrl/api/water-meter-protocol/create-draft").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 30_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-User-Login", requesterLogin)
            setRequestProperty("X-User-Role", normalizeApiRole(requesterRole))
        }

        val body = JSONObject().apply {
            put("idempotencyKey", payload.idempotencyKey)
            put("testDraft", payload.testDraft)
        }.toString()

        try {
            connection.outputStream.use { output ->
                output.write(body.toByteArray(StandardCharsets.UTF_8))
            }

            val root = parseResponseObject(connection, "Nie udało się utworzyć szkicu protokołu")
            return WaterMeterProtocolDraftResponse(
                status = root.optString("status"),
                protocolId = root.optString("protocolId"),
                protocolStatus = root.optString("protocolStatus"),
                draftStage = root.optString("draftStage"),
                pdfReady = root.optBoolean("pdfReady", false),
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Sends the same fields as saveWaterMeterProtocol plus the protocolId of an earlier draft,
     * with the same 180-second read timeout.
     */
    fun finalizeWaterMeterProtocol(
        requesterLogin: String,
        requesterRole: String,
        protocolId: String,
        payload: WaterMeterProtocolRequest,
    ): WaterMeterProtocolSaveResponse {
        val connection = (URL("$baseUrl/api/water-meter-protocol/finalize").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 180_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-User-Login", requesterLogin)
            setRequestProperty("X-User-Role", normalizeApiRole(requesterRole))
        }

        val body = JSONObject().apply {
            put("protocolId", protocolId)
            put("idempotencyKey", payload.idempotencyKey)
            put("buildingId", payload.buildingId)
            put("protocolDate", payload.protocolDate)
            put("address", payload.address)
            put("apartment", payload.apartment)
            put("oldMeterSerial", payload.oldMeterSerial)
            put("oldMeterProductionDate", payload.oldMeterProductionDate)
            put("oldWaterType", payload.oldWaterType)
            put("oldSealNumber", payload.oldSealNumber)
            put("newMeterSerial", payload.newMeterSerial)
            put("newWaterType", payload.newWaterType)
            put("newSealNumber", payload.newSealNumber)
        }.toString()

        try {
            connection.outputStream.use { output ->
                output.write(body.toByteArray(StandardCharsets.UTF_8))
            }

            val root = parseResponseObject(connection, "Nie udało się sfinalizować protokołu")
            // If the reply omits protocolId, the id that was sent is returned, so the caller
            // always gets a usable id back on success.
            return WaterMeterProtocolSaveResponse(
                status = root.optString("status"),
                protocolId = root.optString("protocolId", protocolId),
                protocolStatus = root.optString("protocolStatus"),
                pdfPreviewUrl = root.optString("pdfPreviewUrl"),
                pdfDownloadUrl = root.optString("pdfDownloadUrl"),
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Reads one protocol and its photos by id. Server names are mapped onto differently named
     * record fields: address becomes buildingAddress, apartment becomes unitNumber, createdBy
     * becomes performedBy, and the two meter serials become the serial number fields.
     */
    fun getWaterMeterProtocol(
        requesterLogin: String,
        requesterRole: String,
        protocolId: String,
    ): WaterMeterProtocolRecord {
        val encodedId = URLEncoder.encode(protocolId, StandardCharsets.UTF_8.name())
        val connection = (URL("$baseUrl/api/water-meter-protocol/status?protocolId=$encodedId").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 30_000
            setRequestProperty("X-User-Login", requesterLogin)
            setRequestProperty("X-User-Role", normalizeApiRole(requesterRole))
        }

        try {
            val root = parseResponseObject(connection, "Nie udało się pobrać protokołu wodomierza")
            // A missing "photos" array gives an empty photo list rather than an error.
            val photosJson = root.optJSONArray("photos") ?: JSONArray()
            val photos = buildList {
                for (index in 0 until photosJson.length()) {
                    // Entries that are not JSON objects are skipped, unlike getFiles, where such
                    // an entry fails the call.
                    val item = photosJson.optJSONObject(index) ?: continue
                    add(
                        WaterMeterProtocolPhotoFile(
                            photoId = item.optString("photoId"),
                            originalName = item.optString("originalName"),
                            storedName = item.optString("storedName"),
                            mimeType = item.optString("mimeType"),
                            sizeBytes = item.optLong("sizeBytes"),
                            sha256 = item.optString("sha256"),
                            downloadUrl = item.optString("downloadUrl"),
                        ),
                    )
                }
            }

            return WaterMeterProtocolRecord(
                protocolId = root.optString("protocolId", protocolId),
                protocolDate = root.optString("protocolDate"),
                buildingId = root.optString("buildingId"),
                buildingAddress = root.optString("address"),
                unitNumber = root.optString("apartment"),
                performedBy = root.optString("createdBy"),
                oldMeterSerialNumber = root.optString("oldMeterSerial"),
                newMeterSerialNumber = root.optString("newMeterSerial"),
                pdfPreviewUrl = root.optString("pdfPreviewUrl"),
                pdfDownloadUrl = root.optString("pdfDownloadUrl"),
                status = root.optString("status"),
                photos = photos,
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Streams one protocol photo as the raw request body, with protocol id, display name, stage
     * and idempotency key URL-encoded in the query. The total passed to onProgress is
     * attachment.sizeBytes as given, so it is negative in chunked mode, unlike
     * uploadReviewAttachment, which clamps it to 0.
     */
    fun uploadWaterMeterProtocolPhoto(
        context: Context,
        requesterLogin: String,
        requesterRole: String,
        protocolId: String,
        photoStage: String,
        idempotencyKey: String,
        attachment: SelectedReviewAttachment,
        onProgress: (uploadedBytes: Long, totalBytes: Long) -> Unit
    ): WaterMeterProtocolUploadedPhoto {
        val encodedProtocolId = URLEncoder.encode(protocolId, StandardCharsets.UTF_8.name())
        val encodedFileName = URLEncoder.encode(attachment.displayName, StandardCharsets.UTF_8.name())
        val encodedPhotoStage = URLEncoder.encode(photoStage, StandardCharsets.UTF_8.name())
        val encodedIdempotencyKey = URLEncoder.encode(idempotencyKey, StandardCharsets.UTF_8.name())
        val url = URL("$baseUrl/api/water-meter-protocol/upload-photo?protocolId=$encodedProtocolId&fileName=$encodedFileName&photoStage=$encodedPhotoStage&idempotencyKey=$encodedIdempotencyKey")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 180000
            doOutput = true
            // Fixed-length mode needs the exact byte count up front; a negative size marks the
            // length as unknown and uses 16 KiB chunks instead.
            if (attachment.sizeBytes >= 0) setFixedLengthStreamingMode(attachment.sizeBytes) else setChunkedStreamingMode(16 * 1024)
            // A null MIME type is sent as image/jpeg.
            setRequestProperty("Content-Type", attachment.mimeType ?: "image/jpeg")
            setRequestProperty("X-User-Login", requesterLogin)
            setRequestProperty("X-User-Role", normalizeApiRole(requesterRole))
        }

        try {
            // A null stream from the content resolver fails with IllegalArgumentException before
            // any byte is written.
            val inputStream = context.contentResolver.openInputStream(attachment.uri)
                ?: throw IllegalArgumentException("Nie udało się odczytać ${attachment.displayName}")
            inputStream.use { input ->
                BufferedOutputStream(connection.outputStream).use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var uploadedBytes = 0L
                    // Stream the attachment in chunks, reporting progress after each one.
                    while (true) {
                        val bytesRead = input.read(buffer)
                        if (bytesRead == -1) {
                            break
                        }
                        output.write(buffer, 0, bytesRead)
                        uploadedBytes += bytesRead.toLong()
                        // Progress is reported after every chunk of up to DEFAULT_BUFFER_SIZE
                        // bytes, with the running total.
                        onProgress(uploadedBytes, attachment.sizeBytes)
                    }
                    output.flush()
                }
            }

            val response = parseResponseObject(
                connection = connection,
                defaultErrorMessage = "Nie udało się wysłać zdjęcia protokołu"
            )
            // Numeric reply fields default to 0 and text fields to "" when missing.
            return WaterMeterProtocolUploadedPhoto(
                status = response.optString("status"),
                photoId = response.optString("photoId"),
                sizeBytes = response.optLong("sizeBytes"),
                sha256 = response.optString("sha256"),
                mimeType = response.optString("mimeType"),
                photoType = response.optString("photoType"),
                photoTypeSequence = response.optInt("photoTypeSequence"),
                photoStage = response.optString("photoStage"),
                photoStageSequence = response.optInt("photoStageSequence"),
                photoCount = response.optInt("photoCount")
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Asks the server for an OCR-based draft of protocol data, using
     * buildWaterMeterVisionDraftRequestJson for the body and parseWaterMeterVisionDraftResponse
     * for the reply. The read timeout is 60 seconds.
     */
    fun requestWaterMeterVisionDraft(
        requesterLogin: String,
        requesterRole: String,
        payload: WaterMeterVisionDraftRequest
    ): WaterMeterVisionDraftResponse {
        val url = URL("$baseUrl/api/water-meter-protocol/vision-draft")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 60000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-User-Login", requesterLogin)
            setRequestProperty("X-User-Role", normalizeApiRole(requesterRole))
        }

        try {
            // The JSON is built inside the try block, so a failure while building it still reaches
            // the finally block and disconnects.
            val requestBody = buildWaterMeterVisionDraftRequestJson(payload).toString()
            connection.outputStream.use { output ->
                output.write(requestBody.toByteArray(StandardCharsets.UTF_8))
            }

            return parseWaterMeterVisionDraftResponse(
                parseResponseObject(
                    connection = connection,
                    defaultErrorMessage = "Analiza OCR jest niedostępna"
                )
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Reads the private review for one protocol and vision draft, with both ids URL-encoded into
     * the query.
     */
    fun getWaterMeterVisionReview(
        requesterLogin: String,
        requesterRole: String,
        protocolId: String,
        visionDraftId: String
    ): WaterMeterVisionReviewResponse {
        val encodedProtocolId = URLEncoder.encode(protocolId, StandardCharsets.UTF_8.name())
        val encodedDraftId = URLEncoder.encode(visionDraftId, StandardCharsets.UTF_8.name())
        val url = URL("$baseUrl/api/water-meter-protocol/review?protocolId=$encodedProtocolId&visionDraftId=$encodedDraftId")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15000
            readTimeout = 60000
            // Cache-Control no-store on the request tells caches along the way not to store this
            // request or its reply.
            setRequestProperty("Cache-Control", "no-store")
            setRequestProperty("X-User-Login", requesterLogin)
            setRequestProperty("X-User-Role", normalizeApiRole(requesterRole))
        }

        try {
            return parseWaterMeterVisionReviewResponse(
                parseResponseObject(
                    connection = connection,
                    defaultErrorMessage = "Nie udało się pobrać prywatnej analizy zdjęć"
                )
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Posts one review annotation built by buildWaterMeterVisionReviewAnnotationJson, with the
     * same no-store header and 60-second read timeout as the review read.
     */
    fun saveWaterMeterVisionReviewAnnotation(
        requesterLogin: String,
        requesterRole: String,
        payload: WaterMeterVisionReviewAnnotationRequest
    ): WaterMeterVisionReviewAnnotationResponse {
        val url = URL("$baseUrl/api/water-meter-protocol/review/annotation")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 60000
            doOutput = true
            setRequestProperty("Cache-Control", "no-store")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-User-Login", requesterLogin)
            setRequestProperty("X-User-Role", normalizeApiRole(requesterRole))
        }

        try {
            // The body is built inside the output block, after the stream has been opened.
            connection.outputStream.use { output ->
                val requestBody = buildWaterMeterVisionReviewAnnotationJson(payload).toString()
                output.write(requestBody.toByteArray(StandardCharsets.UTF_8))
            }

            return parseWaterMeterVisionReviewAnnotationResponse(
                parseResponseObject(
                    connection = connection,
                    defaultErrorMessage = "Nie udało się zapisać adnotacji review"
                )
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Closes the review by sending the protocol id, draft id, the chosen annotation ids and an
     * idempotency key, with the same headers as the annotation call.
     */
    fun finalizeWaterMeterVisionReview(
        requesterLogin: String,
        requesterRole: String,
        protocolId: String,
        visionDraftId: String,
        annotationIds: List<String>,
        idempotencyKey: String
    ): WaterMeterVisionReviewFinalizeResponse {
        val url = URL("$baseUrl/api/water-meter-protocol/review/finalize-review")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 60000
            doOutput = true
            setRequestProperty("Cache-Control", "no-store")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-User-Login", requesterLogin)
            setRequestProperty("X-User-Role", normalizeApiRole(requesterRole))
        }

        try {
            // The body comes from buildWaterMeterVisionReviewFinalizeJson and is built inside the
            // try block, so a failure there still disconnects.
            val requestBody = buildWaterMeterVisionReviewFinalizeJson(
                protocolId = protocolId,
                visionDraftId = visionDraftId,
                annotationIds = annotationIds,
                idempotencyKey = idempotencyKey
            ).toString()
            connection.outputStream.use { output ->
                output.write(requestBody.toByteArray(StandardCharsets.UTF_8))
            }

            return parseWaterMeterVisionReviewFinalizeResponse(
                parseResponseObject(
                    connection = connection,
                    defaultErrorMessage = "Nie udało się zakończyć review analizy"
                )
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Creates the audio draft whose id the upload, process, status and delete calls take. All five
     * calls authenticate through applyOrderAudioDraftAuth and map replies through
     * parseOrderAudioDraftResponse.
     */
    fun createOrderAudioDraft(
        requesterLogin: String,
        requesterRole: String,
        idempotencyKey: String
    ): OrderAudioDraftResponse {
        val url = URL("$baseUrl/api/order-audio-draft/create")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 30000
            doOutput = true
            // The extension function is called inside apply, so it sets headers on this connection
            // before the request is sent.
            applyOrderAudioDraftAuth(
                requesterLogin = requesterLogin,
                requesterRole = requesterRole
            )
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }

        try {
            connection.outputStream.use { output ->
                val requestBody = buildOrderAudioDraftCreateJson(idempotencyKey).toString()
                output.write(requestBody.toByteArray(StandardCharsets.UTF_8))
            }

            return parseOrderAudioDraftResponse(
                parseResponseObject(
                    connection = connection,
                    defaultErrorMessage = "Nie udało się utworzyć szkicu nagrania"
                )
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Uploads a recorded audio file as the raw body of a fixed-length POST, with draft id, file
     * name, duration and idempotency key in the query.
     */
    fun uploadOrderAudioDraft(
        requesterLogin: String,
        requesterRole: String,
        draftId: String,
        audioFile: File,
        durationSeconds: Long,
        idempotencyKey: String,
        onProgress: (sentBytes: Long, totalBytes: Long) -> Unit
    ): OrderAudioDraftResponse {
        // Input checks run before any connection is opened, so invalid input never reaches the
        // network.
        if (!audioFile.isFile) throw IllegalArgumentException("Brak pliku nagrania.")
        // Recording must be non-empty and at most 25 MiB.
        if (audioFile.length() !in 1L..26_214_400L) {
            throw IllegalArgumentException("")
        }
        // The duration must be 1 to 900 seconds, that is up to 15 minutes; 0 or 901 is rejected.
        if (durationSeconds !in 1L..900L) {
            throw IllegalArgumentException("Czas nagrania jest poza dozwolonym zakresem.")
        }
        // Values are URL-encoded but keys are not. Example: a file name "nagranie 1.m4a" becomes
        // fileName=nagranie+1.m4a.
        val query = listOf(
            "draftId" to draftId,
            "fileName" to audioFile.name,
            "durationSeconds" to durationSeconds.toString(),
            "idempotencyKey" to idempotencyKey
        ).joinToString("&") { (key, value) ->
            "${key}=${URLEncoder.encode(value, StandardCharsets.UTF_8.name())}"
        }
        val connection = (URL("$baseUrl/api/order-audio-draft/upload?$query").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 180000
            doOutput = true
            // The declared length is read from the file again here, so the file must keep the same
            // size between the checks above and the end of the upload, or HttpURLConnection fails
            // the request.
            setFixedLengthStreamingMode(audioFile.length())
            setRequestProperty("Content-Type", "audio/mp4")
            // The idempotency key travels both in the query and in the Idempotency-Key header.
            setRequestProperty("Idempotency-Key", idempotencyKey)
            applyOrderAudioDraftAuth(requesterLogin, requesterRole)
        }
        return try {
            var uploadedBytes = 0L
            FileInputStream(audioFile).use { input ->
                BufferedOutputStream(connection.outputStream).use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        uploadedBytes += read
                        // The total is read from the file's current length on every chunk.
                        onProgress(uploadedBytes, audioFile.length())
                    }
                    output.flush()
                }
            }
            parseOrderAudioDraftResponse(parseResponseObject(connection, ""))
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Asks the server to process an uploaded draft; the 180-second read timeout matches the
     * upload's, so this call can block for up to three minutes.
     */
    fun processOrderAudioDraft(
        requesterLogin: String,
        requesterRole: String,
        draftId: String,
        idempotencyKey: String
    ): OrderAudioDraftResponse {
        val connection = (URL("$baseUrl/api/order-audio-draft/process").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 180000
            doOutput = true
            applyOrderAudioDraftAuth(requesterLogin, requesterRole)
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        return try {
            connection.outputStream.use { output ->
                output.write(buildOrderAudioDraftProcessJson(draftId, idempotencyKey).toString().toByteArray(StandardCharsets.UTF_8))
            }
            parseOrderAudioDraftResponse(parseResponseObject(connection, ""))
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Reads the draft's current state once with a GET and returns it without waiting for any
     * change.
     */
    @Throws(IOException::class)
    fun getOrderAudioDraftStatus(
        requesterLogin: String,
        requesterRole: String,
        draftId: String
    ): OrderAudioDraftResponse {
        val encodedDraftId = URLEncoder.encode(draftId, StandardCharsets.UTF_8.name())
        val connection = (URL("$baseUrl/api/order-audio-draft/status?draftId=$encodedDraftId").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15000
            readTimeout = 30000
            applyOrderAudioDraftAuth(requesterLogin, requesterRole)
        }
        return try {
            parseOrderAudioDraftResponse(parseResponseObject(connection, "Nie udało się pobrać statusu nagrania"))
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Uses HTTP DELETE with the draft id in the query and no body, and maps the reply like the
     * other draft calls.
     */
    fun deleteOrderAudioDraft(
        requesterLogin: String,
        requesterRole: String,
        draftId: String
    ): OrderAudioDraftResponse {
        val encodedDraftId = URLEncoder.encode(draftId, StandardCharsets.UTF_8.name())
        val connection = (URL("$baseUrl/api/order-audio-draft/delete?draftId=$encodedDraftId").openConnection() as HttpURLConnection).apply {
            requestMethod = "DELETE"
            connectTimeout = 15000
            readTimeout = 30000
            applyOrderAudioDraftAuth(requesterLogin, requesterRole)
        }
        return try {
            parseOrderAudioDraftResponse(parseResponseObject(connection, ""))
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Sets the login and the normalized role; no Authorization header is added for the audio draft
     * calls.
     */
    private fun HttpURLConnection.applyOrderAudioDraftAuth(requesterLogin: String, requesterRole: String) {
        setRequestProperty("X-User-Login", requesterLogin)
        setRequestProperty("X-User-Role", normalizeApiRole(requesterRole))
    }

    /**
     * Fetches the list of protocol ids, then calls getWaterMeterProtocol once for each non-blank
     * id, so n items cost n + 1 requests and one failing detail request fails the whole history.
     */
    fun getWaterMeterProtocolHistory(requesterLogin: String, requesterRole: String): List<WaterMeterProtocolRecord> {
        val connection = (URL(baseUrl + "/api/water-meter-protocol/history").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 30000
            setRequestProperty("X-User-Login", requesterLogin)
            setRequestProperty("X-User-Role", normalizeApiRole(requesterRole))
        }
        return try {
            // The list connection stays open while the detail requests run, because they execute
            // inside this try block.
            val payload = parseResponseObject(connection, "Nie udało się pobrać historii protokołów")
            val items = payload.optJSONArray("items") ?: JSONArray()
            buildList {
                for (i in 0 until items.length()) {
                    val item = items.optJSONObject(i) ?: continue
                    // Entries that are not objects or lack a protocolId are skipped rather than
                    // failing the list.
                    val id = item.optString("protocolId", "")
                    if (id.isNotBlank()) add(getWaterMeterProtocol(requesterLogin, requesterRole, id))
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Downloads a protocol file such as a PDF into memory, accepting either an absolute http or
     * https URL or a path relative to baseUrl.
     */
    fun downloadWaterMeterProtocolFile(requesterLogin: String, requesterRole: String, relativeOrAbsoluteUrl: String): WaterMeterProtocolFile {
        // An absolute URL is used as is; anything else is joined as baseUrl, "/", path. Example:
        // "api/p/1.pdf" becomes "$baseUrl/api/p/1.pdf".
        val target = if (relativeOrAbsoluteUrl.startsWith("http://") || relativeOrAbsoluteUrl.startsWith("https://")) {
            relativeOrAbsoluteUrl
        } else {
            baseUrl + "/" + relativeOrAbsoluteUrl
        }
        val connection = (URL(target).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15000
            readTimeout = 120000
            setRequestProperty("X-User-Login", requesterLogin)
            setRequestProperty("X-User-Role", normalizeApiRole(requesterRole))
        }
        return try {
            // The status is checked before the stream is touched; on an error the body text
            // becomes the IOException message through normalizeServerErrorMessage.
            val status = connection.responseCode
            if (status !in 200..299) {
                val message = readResponseBody(connection)
                throw IOException(normalizeServerErrorMessage(status, message, ""))
            }
            // The whole file is read into one byte array, and contentType keeps only the media
            // type, e.g. "application/pdf; charset=binary" becomes "application/pdf".
            WaterMeterProtocolFile(
                bytes = connection.inputStream.use { it.readBytes() },
                contentType = connection.contentType?.substringBefore(';')?.trim().orEmpty()
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Looks up building assets such as access details and contacts, filtered by address, address
     * key, order and free-text search. Only non-blank filters enter the query.
     */
    @Throws(IOException::class)
    fun getBuildingAssets(
        address: String,
        buildingAddressKey: String,
        orderId: String,
        searchQuery: String,
        requesterLogin: String,
        requesterRole: String
    ): BuildingAssetsResponse {
        // Example: address "Lipowa 5" and search "klucz" with the other two blank give
        // "?address=Lipowa+5&q=klucz"; with every filter blank the query is empty and the URL ends
        // at /api/building-assets.
        val query = buildList {
            if (address.isNotBlank()) {
                add("address=${URLEncoder.encode(address, StandardCharsets.UTF_8.name())}")
            }
            if (buildingAddressKey.isNotBlank()) {
                add("buildingAddressKey=${URLEncoder.encode(buildingAddressKey, StandardCharsets.UTF_8.name())}")
            }
            if (orderId.isNotBlank()) {
                add("orderId=${URLEncoder.encode(orderId, StandardCharsets.UTF_8.name())}")
            }
            if (searchQuery.isNotBlank()) {
                add("q=${URLEncoder.encode(searchQuery, StandardCharsets.UTF_8.name())}")
            }
        }.takeIf { it.isNotEmpty() }?.joinToString("&")?.let { "?$it" }.orEmpty()
        val urlValue = "$baseUrl/api/building-assets$query"
        // The search text itself is not logged, only whether it was present.
        val diagnosticsDetails = "address=$address; orderId=$orderId; search=${if (searchQuery.isBlank()) "none" else "present"}"
        val diagnosticsStartedAt = diagnosticsStart("GET", urlValue, diagnosticsDetails)
        // The role is normalized once and reused for both role headers.
        val normalizedRole = normalizeApiRole(requesterRole)
        val connection = (URL(urlValue).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15000
            readTimeout = 45000
            setRequestProperty("X-User-Login", requesterLogin)
            setRequestProperty("X-User-Role", normalizedRole)
            setRequestProperty("Authorization", "Bearer role:$normalizedRole")
        }
        try {
            // The status code is read after parsing succeeded, so it is always a 2xx value when
            // logged.
            val json = parseResponseObject(connection, "Nie udalo sie pobrac danych budynku")
            val statusCode = connection.responseCode
            diagnosticsResponse("GET", urlValue, diagnosticsStartedAt, statusCode, json.toString(), diagnosticsDetails)
            // A missing "items" array gives an empty list, and non-object entries are skipped;
            // numeric fields default to 0 and truncated to false.
            val items = json.optJSONArray("items") ?: JSONArray()
            return BuildingAssetsResponse(
                buildingAddressKey = json.optString("buildingAddressKey"),
                accessMode = json.optString("accessMode"),
                ttlSeconds = json.optInt("ttlSeconds", 0),
                searchQuery = json.optString("searchQuery"),
                totalMatches = json.optInt("totalMatches", 0),
                truncated = json.optBoolean("truncated", false),
                items = buildList {
                    for (index in 0 until items.length()) {
                        val item = items.optJSONObject(index) ?: continue
                        add(
                            BuildingAssetItem(
                                assetId = item.optString("assetId"),
                                buildingAddressKey = item.optString("buildingAddressKey"),
                                addressDisplay = item.optString("addressDisplay"),
                                assetType = item.optString("assetType"),
                                title = item.optString("title"),
                                description = item.optString("description"),
                                accessType = item.optString("accessType"),
                                accessValue = item.optString("accessValue"),
                                keyInfo = item.optString("keyInfo"),
                                contactName = item.optString("contactName"),
                                contactPhone = item.optString("contactPhone"),
                                locationHint = item.optString("locationHint"),
                                visibilityScope = item.optString("visibilityScope"),
                                status = item.optString("status"),
                                sourceDocument = item.optString("sourceDocument"),
                                sourcePage = item.optString("sourcePage"),
                                sourceDate = item.optString("sourceDate"),
                                senderEmail = item.optString("senderEmail"),
                                senderName = item.optString("senderName"),
                                subject = item.optString("subject"),
                                thunderbirdId = item.optString("thunderbirdId"),
                                folder = item.optString("folder"),
                                updatedAt = item.optString("updatedAt")
                            )
                        )
                    }
                }
            )
        } catch (exception: Throwable) {
            diagnosticsFailure("GET", urlValue, diagnosticsStartedAt, exception, diagnosticsDetails)
            throw exception
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Both list getters read from the order-item endpoint in its mobile view, one in open mode and
     * one in completed mode.
     */
    fun getOpenOrders(): List<OpenOrderItem> = getSubmittedOpenOrders()

    fun getCompletedOrders(): List<CompletedOrderItem> = getSubmittedCompletedOrders()

    /**
     * Lists items waiting for approval without role headers. getJSONObject throws JSONException
     * when any entry is not an object, which fails the whole list.
     */
    fun getReviewItems(): List<ReviewItem> {
        val connection = (URL("$baseUrl/api/review-items").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 10000
        }
        try {
            val json = parseResponseObject(connection, "Nie udało się pobrać pozycji do zatwierdzenia")
            val items = json.optJSONArray("items") ?: JSONArray()
            return buildList {
                for (index in 0 until items.length()) {
                    val item = items.getJSONObject(index)
                    add(
                        ReviewItem(
                            fileName = item.optString("fileName"),
                            type = item.optString("type"),
                            status = item.optString("status"),
                            savedAt = item.optString("savedAt"),
                            orderId = item.optString("orderId"),
                            address = item.optString("address"),
                            submittedBy = item.optString("submittedBy"),
                            submittedRole = item.optString("submittedRole"),
                            workingTime = item.optString("workingTime"),
                            material = item.optString("material"),
                            findings = item.optString("findings"),
                            workDone = item.optString("workDone"),
                            cashCollected = item.optString("cashCollected"),
                            invoiceData = item.optString("invoiceData"),
                            photosInfo = item.optString("photosInfo")
                        )
                    )
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Lists AI offer drafts with the role exactly as given, not normalized, in both role headers.
     */
    @Throws(IOException::class)
    fun getOfferAiDrafts(
        requesterLogin: String,
        requesterRole: String
    ): List<OfferAiDraftItem> {
        val urlValue = "$baseUrl/api/offer-ai/drafts"
        val connection = (URL(urlValue).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 20000
            setRequestProperty("X-User-Login", requesterLogin)
            setRequestProperty("X-User-Role", requesterRole)
            setRequestProperty("Authorization", "Bearer role:$requesterRole")
        }
        try {
            val json = parseResponseObject(connection, "Nie udało się pobrać szkiców ofert AI")
            val items = json.optJSONArray("items") ?: JSONArray()
            return buildList {
                for (index in 0 until items.length()) {
                    // Non-object entries are skipped; draftVersion defaults to 0 and text fields
                    // to "" when missing.
                    val item = items.optJSONObject(index) ?: continue
                    add(
                        OfferAiDraftItem(
                            fileName = item.optString("fileName"),
                            draftId = item.optString("draftId"),
                            approvalKey = item.optString("approvalKey"),
                            status = item.optString("status"),
                            createdAt = item.optString("createdAt"),
                            updatedAt = item.optString("updatedAt"),
                            orderId = item.optString("orderId"),
                            documentType = item.optString("documentType"),
                            senderAccountKey = item.optString("senderAccountKey"),
                            senderLabel = item.optString("senderLabel"),
                            address = item.optString("address"),
                            subject = item.optString("subject"),
                            bodyText = item.optString("bodyText"),
                            offerDocumentText = item.optString("offerDocumentText"),
                            reportDocumentText = item.optString("reportDocumentText"),
                            offerDataJson = item.optString("offerDataJson"),
                            reportDataJson = item.optString("reportDataJson"),
                            recipientName = item.optString("recipientName"),
                            recipientEmail = item.optString("recipientEmail"),
                            draftVersion = item.optInt("draftVersion"),
                            currentVersionId = item.optString("currentVersionId"),
                            previousVersionId = item.optString("previousVersionId"),
                            iterationHistoryJson = item.optString("iterationHistoryJson"),
                            documentHash = item.optString("documentHash")
                        )
                    )
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns the close report state of one order as raw JSON text, or "" when nothing matches.
     */
    @Throws(IOException::class)
    fun getSubmittedOrderCloseReportState(
        requesterLogin: String,
        requesterRole: String,
        orderId: String
    ): String {
        val normalizedOrder = orderId.trim()
        // A blank or whitespace-only id returns "" without any request. The completed list is
        // fetched not only when the order is missing from the open list but also when it is there
        // with a blank state, so one call can cost two requests.
        if (normalizedOrder.isBlank()) {
            return ""
        }
        // Looks among open orders first, then among completed ones.
        return fetchSubmittedOrderCloseReportStateForMode(
            requesterLogin = requesterLogin,
            requesterRole = requesterRole,
            orderId = normalizedOrder,
            mode = "open"
        ).ifBlank {
            fetchSubmittedOrderCloseReportStateForMode(
                requesterLogin = requesterLogin,
                requesterRole = requesterRole,
                orderId = normalizedOrder,
                mode = "completed"
            )
        }
    }

    /**
     * Downloads the whole list for one mode and scans it for the order; a match on either the
     * server id or the display id, both trimmed, returns that item's state. Example: orderId
     * "ZL-7" matches an item whose externalOrderId is " ZL-7 ".
     */
    @Throws(IOException::class)
    private fun fetchSubmittedOrderCloseReportStateForMode(
        requesterLogin: String,
        requesterRole: String,
        orderId: String,
        mode: String
    ): String {
        // The mode goes into the URL unencoded; callers pass only "open" or "completed".
        val urlValue = "$baseUrl/api/order-item?mode=$mode&view=mobile"
        val connection = (URL(urlValue).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 10000
            setRequestProperty("X-User-Login", requesterLogin)
            setRequestProperty("X-User-Role", requesterRole)
            setRequestProperty("Authorization", "Bearer role:$requesterRole")
        }
        try {
            val json = parseResponseObject(connection, "Nie udało się pobrać statusu raportu zamknięcia")
            val items = json.optJSONArray("items") ?: JSONArray()
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                val candidateOrderId = item.optString("orderId").trim()
                val externalOrderId = item.optString("externalOrderId").trim()
                // The first matching item wins, even when its state is blank.
                if (orderId == candidateOrderId || orderId == externalOrderId) {
                    return item.optString("closeReportStateJson").trim()
                }
            }
            return ""
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Reads open orders with the default TECHNICIAN read headers and maps each entry through
     * parseSubmittedOpenOrder.
     */
    private fun getSubmittedOpenOrders(): List<OpenOrderItem> {
        val connection = (URL("$baseUrl/api/order-item?mode=open&view=mobile").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 10000
        }
        // Headers are added after the connection is built but before parseResponseObject sends the
        // request.
        applyMobileReadAuth(connection)
        try {
            val json = parseResponseObject(connection, "Nie udało się pobrać serwerowych zgłoszeń")
            val items = json.optJSONArray("items") ?: JSONArray()
            return buildList {
                for (index in 0 until items.length()) {
                    // optJSONObject gives null for a non-object entry, and the parser returns null
                    // for it, so such entries are dropped. The index passed is the raw array
                    // position, so dropped entries still advance it.
                    val item = items.optJSONObject(index)
                    val parsed = parseSubmittedOpenOrder(item, index)
                    if (parsed != null) {
                        add(parsed)
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Mirrors getSubmittedOpenOrders for completed orders, with the same TECHNICIAN read headers
     * applied inside apply and parseSubmittedCompletedOrder as the mapper.
     */
    private fun getSubmittedCompletedOrders(): List<CompletedOrderItem> {
        // Connect and read each time out after 10 seconds.
        val connection = (URL("$baseUrl/api/order-item?mode=completed&view=mobile").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 10000
            applyMobileReadAuth(this)
        }
        // The connection is disconnected in finally, so it is released even when parsing throws.
        return try {
            val payload = parseResponseObject(connection, "Nie udało się pobrać serwerowych wykonanych zleceń")
            // A missing "items" array is treated as an empty list. Entries the parser rejects are
            // removed by filterNotNull.
            val items = payload.optJSONArray("items") ?: JSONArray()
            // The index given to the parser is the raw array position, the same seed rule as for
            // open orders.
            List(items.length()) { index ->
                parseSubmittedCompletedOrder(items.optJSONObject(index), index)
            }.filterNotNull()
        } finally {
            connection.disconnect()
        }
    }

    // Maps free-form status codes (English or Polish) onto canonical workflow codes; "" when unknown.
    private fun normalizeSubmittedWorkflowStatusCode(rawStatusCode: String): String {
        // Hyphens and spaces become underscores, so "in-progress" and "In Progress" both normalize
        // to "IN_PROGRESS". Locale.ROOT keeps uppercasing the same on every device locale.
        val normalized = rawStatusCode
            .trim()
            .uppercase(Locale.ROOT)
            .replace('-', '_')
            .replace(' ', '_')
        // A blank or whitespace-only code returns "", which makes the caller fall back to the
        // approval flags.
        if (normalized.isBlank()) {
            return ""
        }
        return when {
            // Substring checks run in order and the first hit wins, so a code like
            // "archived-rework" becomes ARCHIVED. Moving a branch changes which canonical code
            // overlapping inputs get.
            normalized.contains("ARCH") -> "ARCHIVED"
            // Rejected and question states count as rework as well. Example: "REJECTED" and
            // "poprawka" both give REWORK_REQUIRED.
            normalized.contains("REWORK") ||
                normalized.contains("POPRAW") ||
                normalized.contains("QUESTION") ||
                normalized.contains("REJECT") -> "REWORK_REQUIRED"
            // Polish in-progress codes match through the TRAK and TOK fragments. Example: "W TOKU"
            // normalizes to "W_TOKU" and gives IN_PROGRESS.
            normalized.contains("PROGRESS") ||
                normalized.contains("TRAK") ||
                normalized.contains("TOK") ||
                normalized.contains("REALIZ") -> "IN_PROGRESS"
            // Handover to the manager, written in English or Polish, e.g. "przekazane" gives
            // FORWARDED_TO_MANAGER.
            normalized.contains("FORWARD") ||
                normalized.contains("PRZEKAZ") -> "FORWARDED_TO_MANAGER"
            // Done, closed and awaiting-check codes all become COMPLETED. Example:
            // "DO_SPRAWDZENIA" matches SPRAWD here, since none of the earlier fragments occur in
            // it.
            normalized.contains("COMPLETE") ||
                normalized.contains("WYKON") ||
                normalized.contains("ZAMKN") ||
                normalized.contains("SPRAWD") -> "COMPLETED"
            // New, open and accepted codes become OPEN, e.g. "NOWE" or "accepted"; a code matching
            // no branch returns "".
            normalized.contains("OPEN") ||
                normalized.contains("OTWART") ||
                normalized.contains("ACCEPTED") ||
                normalized.contains("NOWE") -> "OPEN"
            else -> ""
        }
    }

    /**
     * Derives the local OrderStatus from the server workflow code, the approval flags and the raw
     * status.
     */
    private fun resolveSubmittedWorkflowLifecycleStatus(
        rawStatus: String,
        rawWorkflowStatusCode: String,
        workerApproved: Boolean,
        managerApproved: Boolean,
        adminApproved: Boolean,
        invoiceApproved: Boolean
    ): OrderStatus {
        // A recognized workflow code always outranks the approval flags. The flags decide only
        // when the code normalizes to "".
        return when (normalizeSubmittedWorkflowStatusCode(rawWorkflowStatusCode)) {
            "ARCHIVED" -> OrderStatus.ZAMKNIETE
            "COMPLETED", "FORWARDED_TO_MANAGER" -> OrderStatus.DO_SPRAWDZENIA
            "REWORK_REQUIRED", "IN_PROGRESS" -> OrderStatus.W_TRAKCIE
            "OPEN" -> OrderStatus.fromRaw(rawStatus)
            else -> when {
                // Invoice approval is checked first, so it closes the order even when the other
                // approvals are also set.
                invoiceApproved -> OrderStatus.ZAMKNIETE
                // Example: statusCode "" with workerApproved true and invoiceApproved false gives
                // DO_SPRAWDZENIA. With statusCode "open" and invoiceApproved true, the OPEN branch
                // above applies first and the status comes from rawStatus.
                workerApproved || managerApproved || adminApproved -> OrderStatus.DO_SPRAWDZENIA
                else -> OrderStatus.fromRaw(rawStatus)
            }
        }
    }

    /**
     * Builds an OpenOrderItem from one submitted-order entry. Returns null for a non-object entry
     * or a missing id or address.
     */
    private fun parseSubmittedOpenOrder(item: JSONObject?, index: Int): OpenOrderItem? {
        // A null entry, from a non-object array element, returns null at once.
        item ?: return null
        val remoteOrderId = item.optString("orderId").trim()
        val explicitExternalOrderId = item.optString("externalOrderId").trim()
        val address = item.optString("address").trim()
        val scope = item.optString("scope").trim()
        val description = item.optString("description").trim()
        val placeDescription = item.optString("placeDescription").trim()
        val reportedBy = item.optString("reportedBy").trim()
        val contactPhone = item.optString("contactPhone").trim()
        val priority = item.optString("priority").trim()
        val managerName = item.optString("managerName").trim()
        val remoteBuildingId = item.optString("buildingId").trim()
        val submittedAt = item.optString("savedAt").trim()
        val acceptedAt = item.optString("acceptedAt").trim()
        val plannedDate = item.optString("plannedDate").trim()
        val plannedPrice = item.optString("plannedPrice").trim()
        val reporterMode = item.optString("reporterMode").trim()
        val assignedTechnicianName = item.optString("assignedTechnicianName").trim()
        val createdByName = item.optString("createdByName").trim()
        val visibilityScope = item.optString("visibilityScope", "").trim()
        // Left untrimmed because it is stored as received in the lifecycle data. Normalization
        // trims its own copy.
        val workflowStatusCode = item.optString("statusCode", "")
        val reopenedAt = item.optString("reopenedAt", "").trim()
        // Missing flags default to false and reopenCount to 0, so an entry without workflow fields
        // resolves its status through rawStatus alone.
        val reopenCount = item.optInt("reopenCount", 0)
        val workerApproved = item.optBoolean("workerApproved", false)
        val managerApproved = item.optBoolean("managerApproved", false)
        val adminApproved = item.optBoolean("adminApproved", false)
        val invoiceApproved = item.optBoolean("invoiceApproved", false)
        // Items without an order id or address are dropped. The empty-string defaults from
        // optString make missing keys count as blank.
        if (remoteOrderId.isBlank() || address.isBlank()) {
            return null
        }
        // The display id is derived only when the server sends none. Its seed includes the list
        // index, so it depends on where the item sits in the response.
        val externalOrderId = explicitExternalOrderId.ifBlank {
            OrderDisplayIds.build(submittedAt.ifBlank { acceptedAt }, address, placeDescription, managerName, "submitted|$remoteOrderId|$index")
        }
        // The manager id depends only on the manager name, while reporter and technician ids also
        // include the address.
        val manager = buildEntityRef("manager", managerName)
        val reporter = buildEntityRef("user", reportedBy, address)
        // A technician reference is built only for a non-blank name, so technicianId stays null
        // otherwise.
        val technician = assignedTechnicianName.takeIf { it.isNotBlank() }?.let { buildEntityRef("technician", it, address) }
        // Without a server building id, one is derived from the address and manager name.
        val buildingId = remoteBuildingId.ifBlank { StableIds.entity("building", address, managerName) }
        // Status resolution uses "NOWE" when the status key is missing, while rawStatus stored in
        // the lifecycle below uses "accepted" as its default.
        val parsedStatus = resolveSubmittedWorkflowLifecycleStatus(
            item.optString("status", "NOWE"),
            workflowStatusCode,
            workerApproved,
            managerApproved,
            adminApproved,
            invoiceApproved
        )

        // reportedAt prefers savedAt over acceptedAt, and issueDescription falls back to the scope
        // when the description is blank.
        return OpenOrderItem(
            identifiers = OrderIdentifiers(
                systemId = remoteOrderId,
                externalOrderId = externalOrderId,
                buildingId = buildingId,
                managerId = manager.id,
                reporterId = reporter.id,
                technicianId = technician?.id
            ),
            responsibility = OrderResponsibility(
                technician = technician,
                reporter = reporter,
                manager = manager,
                ownershipType = OwnershipType.infer(placeDescription, reporterMode)
            ),
            requestData = OrderRequestData(
                reportedAt = submittedAt.ifBlank { acceptedAt },
                actionDate = plannedDate,
                address = address,
                place = placeDescription,
                orderTitle = scope,
                issueDescription = description.ifBlank { scope },
                findings = placeDescription,
                contactPhone = contactPhone
            ),
            executionData = OrderExecutionData(
                notes = createdByName
            ),
            valuationData = OrderValuationData(
                settlementType = reporterMode,
                plannedNetPrice = plannedPrice
            ),
            materialData = OrderMaterialData(),
            timeData = OrderTimeData(),
            lifecycle = OrderLifecycleData(
                recordState = "SERVER",
                status = parsedStatus,
                rawStatus = item.optString("status", "accepted"),
                priority = priority,
                reminder = item.optString("reminderText", ""),
                sourceSheet = "SUBMITTED_ORDER",
                visibilityScope = visibilityScope,
                workflowStatusCode = workflowStatusCode,
                reopenedAt = reopenedAt,
                reopenCount = reopenCount,
                workerApproved = workerApproved,
                workerApprovedBy = item.optString("workerApprovedBy", ""),
                workerApprovedAt = item.optString("workerApprovedAt", ""),
                managerApproved = managerApproved,
                managerApprovedBy = item.optString("managerApprovedBy", ""),
                managerApprovedAt = item.optString("managerApprovedAt", ""),
                adminApproved = adminApproved,
                adminApprovedBy = item.optString("adminApprovedBy", ""),
                adminApprovedAt = item.optString("adminApprovedAt", ""),
                invoiceApproved = invoiceApproved,
                invoiceApprovedBy = item.optString("invoiceApprovedBy", ""),
                invoiceApprovedAt = item.optString("invoiceApprovedAt", ""),
                workflowHistoryJson = item.optString("workflowHistoryJson", "")
            )
        )
    }

    /**
     * Downloads the CSV export as one UTF-8 string. A non-2xx reply throws a fixed message, and
     * the server's body text, though read, is not used in it.
     */
    fun exportOrdersCsv(): String {
        val connection = (URL("$baseUrl/api/export-orders").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 30_000
        }

        try {
            val stream = if (connection.responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream ?: connection.inputStream
            }

            val body = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            // The body is read before the status check, so an error body is consumed even though
            // it is dropped.
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException("Nie udało się pobrać eksportu CSV")
            }

            return body
        } finally {
            connection.disconnect()
        }
    }
/**
 * Posts a reviewer's decision on one review file, templated through escapeJson, with the decider's
 * role as given in both role headers; returns the reply's status, or "" when missing.
 */
fun submitReviewAction(payload: ReviewActionPayload): String {
        val connection = (URL("$baseUrl/api/review-action").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 10_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-User-Role", payload.decidedRole)
            setRequestProperty("Authorization", "Bearer role:${payload.decidedRole}")
        }

        val body = """
            {
              "fileName": "${escapeJson(payload.fileName)}",
              "action": "${escapeJson(payload.action)}",
              "decidedBy": "${escapeJson(payload.decidedBy)}",
              "decidedRole": "${escapeJson(payload.decidedRole)}",
              "comment": "${escapeJson(payload.comment)}"
            }
        """.trimIndent()

        try {
            connection.outputStream.use { output ->
                output.write(body.toByteArray(Charsets.UTF_8))
            }

            val json = parseResponseObject(connection, "Nie udało się wysłać decyzji")
            // A 2xx reply without a status gives "" rather than an error.
            return json.optString("status", "")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Keeps only the status of the detailed mail call; failures propagate unchanged.
     */
    fun sendMailCommand(payload: MailCommandRequest): String {
        return sendMailCommandDetailed(payload).status
    }

    /**
     * Fetches the correspondence history of one order. A blank or whitespace-only id throws before
     * any request is made.
     */
    fun getOrderCorrespondenceTimeline(requesterLogin: String, requesterRole: String, orderId: String): OrderCorrespondenceTimeline {
        val cleanOrderId = orderId.trim()
        if (cleanOrderId.isBlank()) {
            throw IllegalArgumentException("Brak identyfikatora zlecenia")
        }
        val encodedOrderId = URLEncoder.encode(cleanOrderId, StandardCharsets.UTF_8.name())
        val url = "$baseUrl/api/order-correspondence-timeline?orderId=$encodedOrderId"
        // Each call draws a fresh correlation id, sends it as X-Correlation-ID and writes it into
        // every diagnostics line of this request.
        val correlationId = "order-history-${UUID.randomUUID()}"
        val diagnosticsDetails = "orderId=$cleanOrderId; correlationId=$correlationId"
        val startedAt = diagnosticsStart("GET", url, diagnosticsDetails)
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 20_000
            setRequestProperty("X-User-Login", requesterLogin)
            setRequestProperty("X-User-Role", requesterRole)
            setRequestProperty("Authorization", "Bearer role:$requesterRole")
            setRequestProperty("X-Correlation-ID", correlationId)
        }

        return try {
            val json = parseResponseObject(connection, "Nie udało się pobrać korespondencji zlecenia")
            val statusCode = connection.responseCode
            // Only the schema name and the item count are logged, not the correspondence itself.
            // Example: a reply with three items logs {"schema":"...","itemCount":3}.
            diagnosticsResponse("GET", url, startedAt, statusCode, JSONObject()
                .put("schema", json.optString("schema"))
                .put("itemCount", json.optJSONArray("items")?.length() ?: 0)
                .toString(), diagnosticsDetails)
            parseOrderCorrespondenceTimeline(json)
        } catch (error: Throwable) {
            diagnosticsFailure("GET", url, startedAt, error, diagnosticsDetails)
            throw error
        } finally {
            connection.disconnect()
        }
    }
/**
 * Mirrors parseSubmittedOpenOrder for completed entries: the same drop rule and status resolution,
 * but DO_SPRAWDZENIA as the default raw status, no technician reference, and execution, material
 * and time fields taken from the reply.
 */
private fun parseSubmittedCompletedOrder(item: JSONObject?, index: Int): CompletedOrderItem? {
        item ?: return null

        val orderId = item.optString("orderId").trim()
        val externalOrderId = item.optString("externalOrderId").trim()
        val address = item.optString("address").trim()
        val scope = item.optString("scope").trim()
        val description = item.optString("description").trim()
        val placeDescription = item.optString("placeDescription").trim()
        val reportedBy = item.optString("reportedBy").trim()
        val contactPhone = item.optString("contactPhone").trim()
        val managerName = item.optString("managerName").trim()
        val buildingId = item.optString("buildingId").trim()
        val savedAt = item.optString("savedAt").trim()
        val acceptedAt = item.optString("acceptedAt").trim()
        val completedAt = item.optString("completedAt").trim()
        val plannedPrice = item.optString("plannedPrice").trim()
        val reporterMode = item.optString("reporterMode").trim()
        val workingTime = item.optString("workingTime").trim()
        val material = item.optString("material").trim()
        val workDone = item.optString("workDone").trim()
        val notesText = item.optString("notesText").trim()
        // The status defaults to "DO_SPRAWDZENIA" and is trimmed; with no workflow code and no
        // approvals, the resolved status is OrderStatus.fromRaw of it.
        val status = item.optString("status", "DO_SPRAWDZENIA").trim()
        val visibilityScope = item.optString("visibilityScope", "").trim()
        val workflowStatusCode = item.optString("statusCode", "")
        val reopenedAt = item.optString("reopenedAt", "").trim()
        val reopenCount = item.optInt("reopenCount", 0)
        val workerApproved = item.optBoolean("workerApproved", false)
        val managerApproved = item.optBoolean("managerApproved", false)
        val adminApproved = item.optBoolean("adminApproved", false)
        val invoiceApproved = item.optBoolean("invoiceApproved", false)

        // A blank id or address returns null, so the caller's filterNotNull drops the entry.
        if (orderId.isBlank() || address.isBlank()) return null

        val manager = buildEntityRef("manager", managerName)
        val reporter = buildEntityRef("user", reportedBy, address)

        // Fallback chains: completedAt uses completedAt, then savedAt, then acceptedAt; actualWork
        // uses workDone, then description, then scope; notes use notesText, then placeDescription.
        // Example: workDone "" with description "Przeciek" gives actualWork "Przeciek".
        return CompletedOrderItem(
            identifiers = OrderIdentifiers(
                systemId = orderId,
                externalOrderId = externalOrderId.ifBlank {
                    // The seed uses a "submitted-completed" prefix, so an open and a completed
                    // entry with the same id and index get different seeds.
                    OrderDisplayIds.build(savedAt.ifBlank { acceptedAt }, address, placeDescription, managerName, "submitted-completed|$orderId|$index")
                },
                buildingId = buildingId.ifBlank {
                    StableIds.entity("building", address, managerName)
                },
                managerId = manager.id,
                reporterId = reporter.id,
            ),
            responsibility = OrderResponsibility(
                manager = manager,
                reporter = reporter,
                ownershipType = OwnershipType.infer(placeDescription, reporterMode),
            ),
            requestData = OrderRequestData(
                reportedAt = savedAt.ifBlank { acceptedAt },
                address = address,
                place = placeDescription,
                orderTitle = scope,
                issueDescription = description.ifBlank { scope },
                findings = placeDescription,
                contactPhone = contactPhone,
            ),
            executionData = OrderExecutionData(
                completedAt = completedAt.ifBlank { savedAt.ifBlank { acceptedAt } },
                actualWork = workDone.ifBlank { description.ifBlank { scope } },
                notes = notesText.ifBlank { placeDescription },
            ),
            valuationData = OrderValuationData(
                settlementType = reporterMode,
                plannedNetPrice = plannedPrice,
            ),
            materialData = OrderMaterialData(actualMaterial = material),
            timeData = OrderTimeData(finalTime = workingTime),
            lifecycle = OrderLifecycleData(
                recordState = "SERVER",
                status = resolveSubmittedWorkflowLifecycleStatus(
                    rawStatus = status,
                    rawWorkflowStatusCode = workflowStatusCode,
                    workerApproved = workerApproved,
                    managerApproved = managerApproved,
                    adminApproved = adminApproved,
                    invoiceApproved = invoiceApproved,
                ),
                rawStatus = status,
                sourceSheet = "SUBMITTED_ORDER",
                visibilityScope = visibilityScope,
                workflowStatusCode = workflowStatusCode,
                reopenedAt = reopenedAt,
                reopenCount = reopenCount,
                workerApproved = workerApproved,
                workerApprovedBy = item.optString("workerApprovedBy", ""),
                workerApprovedAt = item.optString("workerApprovedAt", ""),
                managerApproved = managerApproved,
                managerApprovedBy = item.optString("managerApprovedBy", ""),
                managerApprovedAt = item.optString("managerApprovedAt", ""),
                adminApproved = adminApproved,
                adminApprovedBy = item.optString("adminApprovedBy", ""),
                adminApprovedAt = item.optString("adminApprovedAt", ""),
                invoiceApproved = invoiceApproved,
                invoiceApprovedBy = item.optString("invoiceApprovedBy", ""),
                invoiceApprovedAt = item.optString("invoiceApprovedAt", ""),
                workflowHistoryJson = item.optString("workflowHistoryJson", "")
            ),
        )
    }

    // Primary entries always win; additional entries only fill keys not yet present.
    private fun mergeOpenOrders(primary: List<OpenOrderItem>, additional: List<OpenOrderItem>): List<OpenOrderItem> {
        // A LinkedHashMap keeps first-insertion order, so primary items keep their order and new
        // additional items follow them.
        val merged = linkedMapOf<String, OpenOrderItem>()
        // The key is the display id, or the system id when the display id is blank. Two items with
        // the same display id collapse into one even if their system ids differ. Example: primary
        // A with display id "Z1" and additional B with "Z1" give only A.
        fun keyFor(item: OpenOrderItem): String =
            if (item.identifiers.externalOrderId.isBlank()) item.identifiers.systemId else item.identifiers.externalOrderId
        // Within primary itself, a later item with a repeated key replaces the earlier value but
        // keeps its position.
        primary.forEach { item ->
            merged[keyFor(item)] = item
        }
        // An additional item is added only when its key is new, so it never replaces a primary
        // item.
        additional.forEach { item ->
            val key = keyFor(item)
            if (!merged.containsKey(key)) {
                merged[key] = item
            }
        }
        return merged.values.toList()
    }

    // Primary entries always win; additional entries only fill keys not yet present.
    private fun mergeCompletedOrders(
        primary: List<CompletedOrderItem>,
        additional: List<CompletedOrderItem>
    ): List<CompletedOrderItem> {
        // Same rules as mergeOpenOrders, applied to completed items: key by display id or system
        // id, primary first, additional items only fill new keys.
        val merged = linkedMapOf<String, CompletedOrderItem>()
        fun keyFor(item: CompletedOrderItem): String =
            if (item.identifiers.externalOrderId.isBlank()) item.identifiers.systemId else item.identifiers.externalOrderId
        primary.forEach { item ->
            merged[keyFor(item)] = item
        }
        additional.forEach { item ->
            val key = keyFor(item)
            if (!merged.containsKey(key)) {
                merged[key] = item
            }
        }
        return merged.values.toList()
    }

/**
 * Exchanges a login session token for a parking barrier capability, returning the flag, a barrier
 * access token and its lifetime. Errors come back as ParkingCommandApiException created with
 * refreshMode true.
 */
internal fun refreshParkingSessionCapability(sessionToken: String): ParkingSessionCapabilityResponse {
        val endpoint = "$baseUrl/api/parking/session-capability"
        val startedAt = diagnosticsStart("POST", endpoint, "parkingCapabilityRefresh=true")
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 10_000
        connection.readTimeout = 20_000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // The raw session token is the bearer value here, not the role-based value used by most
        // other calls.
        connection.setRequestProperty("Authorization", "Bearer $sessionToken")
        return try {
            // The body is an empty JSON object; the token in the header carries the request.
            connection.outputStream.use { stream -> stream.write("{}".toByteArray(Charsets.UTF_8)) }
            val json = parseParkingResponseObject(connection, "Nie udało się odświeżyć uprawnienia Parking", true)
            // The access token is left out of the logged body.
            diagnosticsResponse("POST", endpoint, startedAt, connection.responseCode, JSONObject().put("canUseParkingBarrier", json.optBoolean("canUseParkingBarrier", false)).put("expiresInSeconds", json.optLong("expiresInSeconds", 0L)).toString(), "parkingCapabilityRefresh=true")
            // expiresInSeconds defaults to 0 and the access token to "" when the reply omits them.
            ParkingSessionCapabilityResponse(
                canUseParkingBarrier = json.optBoolean("canUseParkingBarrier", false),
                parkingBarrierAccessToken = json.optString("parkingBarrierAccessToken", ""),
                expiresInSeconds = json.optLong("expiresInSeconds", 0L),
            )
        } catch (error: Throwable) {
            diagnosticsFailure("POST", endpoint, startedAt, error, "parkingCapabilityRefresh=true")
            throw error
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Sends a barrier command authorized by the parkingBarrierAccessToken parameter as the bearer
     * value, with login and role as given. The start log records only the barrier and confirmation
     * flags, the response log records the full reply, and the failure log carries no details.
     */
    fun sendParkingBarrierMailCommand(
        requesterLogin: String,
        requesterRole: String,
        parkingBarrierAccessToken: String,
        command: ParkingBarrierMailCommand,
    ): ParkingBarrierMailCommandResponse {
        val endpoint = "$baseUrl/api/parking/mail-command"

        val payloadSummary = "parkingBarrier=true; confirmed=${command.confirmedByRequester}"
        val startedAt = diagnosticsStart("POST", endpoint, payloadSummary)
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 10_000
        connection.readTimeout = 30_000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("X-User-Login", requesterLogin)
        connection.setRequestProperty("X-User-Role", requesterRole)
        // This bearer is the parking access token, not the role-based value used by
        // sendMailCommandDetailed.
        connection.setRequestProperty("Authorization", "Bearer $parkingBarrierAccessToken")
        return try {
            connection.outputStream.use { stream -> stream.write(buildParkingBarrierMailCommandJson(command).toString().toByteArray(Charsets.UTF_8)) }
            val json = parseParkingResponseObject(connection, "", false)
            diagnosticsResponse("POST", endpoint, startedAt, connection.responseCode, json.toString(), "parkingBarrier=true")
            parseParkingBarrierMailCommandResponse(json)
        } catch (error: Throwable) {
            diagnosticsFailure("POST", endpoint, startedAt, error)
            throw error
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Asks the server to send a document by mail and returns the detailed reply; sendMailCommand
     * keeps only its status. Non-2xx replies throw through parseResponseObject, so a returned
     * response always came from a 2xx status.
     */
    fun sendMailCommandDetailed(payload: MailCommandRequest): MailCommandResponse {
        val endpoint = "$baseUrl/api/mail/send-document"
        val payloadSummary = "orderId=${payload.orderId}; recipient=${payload.recipientEmail}; documentType=${payload.documentType}"
        val startedAt = diagnosticsStart("POST", endpoint, payloadSummary)
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 10_000
        connection.readTimeout = 30_000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("X-User-Login", payload.requesterLogin)
        connection.setRequestProperty("X-User-Role", payload.requesterRole)
        connection.setRequestProperty("Authorization", "Bearer role:${payload.requesterRole}")

        val body = buildMailCommandRequestJson(payload).toString()
        return try {
            connection.outputStream.use { outputStream ->
                outputStream.write(body.toByteArray(Charsets.UTF_8))
            }
            val response = parseResponseObject(connection, "")
            diagnosticsResponse("POST", endpoint, startedAt, connection.responseCode, response.toString(), payloadSummary)
            val status = response.optString("status", "")
            // Every text field defaults to "" and sizeBytes to 0 when the reply omits them.
            MailCommandResponse(
                status = status,
                recipientEmail = response.optString("recipientEmail", ""),
                orderId = response.optString("orderId", ""),
                approvalId = response.optString("approvalId", ""),
                sendIdempotencyKey = response.optString("sendIdempotencyKey", ""),
                mailLogId = response.optString("mailLogId", ""),
                error = response.optString("error", ""),
                previewUrl = response.optString("previewUrl", ""),
                attachmentFileName = response.optString("attachmentFileName", ""),
                attachmentContentType = response.optString("attachmentContentType", ""),
                attachmentSha256 = response.optString("attachmentSha256", ""),
                sizeBytes = response.optLong("sizeBytes", 0L),
                dryRun = response.optBoolean("", false),
            )
        } catch (error: Throwable) {
            diagnosticsFailure("POST", endpoint, startedAt, error, payloadSummary)
            throw error
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Downloads a mail preview PDF under several guards: the path must be the preview endpoint,
     * the status exactly 200, the media type application/pdf, the size within 30 MiB, the bytes
     * must start with the PDF header, and the size must match when an expected size is given.
     * Diagnostics use the endpoint path without its query.
     */
    fun downloadGuardedPdfPreview(
        previewUrl: String,
        requesterLogin: String,
        requesterRole: String,
        expectedSha256: String,
        expectedSizeBytes: Long,
    ): GuardedPdfPreview {
        val cleanPreviewUrl = previewUrl.trim()
        // Only relative preview paths with a query are accepted, e.g.
        // "/api/mail/document-preview-file?id=5"; an absolute URL or any other path is rejected
        // before any connection is made.
        if (cleanPreviewUrl.startsWith("/api/mail/document-preview-file?").not()) {
            throw IllegalArgumentException("Serwer zwrócił nieprawidłowy adres podglądu PDF")
        }
        val endpoint = baseUrl.trimEnd(*charArrayOf()) + cleanPreviewUrl
        val diagnosticsPath = "$baseUrl/api/mail/document-preview-file"
        val startedAt = diagnosticsStart("GET", diagnosticsPath, "guardedPdf=true")
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 10_000
        connection.readTimeout = 30_000
        connection.setRequestProperty("X-User-Login", requesterLogin)
        connection.setRequestProperty("X-User-Role", requesterRole)
        connection.setRequestProperty("Authorization", "Bearer role:$requesterRole")
        return try {
            // Any status other than 200, including other 2xx values such as 206, is rejected.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("Podgląd PDF odrzucony: HTTP ${connection.responseCode}")
            }
            // Parameters after ";" are ignored and the comparison ignores case, so
            // "Application/PDF; name=a.pdf" passes.
            val mediaType = connection.contentType?.substringBefore(';')?.trim().orEmpty()
            if (mediaType.equals("application/pdf", ignoreCase = true).not()) {
                throw IllegalArgumentException("Serwer nie zwrócił dokumentu PDF")
            }
            val bytes = connection.inputStream.use { stream ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(16_384)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    // The limit is checked before each write, so a reply that would pass
                    // 31,457,280 bytes fails before the chunk that crosses it is stored.
                    if (output.size() + read > 30 * 1024 * 1024) {
                        throw IllegalStateException("Podgląd PDF przekracza limit")
                    }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            // A body shorter than the five header bytes fails here too.
            if (bytes.size < PDF_MAGIC.size || bytes.copyOfRange(0, PDF_MAGIC.size).contentEquals(PDF_MAGIC).not()) {
                throw IllegalArgumentException("Serwer zwrócił dane inne niż PDF")
            }
            // An expectedSizeBytes of 0 or less turns the size check off.
            if (expectedSizeBytes > 0 && bytes.size.toLong() != expectedSizeBytes) {
                throw IllegalArgumentException("Nie zgadza się rozmiar podglądu PDF")
            }
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "".format(it.toInt() and 0xFF) }
            if (expectedSha256.isNotBlank() && digest.equals(expectedSha256, ignoreCase = true).not()) {
                throw IllegalArgumentException("")
            }
            diagnosticsResponse("GET", diagnosticsPath, startedAt, connection.responseCode, """{"pdf":true,"sizeBytes":${bytes.size}}""", "guardedPdf=true")
            // The file name is whatever follows "filename=" in Content-Disposition, or
            // "podglad.pdf" when the header or the marker is missing.
            GuardedPdfPreview(
                fileName = connection.getHeaderField("Content-Disposition")
                    ?.substringAfter("filename=", "podglad.pdf")
                    ?.trim(*charArrayOf())
                    ?: "podglad.pdf",
                bytes = bytes,
                sha256 = digest,
                sizeBytes = bytes.size.toLong(),
            )
        } catch (error: Throwable) {
            diagnosticsFailure("GET", diagnosticsPath, startedAt, error, "guardedPdf=true")
            throw error
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Creates a tenant approval token for SMS consent and returns the token, OTP code, approval
     * path and content hash.
     */
    fun createTenantApproval(payload: TenantApprovalCreateRequest): TenantApprovalCreateResponse {
        val url = "${baseUrl}/api/tenant-approval"
        // Only the phone number's length is logged, not the number.
        val diagnosticsDetails = "orderId=${payload.orderId}; phoneLength=${payload.phone.length}"
        val startedAt = diagnosticsStart("POST", url, diagnosticsDetails)
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10000
            readTimeout = 20000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-User-Login", payload.requesterLogin)
            setRequestProperty("X-User-Role", payload.requesterRole)
            setRequestProperty("Authorization", "Bearer role:${payload.requesterRole}")
        }
        // Built with JSONObject, so every value is escaped by the library; the requester login and
        // role are sent in the body as well as in the headers.
        val body = JSONObject().apply {
            put("orderId", payload.orderId)
            put("phone", payload.phone)
            put("address", payload.address)
            put("local", payload.local)
            put("scope", payload.scope)
            put("preliminary", payload.preliminary)
            put("cost", payload.cost)
            put("basis", payload.basis)
            put("deviations", payload.deviations)
            put("agreement", payload.agreement)
            put("requesterLogin", payload.requesterLogin)
            put("requesterRole", payload.requesterRole)
        }.toString()
        try {
            connection.outputStream.use { stream ->
                stream.write(body.toByteArray(Charsets.UTF_8))
            }
            val root = parseResponseObject(connection, "Nie udało się utworzyć tokenu zgody SMS")
            // The logged reply holds only the content hash, so the token and OTP code stay out of
            // the log.
            diagnosticsResponse("POST", url, startedAt, connection.responseCode, JSONObject().put("contentHash", root.optString("contentHash", "")).toString(), diagnosticsDetails)
            return TenantApprovalCreateResponse(
                root.optString("token", ""),
                root.optString("otpCode", ""),
                root.optString("approvalPath", ""),
                root.optString("contentHash", "")
            )
        } catch (throwable: Throwable) {
            diagnosticsFailure("POST", url, startedAt, throwable, diagnosticsDetails)
            throw throwable
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Runs one AI job with the caller's aiProcessKey and waits for its result through
     * postOfferAiDraft, so the call can block for the whole polling window of 240 seconds plus
     * request time.
     */
    fun generateOfferAiDraft(payload: OfferAiDraftRequest): OfferAiDraftResponse {
        val root = postOfferAiDraft(payload, payload.aiProcessKey)
        return parseOfferAiDraftResponse(root)
    }

    /**
     * Runs four AI jobs in sequence: technical assessment, material pricing, cost estimate, then
     * the final offer draft, each fed with the texts produced before it. A trace draft is saved
     * before the first job and after each of the first three, and on any failure an AI_ERROR trace
     * records whatever texts were collected before the error is rethrown.
     */
    private fun generateOfferAiDraftWithValuationChain(payload: OfferAiDraftRequest): OfferAiDraftResponse {
        saveOfferAiDraftTrace(
            payload,
            "AI_REQUEST_RECEIVED",
            "Przyjeto wskazowki z aplikacji. Start lancucha AI 1/4: analiza techniczna."
        )
        // Declared outside the try so the catch block can save the partial results gathered before
        // the failure.
        var technicalAi = ""
        var materialAi = ""
        var costAi = ""
        try {
            // The first step sends only the base payload fields with no extras.
            val technicalRoot = postOfferAiDraft(payload, "offer_technical_assessment")
            technicalAi = offerAiResponseText(technicalRoot)
            saveOfferAiDraftTrace(
                payload,
                "AI_STEP_1_DONE",
                "Analiza techniczna zakonczona. Trwa krok 2/4: materialy i cennik.",
                technicalAi
            )

            // Step two gets the scope and materials each joined with the technical text. Example:
            // scope "Wymiana rur" and technical text "T" give description "Wymiana rur\n\nT".
            val materialRoot = postOfferAiDraft(
                payload,
                "material_price_assessment",
                mapOf(
                    "description" to joinOfferAiBlocks(payload.offerScope, technicalAi),
                    "findings" to technicalAi,
                    "workDone" to joinOfferAiBlocks(payload.offerScope, technicalAi),
                    "materials" to joinOfferAiBlocks(payload.offerMaterials, technicalAi)
                )
            )
            materialAi = offerAiResponseText(materialRoot)
            saveOfferAiDraftTrace(
                payload,
                "AI_STEP_2_DONE",
                "Materialy i cennik zakonczone. Trwa krok 3/4: kosztorys.",
                technicalAi,
                materialAi
            )

            // Blank parts are dropped and the rest joined with single newlines, so with an empty
            // material text the basis ends on the "Opinia materialowa:" label.
            val currentPriceBasis = listOf(
                payload.offerScope.trim(),
                "Opinia techniczna:",
                technicalAi,
                "Opinia materialowa:",
                materialAi
            ).filter { it.isNotBlank() }.joinToString("\n")
            // The cost step also receives the material text and the price basis, plus fixed
            // pricing rules sent as one extra text field.
            val costRoot = postOfferAiDraft(
                payload,
                "order_price_assessment",
                mapOf(
                    "description" to joinOfferAiBlocks(payload.offerScope, technicalAi),
                    "findings" to technicalAi,
                    "workDone" to joinOfferAiBlocks(payload.offerScope, technicalAi),
                    "materials" to joinOfferAiBlocks(payload.offerMaterials, materialAi),
                    "materialPriceAi" to materialAi,
                    "currentPriceBasis" to currentPriceBasis,
                    "pricingRules" to "Dla oferty licz roboczo: dojazd podstawowy 100 zl netto oraz RB czlowiek 100 zl netto za 1 RBG, chyba ze dane/cennik/FV wskazuja inaczej. Material doliczaj tylko z pewnym zrodlem ceny; w innym przypadku oznacz DO POTWIERDZENIA."
                )
            )
            costAi = offerAiResponseText(costRoot)
            saveOfferAiDraftTrace(
                payload,
                "AI_STEP_3_DONE",
                "Kosztorys zakonczony. Trwa krok 4/4: zlozenie oferty.",
                technicalAi,
                materialAi,
                costAi
            )

            // The final job receives the three intermediate texts under their own keys; blank ones
            // are left out by buildOfferAiDraftPayload.
            val finalRoot = postOfferAiDraft(
                payload,
                "offer_ai_draft",
                mapOf(
                    "valuationTechnicalAi" to technicalAi,
                    "materialPriceAi" to materialAi,
                    "valuationCostAi" to costAi
                )
            )
            return parseOfferAiDraftResponse(finalRoot)
        } catch (throwable: Throwable) {
            // The message falls back to a fixed text when the throwable has none.
            saveOfferAiDraftTrace(
                payload,
                "AI_ERROR",
                throwable.message ?: "Nieznany blad lancucha AI.",
                technicalAi,
                materialAi,
                costAi
            )
            throw throwable
        }
    }

    // Best-effort: any failure while saving the trace is ignored.
    private fun saveOfferAiDraftTrace(
        payload: OfferAiDraftRequest,
        stage: String,
        detail: String,
        technicalAi: String = "",
        materialAi: String = "",
        costAi: String = ""
    ) {
        // Each trace is a POST to the same drafts endpoint that saveAiDraft uses; runCatching also
        // covers the connection setup, so no failure from this block reaches the caller.
        runCatching {
            val url = "${baseUrl}/api/offer-ai/drafts"
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10000
                readTimeout = 30000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("X-User-Login", payload.requesterLogin)
                setRequestProperty("X-User-Role", payload.requesterRole)
                setRequestProperty("Authorization", "Bearer role:${payload.requesterRole}")
            }
            val documentText = buildOfferAiTraceDocument(payload, stage, detail, technicalAi, materialAi, costAi)
            // The offer data is serialized to a string first and sent under offerDataJson as a
            // JSON string, not as a nested object.
            val offerData = JSONObject().apply {
                put("offerCategory", payload.offerCategory)
                put("offerTemplate", payload.offerTemplate)
                put("offerScope", payload.offerScope)
                put("offerMaterials", payload.offerMaterials)
                put("offerRealizationTerm", payload.offerRealizationTerm)
                put("offerValidityDays", payload.offerValidityDays)
                put("offerFixedNet", payload.offerFixedNet)
                put("offerVatRate", payload.offerVatRate)
                put("aiInstructions", payload.aiInstructions)
                put("aiTraceStage", stage)
                put("aiTraceDetail", detail)
                put("valuationTechnicalAi", technicalAi)
                put("materialPriceAi", materialAi)
                put("valuationCostAi", costAi)
            }.toString()
            val body = JSONObject().apply {
                put("approvalKey", payload.approvalKey)
                put("orderId", payload.orderId)
                put("sourceTab", payload.sourceTab)
                put("sourceDraftKey", payload.sourceDraftKey)
                put("documentType", "offer")
                put("senderAccountKey", "offers")
                put("senderLabel", "oferty@firma.example")
                put("recipientName", payload.recipientName)
                put("recipientEmail", payload.recipientEmail)
                put("address", payload.buildingAddress)
                // The subject uses the building address, or the order id when the address is
                // blank.
                put("subject", "Szkic AI - ${payload.buildingAddress.ifBlank { payload.orderId }}")
                put("bodyText", detail)
                put("offerDataJson", offerData)
                put("offerDocumentText", documentText)
            }.toString()
            try {
                connection.outputStream.use { stream ->
                    stream.write(body.toByteArray(Charsets.UTF_8))
                }
                // The reply is parsed only so that a non-2xx status throws; its content is not
                // used.
                parseResponseObject(connection, "Nie udało się zapisać śladu szkicu AI")
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Lays out labelled sections separated by empty lines in a fixed order. Empty sections keep
     * their labels, and the final trim only removes whitespace at both ends, such as a blank cost
     * text after the last label.
     */
    private fun buildOfferAiTraceDocument(
        payload: OfferAiDraftRequest,
        stage: String,
        detail: String,
        technicalAi: String,
        materialAi: String,
        costAi: String
    ): String {
        return listOf(
            "STATUS_AI_OFERTY:",
            stage,
            "",
            "CO_SIE_STALO:",
            detail,
            "",
            "ADRES:",
            payload.buildingAddress,
            "",
            "ZLECENIE:",
            payload.orderId,
            "",
            "WSKAZOWKI_Z_APLIKACJI:",
            payload.aiInstructions,
            "",
            "ZAKRES:",
            payload.offerScope,
            "",
            "MATERIALY:",
            payload.offerMaterials,
            "",
            "OPINIA_TECHNICZNA:",
            technicalAi,
            "",
            "OPINIA_MATERIALOWA:",
            materialAi,
            "",
            "OPINIA_KOSZTOWA:",
            costAi
        ).joinToString("\n").trim()
    }

    /**
     * Builds the request body and passes it to the post-and-poll helper; extraFields default to
     * none.
     */
    private fun postOfferAiDraft(
        payload: OfferAiDraftRequest,
        processKey: String,
        extraFields: Map<String, String> = emptyMap()
    ): JSONObject {
        val body = buildOfferAiDraftPayload(payload, processKey, extraFields)
        return postOfferAiJobAndWait(payload, processKey, body)
    }

    // The helpers that build the offer AI draft payload, post and poll AI jobs, and save or
    // approve AI documents over HTTP.
    private fun buildOfferAiDraftPayload(
        payload: OfferAiDraftRequest,
        processKey: String,
        extraFields: Map<String, String>
    ): String {
        // The base fields are always sent. The extras are put last, so an extra field with the
        // same key as a base field would overwrite it.
        val body = JSONObject().apply {
            put("aiProcessKey", processKey)
            put("approvalKey", payload.approvalKey)
            put("sourceTab", payload.sourceTab)
            put("sourceDraftKey", payload.sourceDraftKey)
            put("orderId", payload.orderId)
            put("buildingAddress", payload.buildingAddress)
            put("recipientName", payload.recipientName)
            put("recipientEmail", payload.recipientEmail)
            put("offerCategory", payload.offerCategory)
            put("offerTemplate", payload.offerTemplate)
            put("offerScope", payload.offerScope)
            put("offerMaterials", payload.offerMaterials)
            put("offerRealizationTerm", payload.offerRealizationTerm)
            put("offerValidityDays", payload.offerValidityDays)
            put("offerFixedNet", payload.offerFixedNet)
            put("offerVatRate", payload.offerVatRate)
            put("offerDocumentText", payload.offerDocumentText)
            put("aiInstructions", payload.aiInstructions)
            // Extra fields are added only when they carry a value.
            extraFields.forEach { (key, value) ->
                if (value.isNotBlank()) {
                    put(key, value)
                }
            }
        }
        return body.toString()
    }

    /**
     * Starts a server-side AI job and waits for it: the POST returns a jobId, and pollOfferAiJob
     * polls until the result arrives. Polling runs inside this try block, so the POST connection
     * stays open until polling ends, and a failed poll is logged twice, once by the poll and once
     * here.
     */
    private fun postOfferAiJobAndWait(
        payload: OfferAiDraftRequest,
        processKey: String,
        body: String
    ): JSONObject {
        val url = "$baseUrl/api/offer-ai/job"
        val details = "orderId=${payload.orderId}; address=${payload.buildingAddress}; process=$processKey"
        val startedAt = diagnosticsStart("POST", url, details)
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 180_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-User-Login", payload.requesterLogin)
            setRequestProperty("X-User-Role", payload.requesterRole)
            setRequestProperty("Authorization", "Bearer role:${payload.requesterRole}")
        }
        try {
            conn.outputStream.use { stream ->
                stream.write(body.toByteArray(Charsets.UTF_8))
            }

            // A non-2xx reply from the job request throws the IllegalStateException from
            // parseResponseObject before any polling starts.
            val root = parseResponseObject(conn, "Nie udało się uruchomić zadania AI")
            diagnosticsResponse("POST", url, startedAt, conn.responseCode, root.toString(), details)
            // A reply without a jobId fails at once rather than polling.
            val jobId = root.optString("jobId").trim()
            if (jobId.isBlank()) {
                throw IllegalStateException("Backend nie zwrocil jobId dla zadania AI.")
            }
            return pollOfferAiJob(
                payload = payload,
                processKey = processKey,
                jobId = jobId,
                requestDetails = details
            )
        } catch (error: Throwable) {
            diagnosticsFailure("POST", url, startedAt, error, details)
            // A socket timeout, on the job request or on any poll, is rethrown as an IOException
            // with the user-facing message and the original exception as its cause; other errors
            // pass through unchanged.
            if (error is SocketTimeoutException) {
                throw IOException("AI tworzy szkic oferty dluzej niz zwykle. Zapisano slad w Zatwierdz AI; sprobuj ponownie, jesli etap nie ruszyl dalej.", error)
            }
            throw error
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Saves an edited AI draft, including admin revision instructions, and returns the stored
     * draft parsed by parseOfferAiDraftResponse.
     */
    @Throws(IOException::class, JSONException::class)
    fun saveAiDraft(payload: AiDraftSavePayload): OfferAiDraftResponse {
        val url = "$baseUrl/api/offer-ai/drafts"
        val details = "orderId=${payload.orderId}; documentType=${payload.documentType}; approvalKey=${payload.approvalKey}"
        val startedAt = diagnosticsStart("POST", url, details)
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 30_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-User-Login", payload.requesterLogin)
            setRequestProperty("X-User-Role", payload.requesterRole)
            setRequestProperty("Authorization", "Bearer role:${payload.requesterRole}")
        }

        // Built with JSONObject, so every field is sent even when empty.
        val body = JSONObject().apply {
            put("approvalKey", payload.approvalKey)
            put("orderId", payload.orderId)
            put("documentType", payload.documentType)
            put("senderAccountKey", payload.senderAccountKey)
            put("senderLabel", payload.senderLabel)
            put("recipientName", payload.recipientName)
            put("recipientEmail", payload.recipientEmail)
            put("address", payload.address)
            put("subject", payload.subject)
            put("bodyText", payload.bodyText)
            put("offerDocumentText", payload.offerDocumentText)
            put("reportDocumentText", payload.reportDocumentText)
            put("offerDataJson", payload.offerDataJson)
            put("reportDataJson", payload.reportDataJson)
            put("sourceTab", payload.sourceTab)
            put("sourceDraftKey", payload.sourceDraftKey)
            put("adminRevisionInstructions", payload.adminRevisionInstructions)
        }.toString()

        try {
            conn.outputStream.use { stream ->
                stream.write(body.toByteArray(Charsets.UTF_8))
            }

            val root = parseResponseObject(conn, "Nie udało się zapisać szkicu AI")
            diagnosticsResponse("POST", url, startedAt, conn.responseCode, root.toString(), details)
            return parseOfferAiDraftResponse(root)
        } catch (error: Throwable) {
            diagnosticsFailure("POST", url, startedAt, error, details)
            throw error
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Approves an AI document and returns the approval record; every reply field defaults to ""
     * when missing.
     */
    @Throws(IOException::class, JSONException::class)
    fun approveAiDocument(payload: AiDocumentApprovalPayload): AiDocumentApprovalResponse {
        val url = "$baseUrl/api/offer-ai/approval"
        val details = "orderId=${payload.orderId}; documentType=${payload.documentType}; approvalKey=${payload.approvalKey}"
        val startedAt = diagnosticsStart("POST", url, details)
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 30_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-User-Login", payload.requesterLogin)
            setRequestProperty("X-User-Role", payload.requesterRole)
            setRequestProperty("Authorization", "Bearer role:${payload.requesterRole}")
        }
        val body = JSONObject().apply {
            put("approvalKey", payload.approvalKey)
            put("orderId", payload.orderId)
            put("documentType", payload.documentType)
            put("recipientName", payload.recipientName)
            put("recipientEmail", payload.recipientEmail)
            put("subject", payload.subject)
            put("bodyText", payload.bodyText)
            put("offerDocumentText", payload.offerDocumentText)
            put("reportDocumentText", payload.reportDocumentText)
            put("offerDataJson", payload.offerDataJson)
            put("reportDataJson", payload.reportDataJson)
            put("buildingAddress", payload.buildingAddress)
            // documentHash is sent only when known, so an empty hash leaves the key out rather
            // than sending "".
            if (payload.documentHash.isNotBlank()) {
                put("documentHash", payload.documentHash)
            }
        }.toString()
        try {
            conn.outputStream.use { stream ->
                stream.write(body.toByteArray(Charsets.UTF_8))
            }

            val root = parseResponseObject(conn, "Nie udało się zatwierdzić szkicu AI")
            diagnosticsResponse("POST", url, startedAt, conn.responseCode, root.toString(), details)
            return AiDocumentApprovalResponse(
                status = root.optString("status", ""),
                approvalId = root.optString("approvalId", ""),
                offerDraftId = root.optString("offerDraftId", ""),
                draftId = root.optString("draftId", ""),
                documentType = root.optString("documentType", ""),
                approvedAt = root.optString("approvedAt", ""),
                approvedBy = root.optString("approvedBy", ""),
                documentHash = root.optString("documentHash", ""),
                approvalIdempotencyKey = root.optString("approvalIdempotencyKey", ""),
            )
        } catch (error: Throwable) {
            diagnosticsFailure("POST", url, startedAt, error, details)
            throw error
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Polls a job every 2.5 seconds until it reports DONE or ERROR or the 240-second window ends.
     * DONE returns the nested "result" object, ERROR throws, and any other status keeps polling.
     */
    private fun pollOfferAiJob(
        payload: OfferAiDraftRequest,
        processKey: String,
        jobId: String,
        requestDetails: String
    ): JSONObject {
        val startedAt = System.currentTimeMillis()
        // The deadline is checked only at the top of the loop, so the last poll can start just
        // before it and run past it by up to its own timeouts.
        val deadlineAt = startedAt + 240_000L
        var lastStage = ""
        while (System.currentTimeMillis() <= deadlineAt) {
            // The sleep comes before each poll, so the first status check happens 2.5 seconds
            // after the job was created; Thread.sleep blocks the calling thread throughout.
            Thread.sleep(2_500L)
            val encodedJobId = URLEncoder.encode(jobId, StandardCharsets.UTF_8.name())
            val url = "$baseUrl/api/offer-ai/job?id=$encodedJobId"
            val pollStartedAt = diagnosticsStart("GET", url, requestDetails)
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15_000
                readTimeout = 30_000
                setRequestProperty("X-User-Login", payload.requesterLogin)
                setRequestProperty("X-User-Role", payload.requesterRole)
                setRequestProperty("Authorization", "Bearer role:${payload.requesterRole}")
            }
            try {
                val root = parseResponseObject(conn, "Nie udało się pobrać statusu zadania AI")
                // The status is trimmed and uppercased, so "done" and " Done " both count as DONE;
                // uppercase uses the default locale.
                val status = root.optString("status").trim().uppercase()
                val stage = root.optString("stage").trim()
                val detail = root.optString("detail").trim()
                // Log only when the job moves to a new stage.
                if (stage.isNotBlank() && stage != lastStage) {
                    lastStage = stage
                    diagnosticsResponse(
                        "GET",
                        url,
                        pollStartedAt,
                        conn.responseCode,
                        "status=$status; stage=$stage; detail=$detail",
                        requestDetails
                    )
                }
                // A DONE status without a "result" object fails rather than returning an empty
                // result.
                when (status) {
                    "DONE" -> return root.optJSONObject("result")
                        ?: throw IllegalStateException("Zadanie AI zakonczone bez wyniku JSON.")
                    "ERROR" -> {
                        val code = root.optString("errorCode").ifBlank { "AI_JOB_ERROR" }
                        // Message priority: errorMessage, then the stage detail, then a fixed
                        // text; the code defaults to AI_JOB_ERROR. Example: errorCode "" and
                        // errorMessage "quota" give "AI_JOB_ERROR: quota".
                        val message = root.optString("errorMessage").ifBlank { detail.ifBlank { "Blad zadania AI." } }
                        throw IOException("$code: $message")
                    }
                    else -> Unit
                }
            } catch (error: Throwable) {
                diagnosticsFailure("GET", url, pollStartedAt, error, requestDetails)
                throw error
            } finally {
                conn.disconnect()
            }
        }
        // Reached when the window ends with no DONE or ERROR; the message names the last reported
        // stage, or the process key if none was reported.
        throw IOException("AI tworzy szkic oferty dluzej niz zwykle. Zapisano slad w Zatwierdz AI; sprobuj ponownie, jesli etap nie ruszyl dalej. Etap: ${lastStage.ifBlank { processKey }}")
    }

    /**
     * Sends free text to the AI intake and maps the reply into proposed order fields. The start
     * log records only the source type and the text length, while the response log records the
     * full reply.
     */
    fun generateOrderIntakeAiDraft(payload: OrderIntakeAiDraftRequest): OrderIntakeAiDraftResponse {
        val requestUrl = "$baseUrl/api/order-intake-ai/draft"
        val requestDetails = "source=${payload.sourceType}; length=${payload.sourceText.length}"
        val startedAtMillis = diagnosticsStart("POST", requestUrl, requestDetails)
        val connection = (URL(requestUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10000
            readTimeout = 60000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-User-Login", payload.requesterLogin)
            setRequestProperty("X-User-Role", payload.requesterRole)
            setRequestProperty("Authorization", "Bearer role:${payload.requesterRole}")
        }
        val jsonBody = JSONObject().apply {
            put("aiProcessKey", "order_intake_draft")
            put("requesterLogin", payload.requesterLogin)
            put("requesterRole", payload.requesterRole)
            put("sourceType", payload.sourceType)
            put("sourceText", payload.sourceText)
            put("buildingContext", payload.buildingContext)
        }.toString()
        try {
            connection.outputStream.use { it.write(jsonBody.toByteArray(Charsets.UTF_8)) }
            val jsonResponse = parseResponseObject(connection, "Nie udało się przeanalizować zgłoszenia przez AI")
            diagnosticsResponse("POST", requestUrl, startedAtMillis, connection.responseCode, jsonResponse.toString(), requestDetails)
            // Every field defaults to "" when the reply omits it, including missingFields and
            // warnings.
            return OrderIntakeAiDraftResponse(
                address = jsonResponse.optString("address", ""),
                street = jsonResponse.optString("street", ""),
                buildingNumber = jsonResponse.optString("buildingNumber", ""),
                localNumber = jsonResponse.optString("localNumber", ""),
                category = jsonResponse.optString("category", ""),
                scope = jsonResponse.optString("scope", ""),
                description = jsonResponse.optString("description", ""),
                placeDescription = jsonResponse.optString("placeDescription", ""),
                reportedBy = jsonResponse.optString("reportedBy", ""),
                contactPhone = jsonResponse.optString("contactPhone", ""),
                priority = jsonResponse.optString("priority", ""),
                missingFields = jsonResponse.optString("missingFields", ""),
                warnings = jsonResponse.optString("warnings", "")
            )
        } catch (error: Throwable) {
            diagnosticsFailure("POST", requestUrl, startedAtMillis, error, requestDetails)
            throw error
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Every field defaults to "" when the reply omits it.
     */
    private fun parseOfferAiDraftResponse(jsonResponse: JSONObject): OfferAiDraftResponse = OfferAiDraftResponse(
        status = jsonResponse.optString("status", ""),
        draftId = jsonResponse.optString("draftId", ""),
        approvalKey = jsonResponse.optString("approvalKey", ""),
        documentType = jsonResponse.optString("documentType", ""),
        documentHash = jsonResponse.optString("documentHash", ""),
        updatedAt = jsonResponse.optString("updatedAt", ""),
        subject = jsonResponse.optString("subject", ""),
        bodyText = jsonResponse.optString("bodyText", ""),
        offerDocumentText = jsonResponse.optString("offerDocumentText", ""),
        offerScope = jsonResponse.optString("offerScope", ""),
        offerMaterials = jsonResponse.optString("offerMaterials", ""),
        offerRealizationTerm = jsonResponse.optString("offerRealizationTerm", ""),
        offerFixedNet = jsonResponse.optString("offerFixedNet", ""),
        offerVatRate = jsonResponse.optString("offerVatRate", ""),
        offerAdditionalTerms = jsonResponse.optString("offerAdditionalTerms", "")
    )

    // First non-blank AI text field in priority order, or an empty string.
    private fun offerAiResponseText(jsonResponse: JSONObject): String =
        arrayOf(
            jsonResponse.optString("aiText", ""),
            jsonResponse.optString("offerDocumentText", ""),
            jsonResponse.optString("priceRecommendation", ""),
            jsonResponse.optString("priceEvidence", ""),
            jsonResponse.optString("materialCertain", ""),
            jsonResponse.optString("materialLikely", ""),
            jsonResponse.optString("materialNeedsConfirmation", ""),
            jsonResponse.optString("materialWarnings", ""),
            jsonResponse.optString("aiRecognized", ""),
            jsonResponse.optString("aiMissing", ""),
            jsonResponse.optString("aiDecisionNotes", "")
        ).firstOrNull { it.isNotBlank() }.orEmpty()

    /**
     * Trims each part, drops blanks and joins the rest with an empty line between them. Example:
     * (" a ", "", "b") gives "a\n\nb", and all-blank input gives "".
     */
    private fun joinOfferAiBlocks(vararg values: String): String =
        values.map { it.trim() }.filter { it.isNotBlank() }.joinToString("\n\n")

    /**
     * Posts user feedback with an optional attachment embedded as base64 text, so the whole
     * attachment travels inside the JSON body of one request. Returns the server's "path", or ""
     * when absent.
     */
    fun saveFeedbackNote(payload: FeedbackNotePayload): String {
        val url = URL("$baseUrl/api/feedback-item")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10000
            readTimeout = 10000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-User-Role", payload.submittedRole)
            setRequestProperty("Authorization", "Bearer role:${payload.submittedRole}")
        }
        val jsonBody = """
            {
              "submittedBy": "${escapeJson(payload.submittedBy)}",
              "submittedRole": "${escapeJson(payload.submittedRole)}",
              "contextLabel": "${escapeJson(payload.contextLabel)}",
              "contextRef": "${escapeJson(payload.contextRef)}",
              "noteText": "${escapeJson(payload.noteText)}",
              "appVersion": "${escapeJson(payload.appVersion)}",
              "attachmentName": "${escapeJson(payload.attachmentName)}",
              "attachmentMimeType": "${escapeJson(payload.attachmentMimeType)}",
              "attachmentBase64": "${escapeJson(payload.attachmentBase64)}"
            }
        """.trimIndent()
        return try {
            connection.outputStream.use { it.write(jsonBody.toByteArray(Charsets.UTF_8)) }
            parseResponseObject(connection, "Nie udało się zapisać uwagi").optString("path", "")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Lists feedback notes without role headers. As in getReviewItems, a non-object entry throws
     * through getJSONObject and fails the whole list.
     */
    fun getFeedbackItems(): List<FeedbackItem> {
        val url = URL("$baseUrl/api/feedback-items")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 10000
        }
        try {
            val jsonResponse = parseResponseObject(connection, "Nie udało się pobrać listy uwag")
            val jsonItems = jsonResponse.optJSONArray("items") ?: JSONArray()
            return buildList {
                for (index in 0 until jsonItems.length()) {
                    val item = jsonItems.getJSONObject(index)
                    add(
                        FeedbackItem(
                            fileName = item.optString("fileName"),
                            savedAt = item.optString("savedAt"),
                            submittedBy = item.optString("submittedBy"),
                            submittedRole = item.optString("submittedRole"),
                            contextLabel = item.optString("contextLabel"),
                            contextRef = item.optString("contextRef"),
                            noteText = item.optString("noteText"),
                            appVersion = item.optString("appVersion"),
                            attachmentFileName = item.optString("attachmentFileName"),
                            attachmentDownloadUrl = item.optString("attachmentDownloadUrl")
                        )
                    )
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Lists building notes, optionally filtered by address and approval status, with the default
     * TECHNICIAN read headers.
     */
    fun getBuildingIssueNotes(
        buildingAddress: String = "",
        approvalStatus: String? = null
    ): List<BuildingIssueNoteItem> {
        // Only non-blank filters enter the query, and with neither filter the URL has no query at
        // all. Example: approvalStatus "PENDING" alone gives "?approvalStatus=PENDING".
        val query = buildList {
            if (buildingAddress.isNotBlank()) add("buildingAddress=${URLEncoder.encode(buildingAddress, StandardCharsets.UTF_8.name())}")
            if (!approvalStatus.isNullOrBlank()) add("approvalStatus=${URLEncoder.encode(approvalStatus, StandardCharsets.UTF_8.name())}")
        }.joinToString("&").let { if (it.isBlank()) "" else "?$it" }
        val url = URL("$baseUrl/api/building-notes$query")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 10000
        }
        // Headers are set after the connection is built and before parseResponseObject sends the
        // request.
        applyMobileReadAuth(connection)
        try {
            val jsonResponse = parseResponseObject(connection, "Nie udało się pobrać uwag budynkowych")
            val jsonItems = jsonResponse.optJSONArray("items") ?: JSONArray()
            return buildList {
                for (index in 0 until jsonItems.length()) {
                    val item = jsonItems.getJSONObject(index)
                    add(
                        BuildingIssueNoteItem(
                            fileName = item.optString("fileName"),
                            savedAt = item.optString("savedAt"),
                            orderId = item.optString("orderId"),
                            buildingAddress = item.optString("buildingAddress"),
                            issueType = item.optString("issueType"),
                            noteText = item.optString("noteText"),
                            submittedBy = item.optString("submittedBy"),
                            submittedRole = item.optString("submittedRole"),
                            noteMode = item.optString("noteMode"),
                            modifyTargetFileName = item.optString("modifyTargetFileName"),
                            approvalStatus = item.optString("approvalStatus"),
                            coSeasonStatus = item.optString("coSeasonStatus"),
                            coSeasonChangedAt = item.optString("coSeasonChangedAt"),
                            coSeasonChangedBy = item.optString("coSeasonChangedBy")
                        )
                    )
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Posts a decision on one building note, identified by its file name, with the decider's role
     * as given in both role headers; returns the reply's status, or "" when missing.
     */
    fun submitBuildingIssueNoteAction(payload: BuildingIssueNoteActionPayload): String {
        val url = URL("$baseUrl/api/building-note-action")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10000
            readTimeout = 10000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-User-Role", payload.decidedRole)
            setRequestProperty("Authorization", "Bearer role:${payload.decidedRole}")
        }
        val jsonBody = """
            {
              "fileName": "${escapeJson(payload.fileName)}",
              "action": "${escapeJson(payload.action)}",
              "decidedBy": "${escapeJson(payload.decidedBy)}",
              "decidedRole": "${escapeJson(payload.decidedRole)}",
              "comment": "${escapeJson(payload.comment)}"
            }
        """.trimIndent()
        return try {
            connection.outputStream.use { it.write(jsonBody.toByteArray(Charsets.UTF_8)) }
            parseResponseObject(connection, "Nie udało się zapisać decyzji dla uwagi budynkowej").optString("status", "")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Posts a building note with no role headers. All values, including noteMode,
     * modifyTargetFileName and the coSeason fields, are templated as JSON strings through
     * escapeJson.
     */
    @Throws(IOException::class)
    fun saveBuildingIssueNote(payload: BuildingIssueNotePayload): String {
        val url = URL("$baseUrl/api/building-note")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 10_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        val json = """
            {
              "orderId": "${escapeJson(payload.orderId)}",
              "buildingAddress": "${escapeJson(payload.buildingAddress)}",
              "issueType": "${escapeJson(payload.issueType)}",
              "noteText": "${escapeJson(payload.noteText)}",
              "submittedBy": "${escapeJson(payload.submittedBy)}",
              "submittedRole": "${escapeJson(payload.submittedRole)}",
              "appVersion": "${escapeJson(payload.appVersion)}",
              "noteMode": "${escapeJson(payload.noteMode)}",
              "modifyTargetFileName": "${escapeJson(payload.modifyTargetFileName)}",
              "coSeasonStatus": "${escapeJson(payload.coSeasonStatus)}",
              "coSeasonChangedAt": "${escapeJson(payload.coSeasonChangedAt)}",
              "coSeasonChangedBy": "${escapeJson(payload.coSeasonChangedBy)}"
            }
        """.trimIndent()
        // The body is sent before the response is read.
        try {
            connection.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            val body = parseResponseObject(connection, "Nie udało się zapisać uwagi do budynku")
            // A response without "path" returns "" rather than failing.
            return body.optString("path", "")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Decodes the same bytes as UTF-8, windows-1250 and ISO-8859-2, and keeps the candidate that
     * countEncodingArtifacts scores lowest.
     */
    private fun decodeCsvBytes(bytes: ByteArray): String {
        val candidates = listOf(
            String(bytes, Charsets.UTF_8),
            String(bytes, Charset.forName("windows-1250")),
            String(bytes, Charset.forName("ISO-8859-2"))
        )
        // minByOrNull keeps the first of equal scores, so UTF-8 wins ties, windows-1250 beats
        // ISO-8859-2, and the elvis branch is never reached because the list is never empty.
        return candidates.minByOrNull(::countEncodingArtifacts) ?: String(bytes, Charsets.UTF_8)
    }

    private fun countEncodingArtifacts(value: String): Int {
        // A replacement character weighs 12 times a marker. Two U+FFFD and three marker hits score
        // 2 * 12 + 3 = 27.
        val replacementCharPenalty = value.count { it == '\uFFFD' } * 12
        // Fragments typical of text decoded with the wrong charset
        val suspiciousPairs = listOf(
            "\u0102\u0083", "\u0102\u201e", "\u0102\u2026",
            "\u00c4\u201a", "\u00c4\u0105", "\u0102\u201a", "\u010f\u017c\u02dd"
        )
        // windowed counts overlapping occurrences, and a text shorter than a marker adds 0 for it.
        val markerPenalty = suspiciousPairs.sumOf { marker ->
            value.windowed(marker.length).count { it == marker }
        }
        // Lower is better: 0 means no replacement characters and no listed fragments were found.
        return replacementCharPenalty + markerPenalty
    }

    private fun parseBuildingsCsv(csv: String): List<BuildingItem> {
        // Blank lines are dropped before the header is taken, so the header is the first non-blank
        // line. A file with only a header returns an empty list.
        val lines = csv.lines().filter { it.isNotBlank() }
        // Example: a text of "lp,adres" followed only by empty lines leaves one line after
        // filtering and returns an empty list.
        if (lines.size <= 1) return emptyList()
        val header = parseCsvLine(lines.first()).map { it.trim() }
        return lines.drop(1).mapNotNull { line ->
            val values = parseCsvLine(line)
            // Rows with fewer than 7 fields are skipped. Index 7 for the billing mode needs an
            // eighth field and otherwise gives "".
            if (values.size < 7) return@mapNotNull null
            // Each field tries its header names first and falls back to a fixed column. Example: a
            // header with "address" but no "adres_budynku" reads the address column by name, while
            // a header with neither name reads column 1.
            val title = pickValue(header, values, 1, "adres_budynku", "address", "address_display")
            val manager = pickValue(header, values, 2, "zarzadca", "manager", "manager_name", "manager_company_name")
            val managerContactEmail = pickValue(header, values, -1, "manager_contact_email", "managerContactEmail", "contactEmail", "email", "mail")
            val branch = pickValue(header, values, 3, "oddzial", "branch", "adm_branch")
            val customName = pickValue(header, values, 4, "nazwa_wlasna", "custom_name", "common_name")
            // The building id is derived from the address, manager, branch and custom name, so
            // changing any of them in the file gives a different id.
            val stableBuildingId = StableIds.entity("building", title, manager, branch, customName)
            val stableManagerId = StableIds.entity("manager", manager)
            BuildingItem(
                id = stableBuildingId,
                lp = values.getOrElse(0) { "" },
                address = title,
                manager = manager,
                managerContactEmail = managerContactEmail,
                branch = branch,
                customName = customName,
                emergencyOperator = pickValue(header, values, 5, "kto_obsluguje_pogotowie", "emergency_operator"),
                emergencyBillingMode = pickValue(header, values, 7, "tryb_rozliczenia_pogotowia", "emergency_billing_mode"),
                notes = pickValue(header, values, 6, "uwagi", "notes", "general_info"),
                registry = BuildingRegistryData(
                    id = stableBuildingId,
                    managerId = stableManagerId,
                    address = title
                )
            )
        }
    }

    /**
     * Header names are tried in order, and a name whose column exists but holds a blank value
     * falls through to the next name. Only then is the positional column used. A fallbackIndex of
     * -1 is never in range, so that field has no positional fallback and yields "".
     */
    private fun pickValue(header: List<String>, values: List<String>, fallbackIndex: Int, vararg names: String): String {
        for (name in names) {
            // indexOfFirst gives -1 for an absent name and getOrNull(-1) gives null, so a missing
            // column falls through to the next name.
            val index = header.indexOfFirst { it.equals(name, ignoreCase = true) }
            val value = values.getOrNull(index)
            if (index >= 0 && !value.isNullOrBlank()) return value
        }
        // Example: header [lp, adres] with values ["1", ""] and name "adres" skips the blank
        // value, and fallbackIndex 1 then returns "" from that same column.
        return if (fallbackIndex in values.indices) values[fallbackIndex] else ""
    }

    /**
     * Maps server building entries, trying several key names for each field, e.g. title, then
     * address, then addressDisplay for the address, and managerCompanyName, then manager for the
     * manager.
     */
    private fun parseBuildingsJson(root: JSONObject): List<BuildingItem> {
        val items = root.optJSONArray("items") ?: JSONArray()
        val result = mutableListOf<BuildingItem>()
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            // Each candidate is trimmed before the blank check, so a title of spaces falls through
            // to address.
            val title = item.optString("title").trim().ifBlank { item.optString("address").trim() }.ifBlank { item.optString("addressDisplay").trim() }
            // Entries with no title, address or addressDisplay are dropped.
            if (title.isBlank()) continue
            val manager = item.optString("managerCompanyName").trim().ifBlank { item.optString("manager").trim() }
            val branch = item.optString("branch").trim().ifBlank { item.optString("metaLeft").trim() }
            val customName = item.optString("customName").trim()
            // A server-supplied buildingId or _key takes precedence. The derived id is used only
            // when both are blank.
            val stableBuildingId = item.optString("buildingId").trim().ifBlank { item.optString("_key").trim() }.ifBlank {
                // Example: an entry with no buildingId and no _key gets an id derived from title,
                // manager, branch and custom name, so the same building keeps one id while those
                // values stay the same.
                StableIds.entity("building", title, manager, branch, customName)
            }
            val stableManagerId = item.optString("managerCompanyId").trim().ifBlank {
                StableIds.entity("manager", manager)
            }
            // lp falls back to the 1-based array position, and skipped entries still count, so the
            // third array element gets "3" even if the first was dropped.
            result.add(
                BuildingItem(
                    id = stableBuildingId,
                    lp = item.optString("lp").trim().ifBlank { (index + 1).toString() },
                    address = title,
                    manager = manager,
                    managerContactEmail = item.optString("managerContactEmail").trim().ifBlank { item.optString("contactEmail").trim() },
                    branch = branch,
                    customName = customName,
                    emergencyOperator = item.optString("emergencyOperator").trim().ifBlank {
                        item.optString("serviceOperator").trim().ifBlank { item.optString("metaRight").trim() }
                    },
                    emergencyBillingMode = item.optString("emergencyBillingMode").trim().ifBlank { item.optString("buildingBillingMode").trim() },
                    notes = item.optString("notes").trim().ifBlank { item.optString("generalInfo").trim().ifBlank { item.optString("note").trim() } },
                    registry = BuildingRegistryData(
                        id = stableBuildingId,
                        managerId = stableManagerId,
                        address = title
                    )
                )
            )
        }
        return result
    }

    /**
     * Splits one comma-separated line while honoring double quotes, which are not kept in the
     * output. Example: x,"y,z" gives two fields, x and y,z.
     */
    private fun parseCsvLine(line: String): List<String> {
        val values = mutableListOf<String>()
        val current = StringBuilder()
        var inQuotes = false
        var index = 0
        while (index < line.length) {
            val char = line[index]
            when {
                // Inside quotes, a doubled quote becomes one literal quote and the second one is
                // skipped. A lone quote only toggles state and is not kept.
                char == '"' && inQuotes && index + 1 < line.length && line[index + 1] == '"' -> {
                    current.append('"')
                    index++
                }
                char == '"' -> inQuotes = !inQuotes
                char == ',' && !inQuotes -> {
                    values.add(current.toString())
                    current.clear()
                }
                else -> current.append(char)
            }
            index++
        }
        // The last field is always added, so "a,,b" gives ["a", "", "b"] and an empty line gives
        // [""].
        values.add(current.toString())
        return values
    }

    /**
     * Reads a semicolon-separated open orders export: column 0 is read as the external id, 4 as
     * the address, 11 as the manager, 13 as the raw status and 22 as the source sheet.
     */
    private fun parseOpenOrdersCsv(csv: String): List<OpenOrderItem> {
        // Blank lines are removed before indexing. The index below therefore counts non-blank rows
        // after the header, including rows later rejected for too few columns.
        val lines = csv.lineSequence().filter { it.isNotBlank() }.toList()
        // Any lines before the header are skipped. If there is no header, the result is an empty
        // list.
        val headerIndex = lines.indexOfFirst { it.startsWith("zlecenie_id;") }
        if (headerIndex == -1) return emptyList()
        // mapIndexedNotNull indexes the rows after the header, so the first data row has index 0.
        return lines.drop(headerIndex + 1).mapIndexedNotNull { index, line ->
            val columns = parseDelimitedLine(line, ';')
            // Short rows are dropped silently. Columns up to 22 are then present, but getOrElse
            // still guards each read.
            if (columns.size < 23) return@mapIndexedNotNull null
            val externalOrderId = columns.getOrElse(0) { "" }
            // Rows without an order id get a display id built from the other columns
            val displayOrderId = externalOrderId.ifBlank {
                // Example: a blank column 0 with column 22 "ARK1" on the third data row gives the
                // fallback key "ARK1|open|2".
                OrderDisplayIds.build(
                    rawTimestamp = columns.getOrElse(2) { "" }.ifBlank { columns.getOrElse(3) { "" } },
                    address = columns.getOrElse(4) { "" },
                    place = columns.getOrElse(5) { "" },
                    managerName = columns.getOrElse(11) { "" },
                    fallbackKey = columns.getOrElse(22) { "" } + "|open|$index"
                )
            }
            val zarzadca = columns.getOrElse(11) { "" }
            val reporter = columns.getOrElse(8) { "" }
            val address = columns.getOrElse(4) { "" }
            val questionnaireSource = columns.getOrElse(22) { "" }
            // The system id is derived from the raw column 0, address, column 5, manager and
            // source, not from the display id, so a row without an id still gets a derived system
            // id.
            val identifiers = OrderIdentifiers(
                systemId = StableIds.entity(
                    "order",
                    externalOrderId,
                    address,
                    columns.getOrElse(5) { "" },
                    zarzadca,
                    questionnaireSource
                ),
                externalOrderId = displayOrderId,
                buildingId = StableIds.entity("building", address, zarzadca, columns.getOrElse(12) { "" }),
                managerId = buildEntityRef("manager", zarzadca).id,
                reporterId = buildEntityRef("user", reporter, address).id
            )
            // Reporter and manager references are built again here with the same inputs as the ids
            // above.
            OpenOrderItem(
                identifiers = identifiers,
                responsibility = OrderResponsibility(
                    reporter = buildEntityRef("user", reporter, address),
                    manager = buildEntityRef("manager", zarzadca),
                    ownershipType = OwnershipType.infer(
                        place = columns.getOrElse(5) { "" },
                        settlementType = columns.getOrElse(16) { "" }
                    )
                ),
                requestData = OrderRequestData(
                    reportedAt = columns.getOrElse(2) { "" },
                    actionDate = columns.getOrElse(3) { "" },
                    address = columns.getOrElse(4) { "" },
                    place = columns.getOrElse(6) { "" },
                    findings = columns.getOrElse(7) { "" },
                    issueDescription = columns.getOrElse(9) { "" },
                    orderTitle = columns.getOrElse(5) { "" },
                    buildingType = columns.getOrElse(12) { "" }
                ),
                executionData = OrderExecutionData(
                    actualWork = columns.getOrElse(20) { "" }
                ),
                valuationData = OrderValuationData(
                    settlementType = columns.getOrElse(16) { "" }
                ),
                materialData = OrderMaterialData(
                    workingMaterial = columns.getOrElse(19) { "" }
                ),
                timeData = OrderTimeData(
                    runningTime = columns.getOrElse(17) { "" },
                    finalTime = columns.getOrElse(18) { "" }
                ),
                lifecycle = OrderLifecycleData(
                    recordState = columns.getOrElse(1) { "" },
                    status = OrderStatus.fromRaw(columns.getOrElse(13) { "" }),
                    rawStatus = columns.getOrElse(13) { "" },
                    priority = columns.getOrElse(14) { "" },
                    reminder = columns.getOrElse(21) { "" },
                    sourceSheet = questionnaireSource
                )
            )
        }
    }

    /**
     * Reads the completed export with the same layout rules as the open one but needs 27 columns;
     * the display-id timestamp prefers column 3 over column 2.
     */
    private fun parseCompletedOrdersCsv(csv: String): List<CompletedOrderItem> {
        val lines = csv.lineSequence().filter { it.isNotBlank() }.toList()
        val headerIndex = lines.indexOfFirst { it.startsWith("zlecenie_id;") }
        if (headerIndex == -1) return emptyList()
        return lines.drop(headerIndex + 1).mapIndexedNotNull { index, line ->
            val columns = parseDelimitedLine(line, ';')
            // Completed exports need 27 columns, since the questionnaire source is in column 26.
            if (columns.size < 27) return@mapIndexedNotNull null
            val externalOrderId = columns.getOrElse(0) { "" }
            // Rows without an order id get a display id built from the other columns
            val displayOrderId = externalOrderId.ifBlank {
                // Example: a blank column 0 with column 26 "ARK2" on the first data row gives the
                // fallback key "ARK2|done|0".
                OrderDisplayIds.build(
                    rawTimestamp = columns.getOrElse(3) { "" }.ifBlank { columns.getOrElse(2) { "" } },
                    address = columns.getOrElse(4) { "" },
                    place = columns.getOrElse(5) { "" },
                    managerName = columns.getOrElse(11) { "" },
                    fallbackKey = columns.getOrElse(26) { "" } + "|done|$index"
                )
            }
            val zarzadca = columns.getOrElse(11) { "" }
            val reporter = columns.getOrElse(8) { "" }
            val address = columns.getOrElse(4) { "" }
            val questionnaireSource = columns.getOrElse(26) { "" }
            // The system id also includes column 3, which is also read as the completion time, so
            // the same order completed at two different times gets two ids.
            val identifiers = OrderIdentifiers(
                systemId = StableIds.entity(
                    "order",
                    externalOrderId,
                    address,
                    columns.getOrElse(5) { "" },
                    zarzadca,
                    columns.getOrElse(3) { "" },
                    questionnaireSource
                ),
                externalOrderId = displayOrderId,
                buildingId = StableIds.entity("building", address, zarzadca, columns.getOrElse(12) { "" }),
                managerId = buildEntityRef("manager", zarzadca).id,
                reporterId = buildEntityRef("user", reporter, address).id
            )
            // An empty status column resolves to ZAMKNIETE instead of going through
            // OrderStatus.fromRaw, while rawStatus keeps the empty text.
            CompletedOrderItem(
                identifiers = identifiers,
                responsibility = OrderResponsibility(
                    reporter = buildEntityRef("user", reporter, address),
                    manager = buildEntityRef("manager", zarzadca),
                    ownershipType = OwnershipType.infer(
                        place = columns.getOrElse(5) { "" },
                        settlementType = columns.getOrElse(15) { "" }
                    )
                ),
                requestData = OrderRequestData(
                    reportedAt = columns.getOrElse(2) { "" },
                    address = columns.getOrElse(4) { "" },
                    place = columns.getOrElse(6) { "" },
                    orderTitle = columns.getOrElse(5) { "" },
                    issueDescription = columns.getOrElse(9) { "" },
                    buildingType = columns.getOrElse(12) { "" }
                ),
                executionData = OrderExecutionData(
                    completedAt = columns.getOrElse(3) { "" },
                    notes = columns.getOrElse(7) { "" },
                    actualWork = columns.getOrElse(16) { "" }
                ),
                valuationData = OrderValuationData(
                    settlementType = columns.getOrElse(15) { "" },
                    plannedNetPrice = columns.getOrElse(21) { "" },
                    netPrice = columns.getOrElse(22) { "" }
                ),
                materialData = OrderMaterialData(
                    workingMaterial = columns.getOrElse(19) { "" },
                    plannedMaterial = columns.getOrElse(20) { "" }
                ),
                timeData = OrderTimeData(
                    finalTime = columns.getOrElse(17) { "" },
                    rides = columns.getOrElse(18) { "" }
                ),
                lifecycle = OrderLifecycleData(
                    recordState = columns.getOrElse(1) { "" },
                    status = columns.getOrElse(13) { "" }.takeIf { it.isNotBlank() }
                        ?.let { OrderStatus.fromRaw(it) } ?: OrderStatus.ZAMKNIETE,
                    rawStatus = columns.getOrElse(13) { "" },
                    sourceSheet = questionnaireSource
                )
            )
        }
    }

    /**
     * The name is kept as given, and the id is built from the prefix, the name and any extra
     * parts. Reporters pass the address, so the same name at two addresses gets two ids.
     */
    private fun buildEntityRef(prefix: String, name: String, vararg extraParts: String): EntityRef {
        return EntityRef(
            id = StableIds.entity(prefix, name, *extraParts),
            name = name
        )
    }

    /**
     * Splits on the delimiter except inside double quotes, and the quotes themselves are not kept.
     * Example: a;"b;c";x gives [a, b;c, x]. An empty line gives one empty field, and a trailing
     * delimiter adds a trailing empty field.
     */
    private fun parseDelimitedLine(line: String, delimiter: Char): List<String> {
        val result = mutableListOf<String>()
        val current = StringBuilder()
        var inQuotes = false
        var index = 0
        while (index < line.length) {
            val char = line[index]
            when {
                // This check must come before the plain quote toggle below. Otherwise a doubled
                // quote inside a quoted field would flip the state twice and lose the literal
                // quote. Example: "say ""hi""" yields say "hi".
                char == '"' && inQuotes && index + 1 < line.length && line[index + 1] == '"' -> {
                    current.append('"')
                    index++
                }

                char == '"' -> inQuotes = !inQuotes
                char == delimiter && !inQuotes -> {
                    result += current.toString()
                    current.clear()
                }

                else -> current.append(char)
            }
            index++
        }
        // The last field has no delimiter after it, so it is added here. This means the result
        // always has at least one element.
        result += current.toString()
        return result
    }

    private fun escapeJson(value: String): String {
        // Backslashes are escaped first. If the quote were escaped first, its added backslash
        // would be doubled.
        return value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace(Regex("[\\u0000-\\u001F]")) { String.format(Locale.ROOT, "\\u%04x", it.value[0].code) }
    }
}

/**
 * 30 * 1024 * 1024 = 31,457,280 bytes.
 */
private const val MAX_GUARDED_PDF_BYTES = 30 * 1024 * 1024

// ASCII "%PDF-" file header
private val PDF_MAGIC = byteArrayOf(0x25, 0x50, 0x44, 0x46, 0x2D)

private const val OFFER_AI_DRAFT_CONNECT_TIMEOUT_MS = 15_000

private const val OFFER_AI_DRAFT_READ_TIMEOUT_MS = 180_000

private const val OFFER_AI_DRAFT_TIMEOUT_MESSAGE = "AI tworzy szkic oferty dluzej niz zwykle. Zapisano slad w Zatwierdz AI; sprobuj ponownie, jesli etap nie ruszyl dalej."

/**
 * 240,000 ms is four minutes, so polling every 2,500 ms allows at most 96 checks.
 */
private const val OFFER_AI_JOB_CLIENT_TIMEOUT_MS = 240_000L

private const val OFFER_AI_JOB_POLL_INTERVAL_MS = 2_500L
