/*
 * Writes an imported snapshot of buildings, open orders and completed orders into a local SQLite
 * registry. replaceCoreSnapshot opens the writable database and, inside one transaction, upserts
 * buildings, reporter users, open orders and completed orders, in that order. Every row is written
 * with insertWithOnConflict and CONFLICT_REPLACE, so a row that clashes with an existing key
 * replaces it whole. Rows missing from the snapshot are left untouched, since nothing here
 * deletes. Each building and order also upserts its manager, and managerKey derives the same id
 * that upsertManager stores, so the references match.
 */
package pl.elnelor.mobile.data.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.CompletedOrderItem
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.OrderStatus
import pl.elnelor.mobile.data.StableIds

class SystemRegistryRepository(
    context: Context
) {
    /**
     * Owns the database helper; each replaceCoreSnapshot call obtains the writable database from
     * it and closes it through use.
     */
    private val helper = SystemRegistryDatabaseHelper(context)

    fun replaceCoreSnapshot(
        buildings: List<BuildingItem>,
        openOrders: List<OpenOrderItem>,
        completedOrders: List<CompletedOrderItem>
    ) {
        // setTransactionSuccessful is reached only if none of the four upserts throws.
        // endTransaction in finally then commits, or rolls everything back so no partial snapshot
        // remains.
        helper.writableDatabase.use { db ->
            db.beginTransaction()
            try {
                upsertBuildings(db, buildings)
                upsertUsers(db, openOrders, completedOrders)
                upsertOpenOrders(db, openOrders)
                upsertCompletedOrders(db, completedOrders)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    /**
     * The manager row is written before the building row that points to it through manager_id.
     */
    private fun upsertBuildings(db: SQLiteDatabase, buildings: List<BuildingItem>) {
        buildings.forEach { building ->
            upsertManager(db, building.registry.managerId, building.manager)
            val values = ContentValues().apply {
                put("building_id", building.id)
                put("address_full", building.address)
                // The address is split at its last space, so "Lipowa 12" gives street "Lipowa" and
                // number "12". An address with no space, such as "Rynek", keeps the whole text as
                // street and gives an empty number.
                put("street", extractStreet(building.address))
                put("building_number", extractBuildingNumber(building.address))
                put("manager_id", managerKey(building.registry.managerId, building.manager))
                put("administrator_name", building.manager)
                put("emergency_operator", building.emergencyOperator)
                put("emergency_billing_mode", building.emergencyBillingMode)
                put("building_type", building.registry.buildingType)
                put("active_status", if (building.registry.isActive) 1 else 0)
                put("notes", building.notes)
                // Timestamps are stored as empty strings for buildings, and the same holds for
                // users.
                put("created_at", "")
                put("updated_at", "")
            }
            db.insertWithOnConflict(
                "buildings",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
            )
        }
    }

    private fun upsertUsers(
        db: SQLiteDatabase,
        openOrders: List<OpenOrderItem>,
        completedOrders: List<CompletedOrderItem>
    ) {
        // Users are collected from the reporters of both open and completed orders.
        val users = buildList {
            addAll(openOrders.map { it.responsibility.reporter })
            addAll(completedOrders.map { it.responsibility.reporter })
        }
            .filter { it.id.isNotBlank() || it.name.isNotBlank() }
            .distinctBy { it.id }

        users.forEach { user ->
            val values = ContentValues().apply {
                put("user_id", user.id)
                // With no id, the login falls back to a stable id derived from the name, while
                // user_id itself stays blank.
                put("login", user.id.ifBlank { StableIds.entity("login", user.name) })
                put("full_name", user.name.ifBlank { "Nieustalony użytkownik" })
                put("email", "")
                put("phone", "")
                put("role_code", "REPORTER")
                put("active_status", 1)
                put("created_at", "")
                put("updated_at", "")
            }
            db.insertWithOnConflict(
                "users",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
            )
        }
    }

    private fun upsertOpenOrders(db: SQLiteDatabase, orders: List<OpenOrderItem>) {
        orders.forEach { order ->
            upsertManager(db, order.identifiers.managerId, order.manager)
            val values = ContentValues().apply {
                put("order_id", order.systemId)
                put("building_id", order.identifiers.buildingId)
                put("reported_by_user_id", order.identifiers.reporterId)
                put("created_by_user_id", order.identifiers.reporterId)
                put("manager_id", managerKey(order.identifiers.managerId, order.manager))
                put("ownership_scope", order.responsibility.ownershipType.databaseValue)
                put("title", order.issueDescription)
                put("description", order.issueDescription)
                put("order_category", order.buildingType)
                put("priority", order.priority)
                put("current_status_code", order.lifecycle.status.databaseValue)
                put("source_type", "IMPORT_EXCEL")
                put("planned_start_at", order.actionDate)
                put("planned_end_at", "")
                put("actual_start_at", "")
                put("actual_end_at", "")
                // Open orders carry no costs, so both cost columns are written as zero.
                put("planned_cost", 0.0)
                put("actual_cost", 0.0)
                put("settlement_status", order.settlementType)
                put("invoice_status", "")
                put("requires_review", 0)
                // The two flags mirror the status: DO_SCALENIA sets conflict_flag and
                // DO_SPRAWDZENIA sets to_verify_flag. Any other status leaves both at 0.
                put("conflict_flag", if (order.lifecycle.status == OrderStatus.DO_SCALENIA) 1 else 0)
                put("to_verify_flag", if (order.lifecycle.status == OrderStatus.DO_SPRAWDZENIA) 1 else 0)
                put("created_at", order.reportedAt)
                put("updated_at", order.reportedAt)
                put("closed_at", "")
            }
            db.insertWithOnConflict(
                "orders",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
            )
        }
    }

    /**
     * Completed orders go to the same orders table as open ones, keyed by systemId. A completed
     * order with the same id therefore replaces the open row in place.
     */
    private fun upsertCompletedOrders(db: SQLiteDatabase, orders: List<CompletedOrderItem>) {
        orders.forEach { order ->
            upsertManager(db, order.identifiers.managerId, order.responsibility.manager.name)
            val values = ContentValues().apply {
                put("order_id", order.systemId)
                put("building_id", order.identifiers.buildingId)
                put("reported_by_user_id", order.identifiers.reporterId)
                put("created_by_user_id", order.identifiers.reporterId)
                put("manager_id", managerKey(order.identifiers.managerId, order.responsibility.manager.name))
                put("ownership_scope", order.responsibility.ownershipType.databaseValue)
                put("title", order.issueDescription)
                put("description", order.issueDescription)
                put("order_category", order.requestData.buildingType)
                put("priority", "")
                // The status is forced to ZAMKNIETE, whatever the source item holds.
                put("current_status_code", OrderStatus.ZAMKNIETE.databaseValue)
                put("source_type", "IMPORT_EXCEL")
                put("planned_start_at", "")
                put("planned_end_at", "")
                put("actual_start_at", order.reportedAt)
                put("actual_end_at", order.completedAt)
                // Cost strings are converted with parseMoney, and any value that cannot be parsed
                // becomes 0.0.
                put("planned_cost", parseMoney(order.valuationData.plannedNetPrice))
                put("actual_cost", parseMoney(order.netPrice))
                put("settlement_status", order.settlementType)
                put("invoice_status", "")
                put("requires_review", 0)
                put("conflict_flag", 0)
                put("to_verify_flag", 0)
                put("created_at", order.reportedAt)
                // If no completion time is present, updated_at falls back to the reported time.
                put("updated_at", order.completedAt.ifBlank { order.reportedAt })
                put("closed_at", order.completedAt)
            }
            db.insertWithOnConflict(
                "orders",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
            )
        }
    }

    /**
     * Picks the id stored in manager_id. "M7" stays "M7". A blank id with the name "Adm X" gives
     * StableIds.entity("manager", "Adm X"). Both blank gives "". This matches the id chosen in
     * upsertManager.
     */
    private fun managerKey(managerId: String, managerName: String): String = when {
        managerId.isNotBlank() -> managerId
        managerName.isBlank() -> ""
        else -> StableIds.entity("manager", managerName)
    }

    private fun upsertManager(db: SQLiteDatabase, managerId: String, managerName: String) {
        // Without an id or a name, no manager row is written, and the referencing row gets an
        // empty manager_id.
        if (managerId.isBlank() && managerName.isBlank()) return
        val values = ContentValues().apply {
            put("manager_id", managerId.ifBlank { StableIds.entity("manager", managerName) })
            // A blank name is replaced with a placeholder label so the row is never nameless.
            put("manager_name", managerName.ifBlank { "Nieustalony zarządca" })
            put("manager_type", "")
            put("tax_id", "")
            put("contact_email", "")
            put("contact_phone", "")
            put("notes", "")
            put("active_status", 1)
        }
        db.insertWithOnConflict(
            "managers",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    private fun extractStreet(address: String): String {
        return address.substringBeforeLast(' ', address).trim()
    }

    private fun extractBuildingNumber(address: String): String {
        return address.substringAfterLast(' ', "").trim()
    }

    private fun parseMoney(value: String): Double {
        // Only ordinary spaces are removed and the comma becomes the decimal point, so "1 234,50"
        // parses to 1234.5. An empty or unparseable text yields 0.0.
        return value.replace(" ", "").replace(",", ".").toDoubleOrNull() ?: 0.0
    }
}
