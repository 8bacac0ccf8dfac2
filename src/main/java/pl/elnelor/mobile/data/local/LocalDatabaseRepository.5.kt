package pl.elnelor.mobile.data.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.CreateOrderSyncPayload
import pl.elnelor.mobile.data.StableIds
import pl.elnelor.mobile.data.SubmittedOrderSyncPayload

/**
 * Keeps a queue of pending sync actions for orders in a local SQLite database and flushes it to
 * the backend.
 */
class LocalDatabaseRepository (
    context: Context,
) {
    private var helper = SystemRegistryDatabaseHelper(context)

    companion object {
        // Only one flush of the pending sync queue runs at a time.
        private val syncMutex = Mutex()
    }

    private fun upsertPendingSyncAction(
        db: SQLiteDatabase,
        entityType: String,
        entityId: String,
        actionType: String,
        payloadJson: String,
        createdAt: String,
    ) {
        // The action id is built only from entity type, entity id and action type, so the payload
        // and timestamps have no part in it.
        val actionId = StableIds.entity("pending-sync", entityType, entityId, actionType)
        // With CONFLICT_REPLACE, a row whose key conflicts is replaced whole, so queuing the same
        // action again resets it to PENDING with zero attempts and clears its error, remote ref
        // and acknowledgement.
        db.insertWithOnConflict(
            "pending_sync_actions",
            null,
            ContentValues().apply {
                put("action_id", actionId)
                put("entity_type", entityType)
                put("entity_id", entityId)
                put("action_type", actionType)
                put("payload_json", payloadJson)
                put("sync_status", "PENDING")
                put("last_error", "")
                put("attempt_count", 0)
                put("remote_ref", "")
                put("created_at", createdAt)
                // On insert the row counts as last updated when it was created.
                put("updated_at", createdAt)
                put("acknowledged_at", "")
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    private fun serializeCreateOrderSyncPayload(payload: CreateOrderSyncPayload): String {
        // Trimmed once so the CREATE_ORDER check and the stored key both use the trimmed value.
        val workflowAction = payload.workflowActionKey.trim()
        return JSONObject()
            .put("orderId", payload.orderId)
            .put("externalOrderId", payload.externalOrderId)
            .put("address", payload.address)
            .put("street", payload.street)
            .put("buildingNumber", payload.buildingNumber)
            .put("localNumber", payload.localNumber)
            .put("buildingAddressKey", payload.buildingAddressKey)
            .put("scope", payload.scope)
            .put("description", payload.description)
            .put("placeDescription", payload.placeDescription)
            .put("reportedBy", payload.reportedBy)
            .put("contactPhone", payload.contactPhone)
            .put("buildingContactsJson", payload.buildingContactsJson)
            .put("priority", payload.priority)
            .put("assignedTechnicianName", payload.assignedTechnicianName)
            .put("reporterMode", payload.reporterMode)
            .put("plannedPrice", payload.plannedPrice)
            .put("plannedDate", payload.plannedDate)
            .put("createdByName", payload.createdByName)
            .put("createdByRole", payload.createdByRole)
            .put("orderType", payload.orderType)
            .put("parentOrderId", payload.parentOrderId)
            .put("forceInvoice", payload.forceInvoice)
            .put("managerName", payload.managerName)
            .put("buildingId", payload.buildingId)
            .put("visibilityScope", payload.visibilityScope)
            .put("visibilityGroups", payload.visibilityGroups)
            .put("billingPartyType", payload.billingPartyType)
            .put("servicePartyType", payload.servicePartyType)
            .put("sourcePartyType", payload.sourcePartyType)
            .put("managerCompanyId", payload.managerCompanyId)
            .put("managerCompanyName", payload.managerCompanyName)
            .put("serviceChannel", payload.serviceChannel)
            .put("billingScope", payload.billingScope)
            .put("buildingBillingMode", payload.buildingBillingMode)
            .put("savedAt", payload.savedAt)
            .put("status", payload.status)
            .put("statusCode", payload.statusCode)
            .apply {
                // Blank optional fields are left out; the reader's optString turns a missing key
                // back into "", so blanks survive the round trip.
                if (payload.workDone.isNotBlank()) {
                    put("workDone", payload.workDone)
                }
                if (payload.completedAt.isNotBlank()) {
                    put("completedAt", payload.completedAt)
                }
                // The key is inserted into the JSON every time, so the reader's default only
                // applies to stored JSON that lacks the key.
                put("sourceApp", payload.sourceApp)
                // The plain CREATE_ORDER action is not written out.
                if (workflowAction.isNotBlank() &&
                    !workflowAction.equals("CREATE_ORDER", ignoreCase = true)
                ) {
                    put("workflowActionKey", workflowAction)
                }
                if (payload.workflowComment.isNotBlank()) {
                    put("workflowComment", payload.workflowComment)
                }
                // Null is left out, and the reader's has() check maps a missing key back to null,
                // keeping true, false and null apart.
                payload.workerApproved?.let { put("workerApproved", it) }
                if (payload.workerApprovedBy.isNotBlank()) {
                    put("workerApprovedBy", payload.workerApprovedBy)
                }
                if (payload.workerApprovedAt.isNotBlank()) {
                    put("workerApprovedAt", payload.workerApprovedAt)
                }
            }
            .toString()
    }

    /**
     * Missing keys read as "" or false, except status, statusCode and sourceApp, which get the
     * defaults given here; malformed JSON throws from the JSONObject constructor.
     */
    private fun deserializeCreateOrderSyncPayload(payloadJson: String): CreateOrderSyncPayload {
        val json = JSONObject(payloadJson)
        return CreateOrderSyncPayload(
            orderId = json.optString("orderId"),
            externalOrderId = json.optString("externalOrderId"),
            address = json.optString("address"),
            street = json.optString("street"),
            buildingNumber = json.optString("buildingNumber"),
            localNumber = json.optString("localNumber"),
            buildingAddressKey = json.optString("buildingAddressKey"),
            scope = json.optString("scope"),
            description = json.optString("description"),
            placeDescription = json.optString("placeDescription"),
            reportedBy = json.optString("reportedBy"),
            contactPhone = json.optString("contactPhone"),
            buildingContactsJson = json.optString("buildingContactsJson"),
            priority = json.optString("priority"),
            assignedTechnicianName = json.optString("assignedTechnicianName"),
            reporterMode = json.optString("reporterMode"),
            plannedPrice = json.optString("plannedPrice"),
            plannedDate = json.optString("plannedDate"),
            createdByName = json.optString("createdByName"),
            createdByRole = json.optString("createdByRole"),
            orderType = json.optString("orderType"),
            parentOrderId = json.optString("parentOrderId"),
            forceInvoice = json.optBoolean("forceInvoice", false),
            managerName = json.optString("managerName"),
            buildingId = json.optString("buildingId"),
            visibilityScope = json.optString("visibilityScope"),
            visibilityGroups = json.optString("visibilityGroups"),
            billingPartyType = json.optString("billingPartyType"),
            servicePartyType = json.optString("servicePartyType"),
            sourcePartyType = json.optString("sourcePartyType"),
            managerCompanyId = json.optString("managerCompanyId"),
            managerCompanyName = json.optString("managerCompanyName"),
            serviceChannel = json.optString("serviceChannel"),
            billingScope = json.optString("billingScope"),
            buildingBillingMode = json.optString("buildingBillingMode"),
            savedAt = json.optString("savedAt"),
            status = json.optString("status", "Otwarte"),
            statusCode = json.optString("statusCode", "OPEN"),
            workDone = json.optString("workDone"),
            completedAt = json.optString("completedAt"),
            sourceApp = json.optString("sourceApp", "android:create-order"),
            workflowActionKey = json.optString("workflowActionKey"),
            workflowComment = json.optString("workflowComment"),
            workerApproved = if (json.has("workerApproved")) json.optBoolean("workerApproved") else null,
            workerApprovedBy = json.optString("workerApprovedBy"),
            workerApprovedAt = json.optString("workerApprovedAt"),
        )
    }

    fun queueSubmittedOrderSync(payload: SubmittedOrderSyncPayload) {
        // A blank savedAt falls back to the current time as an ISO-8601 instant string.
        val createdAt = payload.savedAt.ifBlank { Instant.now().toString() }
        withLocalDatabaseRecoveryLocked {
            val db = helper.writableDatabase
            // If anything throws before setTransactionSuccessful, endTransaction rolls back, so no
            // partial row is left.
            db.beginTransaction()
            try {
                upsertPendingSyncAction(
                    db = db,
                    entityType = "ORDER",
                    entityId = payload.orderId,
                    actionType = "UPSERT_SUBMITTED_ORDER",
                    payloadJson = serializeSubmittedOrderSyncPayload(payload),
                    createdAt = createdAt,
                )
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    suspend fun flushPendingSyncActions(
        backendRepository: BackendRepository?,
        entityId: String? = null,
    ) {
        // The mutex sits in the companion object, so flushes are serialized across every instance
        // of this class. A second caller suspends until the first flush ends rather than skipping.
        syncMutex.withLock {
            processPendingSyncActionsLocked(
                backendRepository = backendRepository,
                entityId = entityId,
            )
        }
    }

    fun resolveSubmittedOrderSyncState(orderId: String): Pair<ManualOrderSyncState, String> {
        // Reads without the flush mutex, so the state returned can change as soon as a flush
        // running at the same time finishes.
        val db = helper.readableDatabase
        return resolvePendingSyncState(
            db = db,
            entityType = "ORDER",
            entityId = orderId,
            actionType = "UPSERT_SUBMITTED_ORDER",
        )
    }

}
