package pl.elnelor.mobile.data.local

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.CompletedOrderItem
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.StableIds

class LocalDatabaseRepository {

    private val buildingIdMap = mutableMapOf<String, String>()

    private fun restoreTechnicianAssignments(
        db: SQLiteDatabase,
        snapshots: List<TechnicianAssignmentSnapshot>
    ) {
        if (snapshots.isEmpty()) return

        // Order ids are read once per restore, with null and blank ids left out. A snapshot whose
        // order is not in the local table, including one with a blank orderId, is skipped.
        val existingOrderIds = db.query("orders", arrayOf("order_id"), null, null, null, null, null).use { cursor ->
            buildSet {
                while (cursor.moveToNext()) {
                    cursor.getString(0)?.takeIf(String::isNotBlank)?.let { add(it) }
                }
            }
        }

        snapshots.forEach { snapshot ->
            if (snapshot.orderId !in existingOrderIds) return@forEach

            // The user row is written before the technician row that refers to it through user_id.
            restoreOperationalUser(db, snapshot.technicianUser)

            // CONFLICT_REPLACE rewrites the whole technician row, so specialization, hourly rate
            // and notes go back to these defaults on every restore.
            ContentValues().apply {
                put("technician_id", snapshot.technicianId)
                put("user_id", snapshot.technicianUser.userId)
                // Uses the snapshot's own full name, not the fallback written to users, so this
                // can still be blank.
                put("short_name", snapshot.technicianShortName.ifBlank { snapshot.technicianUser.fullName })
                put("specialization", "")
                put("active_status", 1)
                put("default_hour_rate", 0.0)
                put("notes", "")
            }.also { values ->
                db.insertWithOnConflict("technicians", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }

            snapshot.assignedByUser
                ?.takeIf { it.userId.isNotBlank() }
                ?.let { restoreOperationalUser(db, it) }

            ContentValues().apply {
                put("assignment_id", snapshot.assignmentId)
                put("order_id", snapshot.orderId)
                put("technician_id", snapshot.technicianId)
                put("assignment_role", snapshot.assignmentRole.ifBlank { "MAIN_TECHNICIAN" })
                put("assigned_at", snapshot.assignedAt)
                // Null when there is no assigning user. A blank id is still written here, although
                // its users row was skipped.
                put("assigned_by_user_id", snapshot.assignedByUser?.userId)
                put("created_at", snapshot.createdAt)
                put("accepted_at", snapshot.acceptedAt)
                put("started_at", snapshot.startedAt)
                put("finished_at", snapshot.finishedAt)
                put("notes", snapshot.notes)
            }.also { values ->
                db.insertWithOnConflict("order_assignments", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
        }
    }

    private fun restoreOperationalUser(
        db: SQLiteDatabase,
        snapshot: OperationalUserSnapshot
    ) {
        // A blank id would give a users row with an empty key, so nothing is written.
        if (snapshot.userId.isBlank()) return
        ContentValues().apply {
            put("user_id", snapshot.userId)
            put("login", snapshot.login.ifBlank { snapshot.userId })
            put("full_name", snapshot.fullName.ifBlank { "Nieustalony u\u017cytkownik" })
            put("email", "")
            put("phone", "")
            put("role_code", snapshot.roleCode.ifBlank { "TECHNICIAN" })
            put("active_status", 1)
            put("created_at", "")
            put("updated_at", "")
        }.also { values ->
            db.insertWithOnConflict("users", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    /**
     * Replacing by code keeps repeated calls from adding rows. sort_order goes in steps of 10,
     * from 10 to 60.
     */
    private fun upsertStatuses(db: SQLiteDatabase) {
        listOf(
            Triple("NOWE", "NOWE", 10),
            Triple("W_TRAKCIE", "W TRAKCIE", 20),
            Triple("WYKONANY_WYCINEK", "WYKONANY WYCI?TEK", 30),
            Triple("DO_SCALENIA", "DO SCALENIA", 40),
            Triple("DO_SPRAWDZENIA", "DO SPRAWDZENIA", 50),
            Triple("ZAMKNIETE", "ZAMKNI?TE", 60)
        ).forEach { (code, name, order) ->
            ContentValues().apply {
                put("status_code", code)
                put("status_name", name)
                put("status_group", "CORE")
                put("active_status", 1)
                put("sort_order", order)
            }.also { values ->
                db.insertWithOnConflict("statuses", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
        }
    }

    private fun upsertBuildings(db: SQLiteDatabase, buildings: List<BuildingItem>) {
        buildings.forEach { building ->
            val managerName = building.manager.ifBlank { "NIEZNANY" }
            // A blank manager becomes NIEZNANY only for deriving the id. manager_name and
            // administrator_name still get the raw value, which may be blank.
            val managerId = building.registry.managerId.ifBlank {
                StableIds.entity("manager", managerName)
            }
            upsertManager(db, managerId, building.manager)
            val addressParts = parseAddressParts(building.address)

            ContentValues().apply {
                put("building_id", building.id)
                put("lp", building.lp)
                put("address_full", building.address)
                // Registry fields take precedence. Parsed address parts only fill the blanks.
                put("street", building.registry.street.ifBlank { addressParts.street })
                put("building_number", building.registry.buildingNumber.ifBlank { addressParts.buildingNumber })
                put("local_number", building.registry.localNumber.ifBlank { addressParts.localNumber })
                put("city", "")
                put("postal_code", "")
                put("manager_id", managerId)
                put("manager_name", building.manager)
                put("branch", building.branch)
                put("custom_name", building.customName)
                put("administrator_name", building.manager)
                put("emergency_operator", building.emergencyOperator)
                put("emergency_billing_mode", building.emergencyBillingMode)
                put("building_type", building.registry.buildingType)
                put("active_status", if (building.registry.isActive) 1 else 0)
                put("notes", building.notes)
                put("created_at", "")
                put("updated_at", "")
            }.also { values ->
                db.insertWithOnConflict("buildings", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }

            // Recorded right after the insert, so later buildings in the same call see this entry.
            buildingIdMap[buildBuildingMapKey(building.address, managerId)] = building.id
        }
    }

    private fun ensureOrderBuildingsPresent(
        db: SQLiteDatabase,
        openOrders: List<OpenOrderItem>,
        completedOrders: List<CompletedOrderItem>
    ) {
        // The map is rebuilt from active rows on every call, so entries from earlier calls are
        // dropped, and a key that exists only on inactive rows counts as missing.
        rebuildBuildingIdMapFromDb(db)
        val fallbackBuildings = buildOrderFallbackBuildingsForLocalCache(openOrders, completedOrders)
        if (fallbackBuildings.isEmpty()) return

        // Only buildings whose coverage key is not yet known locally are inserted.
        val missingBuildings = fallbackBuildings.filter { building ->
            val coverageKey = buildBuildingCoverageKey(
                address = building.address,
                managerId = building.registry.managerId,
                managerName = building.manager
            )
            // A blank coverage key never causes an insert, so a fallback building without a usable
            // key is dropped.
            coverageKey.isNotBlank() && !buildingIdMap.containsKey(coverageKey)
        }
        if (missingBuildings.isNotEmpty()) {
            upsertBuildings(db, missingBuildings)
        }
    }

    private fun rebuildBuildingIdMapFromDb(db: SQLiteDatabase) {
        buildingIdMap.clear()
        val columns = arrayOf("building_id", "address_full", "manager_id", "manager_name")
        db.query(
            "buildings",
            columns,
            "active_status = ?",
            arrayOf("1"),
            null,
            null,
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val buildingId = getStringByName(cursor, "building_id").trim()
                val address = getStringByName(cursor, "address_full").trim()
                // Without a stored manager_id, the id comes from manager_name through the same
                // StableIds.entity call used on insert. A blank name leaves it empty here, with no
                // NIEZNANY fallback.
                val managerId = getStringByName(cursor, "manager_id").trim().ifBlank {
                    getStringByName(cursor, "manager_name").trim().takeIf { it.isNotBlank() }
                        ?.let { StableIds.entity("manager", it) }
                        .orEmpty()
                }
                val coverageKey = buildBuildingCoverageKey(address, managerId)
                if (buildingId.isNotBlank() && coverageKey.isNotBlank()) {
                    buildingIdMap[coverageKey] = buildingId
                }
            }
        }
    }
}
