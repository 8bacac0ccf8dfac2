package pl.elnelor.mobile.data.local

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.OrderStatus

class LocalDatabaseRepository {
    private val buildingIdMap: Map<String, String>

    /**
     * Writes open orders into the local database, resolving each order's building
     * and approval state. Orders listed as forcibly closed are stored as closed.
     */
    private fun upsertOpenOrders(db: SQLiteDatabase, orders: List<OpenOrderItem>) {
        // Read once before the loop, so every order in this batch is checked against the same set.
        val forcedClosedIds = forcedClosedOrderIds()
        orders.forEach { order ->
            upsertManager(db, order.identifiers.managerId, order.manager)
            upsertUser(db, order.identifiers.reporterId, order.reporter, order.contactPhone, "REPORTER")
            val isForcedClosed = forcedClosedIds.contains(order.systemId)
            val parsedAddress = parseAddressParts(order.address, order.place)

            val bmKey = buildBuildingMapKey(order.address, order.identifiers.managerId)
            val cachedBuildingId = buildingIdMap[bmKey]
            // A missing building mapping only logs; the order is still stored, with a null
            // building_id.
            if (cachedBuildingId == null) {
                Log.w("LocalDatabaseRepository", "Nie znaleziono building_id dla otwartego zlecenia orderId=${order.id}, address='${order.address}', managerId='${order.identifiers.managerId}'")
            }

            val values = ContentValues().apply {
                put("order_id", order.systemId)
                put("external_order_id", order.id)
                put("record_state", order.recordState)
                put("building_id", cachedBuildingId)
                put("address_snapshot", order.address)
                put("street", parsedAddress.street)
                put("building_number", parsedAddress.buildingNumber)
                put("local_number", parsedAddress.localNumber)
                put("manager_id", order.identifiers.managerId)
                put("manager_name", order.manager)
                put("reported_by_user_id", order.identifiers.reporterId)
                put("reported_by_name", order.reporter)
                // The reporter is also recorded as the creator.
                put("created_by_user_id", order.identifiers.reporterId)
                put("ownership_scope", order.responsibility.ownershipType.databaseValue)
                put("title", order.issueDescription)
                put("description", order.issueDescription)
                put("findings", order.findings)
                put("place_details", order.place)
                put("contact_phone", order.contactPhone)
                put("building_type", order.buildingType)
                put("order_category", order.buildingType)
                put("priority", order.priority)
                // The forced-closed list wins over the imported status, in both the status code
                // and the raw label.
                put("current_status_code", if (isForcedClosed) OrderStatus.ZAMKNIETE.databaseValue else order.lifecycle.status.databaseValue)
                put("raw_status", if (isForcedClosed) OrderStatus.ZAMKNIETE.label else order.status)
                put("source_type", "IMPORT_EXCEL")
                put("order_type", "POGOTOWIE")
                // These empty strings and zeros are written on every import, so with REPLACE they
                // reset whatever those columns held for an existing order.
                put("parent_order_id", "")
                put("force_invoice", 0)
                put("source_sheet", order.sourceSheet)
                put("visibility_scope", order.visibilityScope)
                put("planned_start_at", order.actionDate)
                put("planned_end_at", "")
                put("actual_start_at", "")
                put("actual_end_at", "")
                put("running_time_text", order.runningTime)
                put("rides_text", order.rides)
                put("planned_time_text", "")
                put("final_time_text", "")
                put("working_material_text", order.material)
                put("planned_material_text", "")
                put("actual_material_text", "")
                put("actual_work_text", "")
                put("notes_text", order.notes)
                put("reminder_text", order.reminder)
                put("settlement_type", normalizeSettlementType(order.settlementType))
                put("net_price_text", "")
                put("planned_net_price_text", "")
                put("planned_cost", 0.0)
                put("actual_cost", 0.0)
                // Settlement status starts with the same normalized value as the settlement type.
                put("settlement_status", normalizeSettlementType(order.settlementType))
                put("invoice_status", "")
                put("requires_review", 0)
                // A forced closure clears both review flags, even when the source status would set
                // them.
                put("conflict_flag", if (!isForcedClosed && order.lifecycle.status == OrderStatus.DO_SCALENIA) 1 else 0)
                put("to_verify_flag", if (!isForcedClosed && order.lifecycle.status == OrderStatus.DO_SPRAWDZENIA) 1 else 0)
                put("created_at", order.reportedAt)
                put("updated_at", order.reportedAt)
                // Forced closures take the action date as the close time, falling back to the
                // report time when it is blank; other orders get an empty string.
                put("closed_at", if (isForcedClosed) order.actionDate.ifBlank { order.reportedAt } else "")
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
            // On a unique-key conflict SQLite's REPLACE deletes the old row and inserts this one,
            // so a re-import overwrites every column, including local edits, rather than merging.
            db.insertWithOnConflict("orders", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }
}
