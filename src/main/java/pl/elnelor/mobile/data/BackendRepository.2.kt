package pl.elnelor.mobile.data

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class BackendRepository(private val baseUrl: String) {

    private companion object {
        private const val DEFAULT_CONNECT_TIMEOUT_MS = 10_000
        private const val DEFAULT_READ_TIMEOUT_MS = 10_000
    }

    // Builds the order JSON, posts it to the server and reads back the accepted order.
    fun submitCreateOrder(payload: CreateOrderSyncPayload): CreateOrderSyncResponse {
        val url = "$baseUrl/api/order-item"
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
            setRequestProperty("X-User-Role", payload.createdByRole)
            setRequestProperty("Authorization", "Bearer role:${payload.createdByRole}")
        }
        val safeWorkflowActionKey = payload.workflowActionKey.trim()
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
            payload.workerApproved?.let { put("workerApproved", it) }
            if (payload.workerApprovedBy.isNotBlank()) put("workerApprovedBy", payload.workerApprovedBy)
            if (payload.workerApprovedAt.isNotBlank()) put("workerApprovedAt", payload.workerApprovedAt)
        }.toString()

        try {
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            val json = parseResponseObject(connection, "Nie udało się wysłać zlecenia na serwer")

            val result = CreateOrderSyncResponse(
                status = json.optString("status"),
                orderId = json.optString("orderId"),
                externalOrderId = json.optString("externalOrderId"),
                fileName = json.optString("fileName"),
                acceptedAt = json.optString("acceptedAt")
            )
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

}
