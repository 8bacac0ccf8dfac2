package pl.elnelor.mobile.data.local

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import pl.elnelor.mobile.data.CompletedOrderItem
import pl.elnelor.mobile.data.OrderStatus
import pl.elnelor.mobile.data.ReviewItem
import pl.elnelor.mobile.data.StableIds

class LocalDatabaseRepository {

    /**
     * Looked up here by buildBuildingMapKey(address, managerId) and never written in this class.
     */
    private val buildingIdMap: MutableMap<String, String> = mutableMapOf()

    private fun upsertCompletedOrders(
        db: SQLiteDatabase,
        orders: List<CompletedOrderItem>
    ) {
        // The manager and reporter rows are written before the order that refers to them.
        orders.forEach { order ->
            upsertManager(
                db = db,
                managerId = order.identifiers.managerId,
                managerName = order.responsibility.manager.name
            )

            upsertUser(
                db = db,
                userId = order.identifiers.reporterId,
                fullName = order.responsibility.reporter.name,
                phone = order.requestData.contactPhone,
                roleCode = "REPORTER"
            )
            val parsedAddress = parseAddressParts(order.address, order.place)

            // The key combines the raw address and the manager id, so the same address under a
            // different manager resolves separately. An absent key gives null.
            val resolvedBuildingId = buildingIdMap[
                buildBuildingMapKey(order.address, order.identifiers.managerId)
            ]

            // A missing building id is only logged. The order is still written with a null
            // building_id.
            if (resolvedBuildingId == null) {
                Log.w(
                    "LocalDatabaseRepository",
                    "Nie znaleziono building_id dla wykonanego zlecenia orderId=${order.id}, address='${order.address}', managerId='${order.identifiers.managerId}'"
                )
            }

            val values = ContentValues().apply {
                put("order_id", order.systemId)
                put("external_order_id", order.id)
                put("record_state", order.lifecycle.recordState)
                put("building_id", resolvedBuildingId)
                put("address_snapshot", order.address)
                put("street", parsedAddress.street)
                put("building_number", parsedAddress.buildingNumber)
                put("local_number", parsedAddress.localNumber)

                put("manager_id", order.identifiers.managerId)
                put("manager_name", order.responsibility.manager.name)

                put("reported_by_user_id", order.identifiers.reporterId)
                put("reported_by_name", order.responsibility.reporter.name)

                // The reporter is also recorded as the creator of an imported order.
                put("created_by_user_id", order.identifiers.reporterId)

                put("ownership_scope", order.responsibility.ownershipType.databaseValue)

                put("title", order.issueDescription)
                put("description", order.issueDescription)
                put("findings", order.requestData.findings)
                put("place_details", order.place)

                put("contact_phone", order.requestData.contactPhone)
                put("building_type", order.requestData.buildingType)
                put("order_category", order.requestData.buildingType)

                put("priority", "")

                put("current_status_code", order.lifecycle.status.databaseValue)
                // A blank raw status is replaced by the label of the parsed status.
                put(
                    "raw_status",
                    order.lifecycle.rawStatus.ifBlank { order.lifecycle.status.label }
                )

                put("source_type", "IMPORT_EXCEL")
                put("order_type", "POGOTOWIE")
                put("parent_order_id", "")
                put("force_invoice", 0)
                put("source_sheet", order.sourceSheet)
                put("visibility_scope", order.visibilityScope)

                put("planned_start_at", "")
                put("planned_end_at", "")

                put("actual_start_at", order.reportedAt)
                put("actual_end_at", order.completedAt)

                put("running_time_text", "")
                put("rides_text", "")
                put("planned_time_text", order.timeData.plannedTime)
                put("final_time_text", order.finalTime)

                put("working_material_text", "")
                put("planned_material_text", order.materialData.plannedMaterial)
                put("actual_material_text", order.finalMaterial)

                put("actual_work_text", order.actualWork)
                put("notes_text", order.notes)
                put("reminder_text", "")

                put("settlement_type", normalizeSettlementType(order.settlementType))
                put("net_price_text", order.netPrice)
                put("planned_net_price_text", order.valuationData.plannedNetPrice)
                // The text is kept as given alongside the parsed amount in planned_cost.
                put("planned_cost", parseMoney(order.valuationData.plannedNetPrice))
                put("actual_cost", parseMoney(order.netPrice))
                put("settlement_status", normalizeSettlementType(order.settlementType))
                put("invoice_status", "")

                // requires_review and to_verify_flag are both set only for DO_SPRAWDZENIA.
                put("requires_review", if (order.lifecycle.status == OrderStatus.DO_SPRAWDZENIA) 1 else 0)
                put("conflict_flag", 0)
                put("to_verify_flag", if (order.lifecycle.status == OrderStatus.DO_SPRAWDZENIA) 1 else 0)

                put("created_at", order.reportedAt)
                // If completedAt is blank, the report time stands in as the last update.
                put("updated_at", order.completedAt.ifBlank { order.reportedAt })
                put("closed_at", order.completedAt)
                put("reopened_at", order.reopenedAt)
                put("reopen_count", order.reopenCount)

                put("workflow_status_code", order.lifecycle.workflowStatusCode)
                put("worker_approved", if (order.lifecycle.workerApproved) 1 else 0)
                put("worker_approved_by", order.lifecycle.workerApprovedBy)
                put("worker_approved_at", order.lifecycle.workerApprovedAt)
                put("manager_approved", if (order.lifecycle.managerApproved) 1 else 0)
                put("manager_approved_by", order.lifecycle.managerApprovedBy)
                put("manager_approved_at", order.lifecycle.managerApprovedAt)
                put("admin_approved", if (order.lifecycle.adminApproved) 1 else 0)
                put("admin_approved_by", order.lifecycle.adminApprovedBy)
                put("admin_approved_at", order.lifecycle.adminApprovedAt)
                put("invoice_approved", if (order.lifecycle.invoiceApproved) 1 else 0)
                put("invoice_approved_by", order.lifecycle.invoiceApprovedBy)
                put("invoice_approved_at", order.lifecycle.invoiceApprovedAt)
                put("workflow_history_json", order.lifecycle.workflowHistoryJson)
            }

            // REPLACE deletes any row that clashes on a unique key and inserts this one, so a
            // re-imported order loses every earlier column value, including approvals, in favour
            // of these values.
            db.insertWithOnConflict(
                "orders",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
            )
        }
    }

