package pl.elnelor.mobile.data.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.time.Instant
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.CreateOrderSyncPayload
import pl.elnelor.mobile.data.OrderDisplayIds
import pl.elnelor.mobile.data.OrderStatus
import pl.elnelor.mobile.data.OrderType
import pl.elnelor.mobile.data.OwnershipType
import pl.elnelor.mobile.data.StableIds

class LocalDatabaseRepository(context: Context) {
    companion object

    private var helper = SystemRegistryDatabaseHelper(context.applicationContext)

    // Saves a manually entered order locally, queues its CREATE_ORDER sync action and,
    // when a backend is given, tries to send it right away.
    private fun createManualAdminOrder(
        address: String,
        description: String,
        scope: String,
        note: String,
        reportedBy: String,
        contactPhone: String,
        buildingContactsJson: String,
        priority: String,
        assignedTechnicianName: String,
        reporterMode: String,
        plannedPrice: String,
        plannedDate: String,
        createdByName: String,
        createdByRole: String,
        managerName: String,
        forwardToManager: Boolean,
        tsMode: Boolean,
        backendRepository: BackendRepository?,
        forwardToManagerNote: String,
        orderType: OrderType,
        parentOrderId: String?,
        forceInvoice: Boolean,
    ): ManualOrderSaveResult {
        val normalizedAddress = address.trim()
        val normalizedDescription = description.trim()
        val normalizedOrderTitle = normalizeManualOrderTitle(scope, normalizedDescription)
        val normalizedNote = note.trim()
        val normalizedReportedBy = reportedBy.trim()
        val normalizedContactPhone = normalizeContactPhones(contactPhone)
        val normalizedBuildingContactsJson = buildingContactsJson.trim()
        val normalizedPriority = normalizeManualPriority(priority)
        val normalizedAssignedTechnician = assignedTechnicianName.trim()
        val normalizedReporterMode = normalizeSettlementType(reporterMode)
        val normalizedPlannedPrice = plannedPrice.trim()
        val normalizedPlannedDate = plannedDate.trim()
        // A blank creator name becomes "Administrator". That name then appears in the note text
        // and in the payload.
        val normalizedCreatedByName = createdByName.trim().ifBlank { "Administrator" }
        val normalizedCreatedByRole = createdByRole.trim()
        val normalizedManagerHint = managerName.trim()
        val addressParts = parseAddressParts(normalizedAddress)
        val buildingAddressKey = buildBuildingAddressKey(addressParts, normalizedAddress)
        // Forwarding to the manager wins over an assigned technician. The triple holds the status
        // code, the raw status text and the base status code sent in the sync payload.
        val initialStatuses = when {
            forwardToManager -> Triple(
                OrderStatus.DO_SPRAWDZENIA.databaseValue,
                "PRZEKAZANE DO ZARZADCY",
                "FORWARDED_TO_MANAGER",
            )

            normalizedAssignedTechnician.isNotBlank() -> Triple(
                OrderStatus.W_TRAKCIE.databaseValue,
                "DO WYKONANIA",
                "OPEN",
            )

            else -> Triple(
                OrderStatus.NOWE.databaseValue,
                OrderStatus.NOWE.label,
                "OPEN",
            )
        }

        // These checks run before the transaction opens, so a blank address, title or reporter
        // throws IllegalArgumentException with nothing written.
        require(normalizedAddress.isNotBlank()) { "Adres nie może być pusty" }
        require(normalizedOrderTitle.isNotBlank()) { "Zakres nie może być pusty" }
        require(normalizedReportedBy.isNotBlank()) { "Pole 'kto zgłasza' nie może być puste" }

        // One timestamp feeds the id, created_at, updated_at and dateReceived, so they always
        // match. Because it is part of the id, the same form sent twice gets two different ids.
        val now = Instant.now().toString()
        val baseOrderId = StableIds.entity(
            "manual-order",
            normalizedAddress,
            normalizedOrderTitle,
            normalizedReportedBy,
            now,
        )
        // The "-ts" suffix is added at most once. A base id already ending in "-ts" or "-TS" is
        // kept as is.
        val orderId = if (tsMode && !baseOrderId.endsWith("-ts", ignoreCase = true)) {
            "$baseOrderId-ts"
        } else {
            baseOrderId
        }
        // Only "PRYWATNIE" gives a private unit. "ZARZADCA" and "WSPOLNOTA" both count as common
        // part, and any other mode is unspecified.
        val ownershipScope = when (normalizedReporterMode) {
            "ZARZADCA" -> OwnershipType.COMMON_PART.databaseValue
            "PRYWATNIE" -> OwnershipType.PRIVATE_UNIT.databaseValue
            "WSPOLNOTA" -> OwnershipType.COMMON_PART.databaseValue
            else -> OwnershipType.UNSPECIFIED.databaseValue
        }
        val isPrivateOrder = ownershipScope == OwnershipType.PRIVATE_UNIT.databaseValue
        // With note "klatka B", creator "Jan" and no role, mode "PRYWATNIE" and no technician, the
        // text is "Opis na miejscu: klatka B\nZgłoszenie dodane ręcznie przez Jan. Tryb:
        // PRYWATNIE".
        val noteText = buildString {
            if (normalizedNote.isNotBlank()) {
                append("Opis na miejscu: ")
                append(normalizedNote)
                append("\n")
            }
            append("Zgłoszenie dodane ręcznie przez ")
            append(normalizedCreatedByName)
            if (normalizedCreatedByRole.isNotBlank()) {
                append(" (")
                append(normalizedCreatedByRole)
                append(")")
            }
            append(". Tryb: ")
            append(normalizedReporterMode)
            if (normalizedAssignedTechnician.isNotBlank()) {
                append(". Przydzielono: ")
                append(normalizedAssignedTechnician)
            }
            if (forwardToManager) {
                append("\nPrzekazano do zarzadcy. Bez decyzji zarzadcy prace odplatne nie sa wykonywane.")
                if (forwardToManagerNote.isNotBlank()) {
                    append("\nKomentarz przekazania: ")
                    append(forwardToManagerNote.trim())
                }
            }
        }
        var pendingCreatePayload: CreateOrderSyncPayload? = null
        // Assigned inside the try. If the transaction throws, the exception propagates, so the
        // value is always set when read below.
        val externalOrderId: String

        // The building, users, order row, assignment and queued CREATE_ORDER action commit
        // together. If anything throws before setTransactionSuccessful, endTransaction in finally
        // rolls all of it back.
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            // Status rows are written before the order row, which refers to a status code.
            upsertStatuses(db)
            val effectiveBuilding = ensureBuildingForManualOrder(
                db = db,
                address = normalizedAddress,
                addressParts = addressParts,
                now = now,
                managerHint = normalizedManagerHint,
            )
            // Private orders drop the building's manager even when one is known. The payload then
            // marks them PRIVATE and visible only as company_internal.
            val effectiveManagerId = if (isPrivateOrder) null else effectiveBuilding.managerId
            val effectiveManagerName = if (isPrivateOrder) "" else effectiveBuilding.managerName
            externalOrderId = OrderDisplayIds.build(
                createdAt = now,
                address = normalizedAddress,
                place = normalizedNote,
                manager = effectiveManagerName,
                fallbackId = orderId,
            )
            val noteTextWithManagerWarning = buildString {
                append(noteText)
                // The reminder to fill in the building's manager is added only to non-private
                // orders, since private ones carry no manager.
                if (!isPrivateOrder && effectiveBuilding.requiresManagerCompletion) {
                    append("\nObowiązkowe uzupełnienie: kto zarządza budynkiem.")
                }
            }
            val createdByUserId = ensureOperationalUser(
                db = db,
                fullName = normalizedCreatedByName,
                roleCode = normalizedCreatedByRole.ifBlank { "ADMIN" },
            )
            val assignedTechnicianId = if (normalizedAssignedTechnician.isNotBlank()) {
                val assignedTechnicianUserId = ensureOperationalUser(
                    db = db,
                    fullName = normalizedAssignedTechnician,
                    roleCode = "TECHNICIAN",
                )
                ensureOperationalTechnician(
                    db = db,
                    userId = assignedTechnicianUserId,
                    technicianName = normalizedAssignedTechnician,
                )
            } else {
                null
            }

            // CONFLICT_REPLACE overwrites any existing row with the same order_id instead of
            // failing.
            db.insertWithOnConflict(
                "orders",
                null,
                ContentValues().apply {
                    put("order_id", orderId)
                    put("external_order_id", externalOrderId)
                    put("record_state", "LOCAL")
                    put("building_id", effectiveBuilding.buildingId)
                    put("address_snapshot", normalizedAddress)
                    put("street", addressParts.street)
                    put("building_number", addressParts.buildingNumber)
                    put("local_number", addressParts.localNumber)
                    put("manager_id", effectiveManagerId)
                    put("manager_name", effectiveManagerName)
                    putNull("reported_by_user_id")
                    put("reported_by_name", normalizedReportedBy)
                    putNull("created_by_user_id")
                    put("ownership_scope", ownershipScope)
                    put("title", normalizedOrderTitle)
                    // A blank description falls back to the title. The payload below does the
                    // same, so local and sent values agree.
                    put("description", normalizedDescription.ifBlank { normalizedOrderTitle })
                    put("findings", "")
                    put("place_details", normalizedNote)
                    put("contact_phone", normalizedContactPhone)
                    put("building_type", "")
                    put("order_category", normalizeManualOrderCategory(normalizedOrderTitle))
                    put("priority", normalizedPriority)
                    put("current_status_code", initialStatuses.first)
                    put("raw_status", initialStatuses.second)
                    put("source_type", "MANUAL_APP")
                    put("order_type", orderType.name)
                    // A null or blank parent id is stored as an empty string, never as NULL.
                    put("parent_order_id", parentOrderId?.trim().orEmpty())
                    put("force_invoice", if (forceInvoice) 1 else 0)
                    put("source_sheet", "ADMIN_FORM")
                    put("planned_start_at", normalizedPlannedDate)
                    put("planned_end_at", "")
                    put("actual_start_at", "")
                    put("actual_end_at", "")
                    put("running_time_text", "")
                    put("rides_text", "")
                    put("planned_time_text", "")
                    put("final_time_text", "")
                    put("working_material_text", "")
                    put("planned_material_text", "")
                    put("actual_material_text", "")
                    put("actual_work_text", "")
                    put("notes_text", noteTextWithManagerWarning)
                    put("reminder_text", "")
                    put("settlement_type", normalizedReporterMode)
                    put("net_price_text", normalizedPlannedPrice)
                    put("planned_net_price_text", normalizedPlannedPrice)
                    // The raw price text is kept in both text columns. Only planned_cost holds the
                    // parsed number.
                    put("planned_cost", parseMoney(normalizedPlannedPrice))
                    put("actual_cost", 0.0)
                    put("settlement_status", normalizedReporterMode)
                    put("invoice_status", "")
                    put("requires_review", 0)
                    put("conflict_flag", 0)
                    put("to_verify_flag", 0)
                    put("created_at", now)
                    put("updated_at", now)
                    put("closed_at", "")
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
            // An assignment row is written only when a technician name was given and resolved to a
            // non-blank id.
            if (!assignedTechnicianId.isNullOrBlank()) {
                saveOrderAssignment(
                    db,
                    orderId,
                    assignedTechnicianId,
                    createdByUserId,
                    now,
                    now,
                )
            }
            val resolvedBuildingBillingMode = resolveBuildingBillingMode(effectiveBuilding.emergencyBillingMode)
            val resolvedServiceChannel = resolveServiceChannel(
                reporterMode = normalizedReporterMode,
                emergencyOperator = effectiveBuilding.emergencyOperator,
                managerName = effectiveBuilding.managerName,
            )
            val resolvedBillingScope = resolveBillingScope(normalizedReporterMode, resolvedBuildingBillingMode)
            pendingCreatePayload = CreateOrderSyncPayload(
                localOrderId = orderId,
                externalOrderId = externalOrderId,
                address = normalizedAddress,
                street = addressParts.street,
                buildingNumber = addressParts.buildingNumber,
                localNumber = addressParts.localNumber,
                buildingAddressKey = buildingAddressKey,
                title = normalizedOrderTitle,
                description = normalizedDescription.ifBlank { normalizedOrderTitle },
                placeDetails = normalizedNote,
                contactPhone = normalizedContactPhone,
                buildingContacts = normalizedBuildingContactsJson,
                priority = normalizedPriority,
                assignedTechnicianName = normalizedAssignedTechnician,
                reporterMode = normalizedReporterMode,
                plannedPrice = normalizedPlannedPrice,
                plannedStartAt = normalizedPlannedDate,
                createdByName = normalizedCreatedByName,
                createdByRole = normalizedCreatedByRole,
                orderType = orderType.name,
                parentOrderId = parentOrderId?.trim().orEmpty(),
                forceInvoice = forceInvoice,
                managerName = effectiveManagerName,
                buildingId = effectiveBuilding.buildingId,
                dateReceived = now,
                clientType = if (isPrivateOrder) "PRIVATE" else "MANAGER",
                visibilityScope = if (isPrivateOrder) {
                    "company_internal"
                } else {
                    "company_internal,client_manager"
                },
                settlementType = normalizedReporterMode,
                settlementStatus = normalizedReporterMode,
                sourceType = "MANUAL_APP",
                responsibleParty = effectiveManagerId.orEmpty(),
                responsiblePartyName = effectiveManagerName,
                serviceChannel = resolvedServiceChannel,
                billingScope = resolvedBillingScope,
                buildingBillingMode = resolvedBuildingBillingMode,
                currentStatusLabel = if (forwardToManager) "Przekazane do zarzadcy" else "Otwarte",
                baseStatusCode = initialStatuses.third,
                statusNote = "",
                statusDetails = "",
                syncSource = if (forwardToManager) "android:create-forward-manager" else "android:create-order",
                outboundStatusHint = if (forwardToManager) "FORWARD_TO_MANAGER" else "",
                outboundDescription = if (forwardToManager) {
                    // The outbound description is built only when forwarding to the manager. The
                    // comment line is left out when the forwarding note is blank.
                    buildString {
                        append("Przekazanie do zarzadcy")
                        append("\nAdres: ")
                        append(normalizedAddress)
                        append("\nZglaszajacy: ")
                        append(normalizedReportedBy)
                        forwardToManagerNote.trim().takeIf { it.isNotBlank() }?.let {
                            append("\nKomentarz: ")
                            append(it)
                        }
                    }
                } else {
                    ""
                },
                remoteOrderId = null,
                syncError = "",
                syncedAt = "",
            )
            // Queued in the same transaction as the order row, so a committed local order always
            // has its CREATE_ORDER action.
            upsertPendingSyncAction(
                db = db,
                entityType = "ORDER",
                entityId = orderId,
                actionType = "CREATE_ORDER",
                payloadJson = serializeCreateOrderSyncPayload(checkNotNull(pendingCreatePayload)),
                now = now,
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }

        // Sending happens only after commit, outside the transaction. runCatching swallows any
        // failure, so a failed send still returns a result for the locally saved order.
        if (backendRepository != null) {
            runCatching {
                processPendingSyncActionsLocked(backendRepository, orderId)
            }
        }

        val readableDb = helper.readableDatabase
        // Sync status and error are read back from the database after the send attempt, so the
        // result shows whether that attempt went through.
        val syncState = resolveManualOrderSyncState(readableDb, orderId)
        return ManualOrderSaveResult(
            orderId = orderId,
            externalOrderId = externalOrderId,
            syncStatus = syncState.first,
            syncError = syncState.second,
        )
    }
}
