package pl.elnelor.mobile.data.local

import java.time.Instant
import org.json.JSONException
import org.json.JSONObject
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.SubmittedOrderSyncPayload

class LocalDatabaseRepository {
    private lateinit var helper: SystemRegistryDatabaseHelper

    /**
     * Builds the JSON stored as an UPSERT_SUBMITTED_ORDER action payload.
     * deserializeSubmittedOrderSyncPayload must read back every key written here.
     */
    private fun serializeSubmittedOrderSyncPayload(payload: SubmittedOrderSyncPayload): String =
        JSONObject().apply {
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
            // Blank optional strings are not written at all. The reader turns any missing key back
            // into an empty string, so omitting them loses nothing on the round trip.
            if (payload.visibilityScope.isNotBlank()) put("visibilityScope", payload.visibilityScope)
            if (payload.visibilityGroups.isNotBlank()) put("visibilityGroups", payload.visibilityGroups)
            if (payload.billingPartyType.isNotBlank()) put("billingPartyType", payload.billingPartyType)
            if (payload.servicePartyType.isNotBlank()) put("servicePartyType", payload.servicePartyType)
            if (payload.sourcePartyType.isNotBlank()) put("sourcePartyType", payload.sourcePartyType)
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
            if (payload.sourceApp.isNotBlank()) put("sourceApp", payload.sourceApp)
            if (payload.workflowActionKey.isNotBlank()) put("workflowActionKey", payload.workflowActionKey)
            if (payload.workflowComment.isNotBlank()) put("workflowComment", payload.workflowComment)
            if (payload.statusCode.isNotBlank()) put("statusCode", payload.statusCode)
            // Null approval flags are left out rather than written as false, so the reader's has()
            // check can restore null and the unset state stays separate from an explicit false.
            payload.workerApproved?.let { put("workerApproved", it) }
            if (payload.workerApprovedBy.isNotBlank()) put("workerApprovedBy", payload.workerApprovedBy)
            if (payload.workerApprovedAt.isNotBlank()) put("workerApprovedAt", payload.workerApprovedAt)
            payload.managerApproved?.let { put("managerApproved", it) }
            if (payload.managerApprovedBy.isNotBlank()) put("managerApprovedBy", payload.managerApprovedBy)
            if (payload.managerApprovedAt.isNotBlank()) put("managerApprovedAt", payload.managerApprovedAt)
            payload.adminApproved?.let { put("adminApproved", it) }
            if (payload.adminApprovedBy.isNotBlank()) put("adminApprovedBy", payload.adminApprovedBy)
            if (payload.adminApprovedAt.isNotBlank()) put("adminApprovedAt", payload.adminApprovedAt)
        }.toString()

    /**
     * Invalid JSON throws here. In the sync loop that exception is caught by runCatching, and the
     * action is marked failed instead of aborting the batch.
     */
    @Throws(JSONException::class)
    private fun deserializeSubmittedOrderSyncPayload(payloadJson: String): SubmittedOrderSyncPayload {
        val payload = JSONObject(payloadJson)
        // A missing key comes back from optString as an empty string. Omitted blank fields
        // therefore read back as the same blank value, and missing booleans read back as false or
        // null as handled below.
        return SubmittedOrderSyncPayload(
            orderId = payload.optString("orderId"),
            externalOrderId = payload.optString("externalOrderId"),
            address = payload.optString("address"),
            scope = payload.optString("scope"),
            description = payload.optString("description"),
            placeDescription = payload.optString("placeDescription"),
            reportedBy = payload.optString("reportedBy"),
            contactPhone = payload.optString("contactPhone"),
            priority = payload.optString("priority"),
            assignedTechnicianName = payload.optString("assignedTechnicianName"),
            reporterMode = payload.optString("reporterMode"),
            plannedPrice = payload.optString("plannedPrice"),
            plannedDate = payload.optString("plannedDate"),
            createdByName = payload.optString("createdByName"),
            createdByRole = payload.optString("createdByRole"),
            orderType = payload.optString("orderType"),
            parentOrderId = payload.optString("parentOrderId"),
            forceInvoice = payload.optBoolean("forceInvoice", false),
            managerName = payload.optString("managerName"),
            buildingId = payload.optString("buildingId"),
            status = payload.optString("status"),
            workDone = payload.optString("workDone"),
            workingTime = payload.optString("workingTime"),
            material = payload.optString("material"),
            cashCollected = payload.optString("cashCollected"),
            invoiceData = payload.optString("invoiceData"),
            photosInfo = payload.optString("photosInfo"),
            notesText = payload.optString("notesText"),
            completedAt = payload.optString("completedAt"),
            reviewPath = payload.optString("reviewPath"),
            updatedByName = payload.optString("updatedByName"),
            updatedByRole = payload.optString("updatedByRole"),
            savedAt = payload.optString("savedAt"),
            sourceApp = payload.optString("sourceApp"),
            workflowActionKey = payload.optString("workflowActionKey"),
            workflowComment = payload.optString("workflowComment"),
            statusCode = payload.optString("statusCode"),
            workerApproved = if (payload.has("workerApproved")) payload.optBoolean("workerApproved") else null,
            workerApprovedBy = payload.optString("workerApprovedBy"),
            workerApprovedAt = payload.optString("workerApprovedAt"),
            managerApproved = if (payload.has("managerApproved")) payload.optBoolean("managerApproved") else null,
            managerApprovedBy = payload.optString("managerApprovedBy"),
            managerApprovedAt = payload.optString("managerApprovedAt"),
            adminApproved = if (payload.has("adminApproved")) payload.optBoolean("adminApproved") else null,
            adminApprovedBy = payload.optString("adminApprovedBy"),
            adminApprovedAt = payload.optString("adminApprovedAt"),
            visibilityScope = payload.optString("visibilityScope"),
            visibilityGroups = payload.optString("visibilityGroups"),
            billingPartyType = payload.optString("billingPartyType"),
            servicePartyType = payload.optString("servicePartyType"),
            sourcePartyType = payload.optString("sourcePartyType")
        )
    }