    private fun upsertReviewItems(
        db: SQLiteDatabase,
        items: List<ReviewItem>
    ) {
        // Read once before the loop. Hidden items are skipped, not deleted, so a row already
        // cached under that file name stays.
        val hiddenFileNames = hiddenReviewFileNames()

        items.forEach { item ->
            if (item.fileName in hiddenFileNames) return@forEach

            val values = ContentValues().apply {
                put("file_name", item.fileName)
                put("type", item.type)
                put("status", item.status)
                put("saved_at", item.savedAt)
                put("order_id", item.orderId)
                put("address", item.address)
                put("submitted_by", item.submittedBy)
                put("submitted_role", item.submittedRole)
                put("working_time", item.workingTime)
                put("material", item.material)
                put("findings", item.findings)
                put("work_done", item.workDone)
                put("cash_collected", item.cashCollected)
                put("invoice_data", item.invoiceData)
                put("photos_info", item.photosInfo)
            }

            db.insertWithOnConflict(
                "review_items_cache",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
            )
        }
    }

    private fun upsertManager(
        db: SQLiteDatabase,
        managerId: String,
        managerName: String
    ) {
        // One of the two is enough. A blank id falls back to an id derived from the name, and a
        // blank name gets a placeholder.
        if (managerId.isBlank() && managerName.isBlank()) return

        val values = ContentValues().apply {
            put("manager_id", managerId.ifBlank { StableIds.entity("manager", managerName) })
            put("manager_name", managerName.ifBlank { "Nieustalony zarządca" })
            put("manager_type", "")
            put("tax_id", "")
            put("contact_email", "")
            put("contact_phone", "")
            put("notes", "")
            put("active_status", 1)
        }

        // Because REPLACE rewrites the whole row, the empty contact, tax and notes values here
        // overwrite anything stored earlier for the same manager, and this runs once per order.
        db.insertWithOnConflict(
            "managers",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    private fun upsertUser(
        db: SQLiteDatabase,
        userId: String,
        fullName: String,
        phone: String,
        roleCode: String
    ) {
        // Only the id and the name are checked. A blank phone is stored as given.
        if (userId.isBlank() && fullName.isBlank()) return

        val values = ContentValues().apply {
            // The fallback user_id also uses the phone, but the fallback login uses only the name,
            // so two people with one name and different phones share a login.
            put("user_id", userId.ifBlank { StableIds.entity("user", fullName, phone) })
            put("login", userId.ifBlank { StableIds.entity("login", fullName) })
            put("full_name", fullName.ifBlank { "Nieustalony użytkownik" })
            put("email", "")
            put("phone", phone)
            put("role_code", roleCode)
            put("active_status", 1)
            put("created_at", "")
            put("updated_at", "")
        }


        // Whole-row REPLACE: email, created_at and updated_at go back to empty and role_code takes
        // the value passed here on every call.
        db.insertWithOnConflict(
            "users",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        )

    }
}
