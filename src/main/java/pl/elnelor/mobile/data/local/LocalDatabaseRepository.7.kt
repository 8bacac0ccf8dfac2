package pl.elnelor.mobile.data.local

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.time.Instant
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.Order
import pl.elnelor.mobile.data.OrderType
import pl.elnelor.mobile.data.StableIds

class LocalDatabaseRepository {

    private fun loadPendingSyncActions(db: SQLiteDatabase, entityId: String?): List<PendingSyncActionRecord> {
        val selectionParts = mutableListOf<String>()
        val selectionArgs = mutableListOf<String>()
        // FAILED and SENDING actions are returned too, so interrupted and failed sends are picked
        // up again; CONFIRMED ones are never returned.
        selectionParts.add("sync_status != ?")
        selectionArgs.add("CONFIRMED")
        // A null or blank id returns the actions of every entity.
        if (!entityId.isNullOrBlank()) {
            selectionParts.add("entity_id = ?")
            selectionArgs.add(entityId)
        }

        val rows = mutableListOf<PendingSyncActionRecord>()
        db.query(
            "pending_sync_actions",
            arrayOf("action_id", "entity_type", "entity_id", "action_type", "payload_json", "sync_status", "last_error", "attempt_count", "remote_ref", "created_at", "updated_at", "acknowledged_at"),
            selectionParts.joinToString(" AND "),
            selectionArgs.toTypedArray(),
            null,
            null,
            "created_at ASC, updated_at ASC"
        ).use { cursor ->
            while (cursor.moveToNext()) {
                rows.add(
                    PendingSyncActionRecord(
                        actionId = cursor.getStringByName("action_id").orEmpty(),
                        entityType = cursor.getStringByName("entity_type").orEmpty(),
                        entityId = cursor.getStringByName("entity_id").orEmpty(),
                        actionType = cursor.getStringByName("action_type").orEmpty(),
                        payloadJson = cursor.getStringByName("payload_json").orEmpty(),
                        syncStatus = cursor.getStringByName("sync_status").orEmpty(),
                        lastError = cursor.getStringByName("last_error").orEmpty(),
                        attemptCount = cursor.getInt(cursor.getColumnIndexOrThrow("attempt_count")),
                        remoteRef = cursor.getStringByName("remote_ref").orEmpty(),
                        createdAt = cursor.getStringByName("created_at").orEmpty(),
                        updatedAt = cursor.getStringByName("updated_at").orEmpty(),
                        acknowledgedAt = cursor.getStringByName("acknowledged_at").orEmpty()
                    )
                )
            }
        }
        return rows
    }

    private fun markPendingSyncActionSending(db: SQLiteDatabase, action: PendingSyncActionRecord, updatedAt: String) {
        val values = ContentValues().apply {
            put("sync_status", "SENDING")
            // Starting a send clears the error from any earlier failed attempt.
            put("last_error", "")
            // The count comes from the record passed in, not from the table, so a record with
            // attemptCount 2 stores 3.
            put("attempt_count", action.attemptCount + 1)
            put("updated_at", updatedAt)
        }
        db.update("pending_sync_actions", values, "action_id = ?", arrayOf(action.actionId))
    }

    private fun markPendingSyncActionConfirmed(db: SQLiteDatabase, actionId: String, remoteRef: String?, updatedAt: String) {
        val values = ContentValues().apply {
            put("sync_status", "CONFIRMED")
            put("last_error", "")
            put("remote_ref", remoteRef)
            put("updated_at", updatedAt)
            // The confirmation time is the same value as the update time.
            put("acknowledged_at", updatedAt)
        }
        db.update("pending_sync_actions", values, "action_id = ?", arrayOf(actionId))
    }

    private fun markPendingSyncActionFailed(db: SQLiteDatabase, actionId: String, lastError: String?) {
        // This takes its own timestamp, and attempt_count is left as it was set when sending
        // began.
        val updatedAt = Instant.now().toString()
        val values = ContentValues().apply {
            put("sync_status", "FAILED")
            put("last_error", lastError)
            put("updated_at", updatedAt)
        }
        db.update("pending_sync_actions", values, "action_id = ?", arrayOf(actionId))
    }

