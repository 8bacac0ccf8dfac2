package pl.elnelor.mobile.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

class BackendRepository(private val baseUrl: String) {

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
        val urlString = "$baseUrl$BETA_APP_REQUEST_INTAKE"
        val traceId = "beta-wf-${UUID.randomUUID()}"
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

    fun deleteOrder(
        orderId: String,
        deletedBy: String,
        deletedByRole: String,
        externalOrderId: String = "",
        reason: String = ""
    ) {
        val authRole = normalizeApiRole(deletedByRole)
        val encodedOrderId = URLEncoder.encode(orderId, StandardCharsets.UTF_8.name())
        val encodedExternalOrderId = URLEncoder.encode(externalOrderId, StandardCharsets.UTF_8.name())
        val encodedDeletedBy = URLEncoder.encode(deletedBy, StandardCharsets.UTF_8.name())
        val encodedDeletedByRole = URLEncoder.encode(deletedByRole, StandardCharsets.UTF_8.name())
        val encodedReason = URLEncoder.encode(reason, StandardCharsets.UTF_8.name())
        val urlString = buildString {
            append("$baseUrl/api/order-item?orderId=")
            append(encodedOrderId)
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
            val responseJson = parseResponseObject(connection, "Nie udało się usunąć zlecenia z serwera")
            diagnosticsResponse("DELETE", urlString, startedAt, connection.responseCode, responseJson.toString(), details)
        } catch (throwable: Throwable) {
            diagnosticsFailure("DELETE", urlString, startedAt, throwable, details)
            throw throwable
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val BETA_APP_REQUEST_INTAKE = "/api/app-request-intake"
        const val APP_VERSION_NAME = "0.1.1225-parking-session-token"
        const val APP_VERSION_CODE = 1225
    }
}
