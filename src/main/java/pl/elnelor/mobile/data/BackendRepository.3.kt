package pl.elnelor.mobile.data

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class BackendRepository(private val baseUrl: String) {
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
        connection.setRequestProperty("X-User-Role", payload.updatedByRole.ifBlank { payload.createdByRole })
        connection.setRequestProperty("Authorization", "Bearer role:${payload.updatedByRole.ifBlank { payload.createdByRole }}")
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
}