    // Sends each queued sync action to the backend and records whether it was confirmed or failed.
    private fun processPendingSyncActionsLocked(
        backendRepository: BackendRepository,
        entityId: String? = null
    ) {
        val db = helper.readableDatabase
        val actions = loadPendingSyncActions(db, entityId)
        // An empty queue leaves the database untouched, so no action is marked sending.
        if (actions.isEmpty()) return

        actions.forEach { action ->
            val sendingAt = Instant.now().toString()
            // Each action is marked as sending, with its own timestamp, before the backend call. A
            // crash mid-call therefore leaves the row in the sending state rather than still
            // pending.
            helper.writableDatabase.apply { markPendingSyncActionSending(this, action, sendingAt) }

            // Any exception, including a bad payload or a backend error, marks only this action
            // failed. The loop then carries on with the remaining actions. If the exception has no
            // message, the fixed fallback text is stored instead.
            runCatching {
                when (action.actionType) {
                    "CREATE_ORDER" -> {
                        val response = backendRepository.submitCreateOrder(deserializeCreateOrderSyncPayload(action.payloadJson))
                        // If the backend returns a blank acceptedAt, the local current time is
                        // used as the acknowledgement time instead.
                        val acknowledgedAt = response.acceptedAt.ifBlank { Instant.now().toString() }
                        // The queued action and its order are both marked confirmed with the same
                        // acknowledgement time. This keeps the queue row and the order row
                        // consistent with each other.
                        helper.writableDatabase.apply {
                            markPendingSyncActionConfirmed(this, action.actionId, response.fileName, acknowledgedAt)
                            markOrderServerConfirmed(this, action.entityId, acknowledgedAt)
                        }
                    }

                    "UPSERT_SUBMITTED_ORDER" -> {
                        val response = backendRepository.submitSubmittedOrderSync(deserializeSubmittedOrderSyncPayload(action.payloadJson))
                        val acknowledgedAt = response.acceptedAt.ifBlank { Instant.now().toString() }
                        helper.writableDatabase.apply {
                            markPendingSyncActionConfirmed(this, action.actionId, response.fileName, acknowledgedAt)
                            markOrderServerConfirmed(this, action.entityId, acknowledgedAt)
                        }
                    }

                    else -> {
                        helper.writableDatabase.apply {
                            markPendingSyncActionFailed(this, action.actionId, "Nieobslugiwany typ akcji sync")
                        }
                    }
                }
            }.onFailure { throwable ->
                helper.writableDatabase.apply {
                    markPendingSyncActionFailed(
                        this,
                        action.actionId,
                        throwable.message ?: "Nie udalo sie wyslac zmiany na serwer"
                    )
                }
            }
        }
    }

}