    private fun markOrderServerConfirmed(db: SQLiteDatabase, orderId: String, updatedAt: String) {
        val values = ContentValues().apply {
            // resolvePendingSyncState falls back to this state when an order has no sync action.
            put("record_state", "SERVER")
            put("updated_at", updatedAt)
        }
        db.update("orders", values, "order_id = ?", arrayOf(orderId))
    }

    private fun resolveManualOrderSyncState(db: SQLiteDatabase, orderId: String): Pair<ManualOrderSyncState, String?> {
        // Manual orders are tracked through their ORDER / CREATE_ORDER action.
        return resolvePendingSyncState(db, "ORDER", orderId, "CREATE_ORDER")
    }

    private fun resolvePendingSyncState(
        db: SQLiteDatabase,
        entityType: String,
        entityId: String,
        actionType: String
    ): Pair<ManualOrderSyncState, String?> {
        // The most recently updated action decides the state; orders.record_state is consulted
        // only when no such action exists.
        db.query(
            "pending_sync_actions",
            arrayOf("sync_status", "last_error"),
            "entity_type = ? AND entity_id = ? AND action_type = ?",
            arrayOf(entityType, entityId, actionType),
            null,
            null,
            "updated_at DESC",
            "1"
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                val syncStatus = cursor.getStringByName("sync_status").orEmpty()
                // A blank stored error is reported as null, so callers get either a real message
                // or nothing.
                val lastError = cursor.getStringByName("last_error")?.takeIf { it.isNotBlank() }
                // Any status other than the three named ones, such as a queued action, counts as
                // LOCAL but still carries its last error.
                return when (syncStatus) {
                    "CONFIRMED" -> ManualOrderSyncState.SERVER to null
                    "FAILED" -> ManualOrderSyncState.ERROR to lastError
                    "SENDING" -> ManualOrderSyncState.SENDING to null
                    else -> ManualOrderSyncState.LOCAL to lastError
                }
            }
        }

        db.query(
            "orders",
            arrayOf("record_state"),
            "order_id = ?",
            arrayOf(entityId),
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                val recordState = cursor.getStringByName("record_state").orEmpty()
                if (recordState == "SERVER") {
                    return ManualOrderSyncState.SERVER to null
                }
            }
        }

        return ManualOrderSyncState.LOCAL to null
    }

    private fun ensureBuildingForManualOrder(
        db: SQLiteDatabase,
        address: String,
        addressParts: AddressParts,
        timestamp: String,
        managerName: String = ""
    ): ManualBuildingLink {
        val street = addressParts.street.trim()
        val buildingNumber = addressParts.buildingNumber.trim()
        val normalizedManagerName = managerName.trim()
        val hasSplitAddress = street.isNotBlank() && buildingNumber.isNotBlank()
        // A split address needs both street and number; "Długa" and "5" give "Długa 5". Otherwise
        // the raw address is used untrimmed.
        val normalizedAddress = if (hasSplitAddress) {
            "$street $buildingNumber".trim()
        } else {
            address
        }

        // Lookup is by street and number when both are known, else by the full address; only the
        // newest match is used.
        db.query(
            "buildings",
            arrayOf("building_id", "manager_id", "manager_name", "emergency_operator", "emergency_billing_mode"),
            if (hasSplitAddress) "street = ? AND building_number = ?" else "address_full = ?",
            if (hasSplitAddress) arrayOf(street, buildingNumber) else arrayOf(normalizedAddress),
            null,
            null,
            "updated_at DESC, created_at DESC",
            "1"
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                // Columns are read by position, so these indexes must follow the projection order:
                // 0 building_id, 1 manager_id, 2 manager_name, 3 emergency_operator, 4
                // emergency_billing_mode.
                val existingManagerName = cursor.getString(2).orEmpty()
                val resolvedManagerName = existingManagerName.ifBlank { normalizedManagerName }
                val existingManagerId = cursor.getString(1)?.takeIf { it.isNotBlank() }
                // An existing manager id is kept; otherwise one is derived from the resolved name,
                // and it stays null when the name is blank.
                val resolvedManagerId = existingManagerId
                    ?: resolvedManagerName.takeIf { it.isNotBlank() }?.let { StableIds.entity("manager", it) }
                // The stored manager is only filled in when the building has none; a non-blank
                // stored name always wins over the one passed in.
                if (existingManagerName.isBlank() && resolvedManagerName.isNotBlank()) {
                    val values = ContentValues().apply {
                        put("manager_id", resolvedManagerId)
                        put("manager_name", resolvedManagerName)
                        put("administrator_name", resolvedManagerName)
                        put("updated_at", timestamp)
                    }
                    db.update("buildings", values, "building_id = ?", arrayOf(cursor.getString(0).orEmpty()))
                    upsertManager(db, resolvedManagerId.orEmpty(), resolvedManagerName)
                }
                return ManualBuildingLink(
                    buildingId = cursor.getString(0).orEmpty(),
                    managerId = resolvedManagerId,
                    managerName = resolvedManagerName,
                    emergencyOperator = cursor.getString(3).orEmpty(),
                    emergencyBillingMode = cursor.getString(4).orEmpty(),
                    isUnknownManager = resolvedManagerName.isBlank()
                )
            }
        }

        // Without both street and number, the whole address fills both key parts, e.g. ("Długa 5",
        // "Długa 5").
        val fallbackBuildingId = StableIds.entity(
            "building",
            street.ifBlank { normalizedAddress },
            buildingNumber.ifBlank { normalizedAddress }
        )
        buildString {
            append("Automatycznie dodano z ręcznego zlecenia.")
            append("\nWymagane uzupełnienie: kto zarządza budynkiem.")
        }
        val managerId = normalizedManagerName
            .takeIf { it.isNotBlank() }
            ?.let { StableIds.entity("manager", it) }
        // The manager row is written before the building that refers to it.
        if (!managerId.isNullOrBlank()) {
            upsertManager(db, managerId, normalizedManagerName)
        }
        val buildingValues = ContentValues().apply {
            put("building_id", fallbackBuildingId)
            put("lp", "")
            put("address_full", normalizedAddress)
            put("street", street)
            put("building_number", buildingNumber)
            put("local_number", "")
            put("city", "")
            put("postal_code", "")
            if (managerId.isNullOrBlank()) putNull("manager_id") else put("manager_id", managerId)
            put("manager_name", normalizedManagerName)
            put("branch", "")
            put("custom_name", "")
            put("administrator_name", normalizedManagerName)
            put("emergency_operator", "")
            put("emergency_billing_mode", "")
            put("building_type", "")
            put("active_status", 1)
            put(
                "notes",
                if (normalizedManagerName.isBlank()) {
                    "Automatycznie dodano z recznego zlecenia.\nWymagane uzupelnienie: kto zarzadza budynkiem."
                } else {
                    "Automatycznie dodano z recznego zlecenia."
                }
            )
            put("created_at", timestamp)
            put("updated_at", timestamp)
        }
        // CONFLICT_REPLACE overwrites any row that already has this building_id, even one the
        // lookup above did not match on address.
        db.insertWithOnConflict("buildings", null, buildingValues, SQLiteDatabase.CONFLICT_REPLACE)
        return ManualBuildingLink(
            buildingId = fallbackBuildingId,
            managerId = managerId,
            managerName = normalizedManagerName,
            emergencyOperator = "",
            emergencyBillingMode = "",
            isUnknownManager = normalizedManagerName.isBlank()
        )
    }

    /**
     * Creates a follow-up order linked to the parent and returns its id. The problem text falls
     * back to the address when the parent has no issue description.
     */
    suspend fun createFollowUpOrder(parent: OpenOrderItem): String {
        return createManualAdminOrder(
            address = parent.address,
            problem = "Naprawa: ${parent.issueDescription.ifBlank { parent.address }}",
            description = parent.issueDescription,
            orderType = "Zlecenie wynikowe",
            reporterName = parent.reporter,
            contactPhone = parent.contactPhone,
            priority = parent.priority,
            scheduledDate = "",
            settlementType = parent.settlementType,
            technicianName = "",
            notes = "",
            managerName = "System",
            createdByRole = "ADMIN",
            orderType2 = OrderType.WYNIKOWE,
            parentOrderId = parent.systemId,
            requiresInvoice = requiresInvoice(Order("", "", "", normalizeSettlementType(parent.settlementType), false, ""))
        ).orderId
    }
}
