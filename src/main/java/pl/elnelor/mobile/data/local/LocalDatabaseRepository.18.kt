package pl.elnelor.mobile.data.local

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.CompletedOrderItem
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.OrderStatus
import pl.elnelor.mobile.data.ReviewItem

class LocalDatabaseRepository {

    /**
     * Replaces all imported data but keeps locally created orders, still-open non-imported orders
     * and the rows they reference. assignmentSnapshots must be captured before this call, because
     * clearSnapshotTables removes order_assignments rows outside the retained scope.
     */
    private fun replaceImportedSnapshot(
        db: SQLiteDatabase,
        buildings: List<BuildingItem>,
        openOrders: List<OpenOrderItem>,
        completedOrders: List<CompletedOrderItem>,
        reviewItems: List<ReviewItem>,
        assignmentSnapshots: List<TechnicianAssignmentSnapshot>
    ) {
        // Clearing runs first so the upserts below write into pruned tables. The retained scope is
        // read inside it before any row is deleted.
        clearSnapshotTables(db)
        // Statuses and buildings are written before orders, because order rows carry
        // current_status_code and building_id values.
        upsertStatuses(db)
        upsertBuildings(db, buildings)
        upsertOpenOrders(db, openOrders)
        upsertCompletedOrders(db, completedOrders)
        upsertReviewItems(db, reviewItems)
        // This runs last so that restored assignments point at orders and technicians that exist
        // again.
        restoreTechnicianAssignments(db, assignmentSnapshots)
    }

    /**
     * Only imported open orders are replaced here. Imported completed orders, local orders and
     * review items are left as they are, and buildings are only added, never removed.
     */
    private fun replaceImportedOpenOrdersSnapshot(
        db: SQLiteDatabase,
        openOrders: List<OpenOrderItem>
    ) {
        clearImportedOpenOrdersSnapshot(db)
        upsertStatuses(db)
        // The completed list is empty, so only buildings referenced by openOrders are ensured.
        ensureOrderBuildingsPresent(db, openOrders, emptyList())
        upsertOpenOrders(db, openOrders)
    }

    /**
     * This mirrors the open-orders path for imported orders whose status is ZAMKNIETE or
     * DO_SPRAWDZENIA.
     */
    private fun replaceImportedCompletedOrdersSnapshot(
        db: SQLiteDatabase,
        completedOrders: List<CompletedOrderItem>
    ) {
        clearImportedCompletedOrdersSnapshot(db)
        upsertStatuses(db)
        ensureOrderBuildingsPresent(db, emptyList(), completedOrders)
        upsertCompletedOrders(db, completedOrders)
    }

    private fun replaceImportedReviewItemsSnapshot(
        db: SQLiteDatabase,
        reviewItems: List<ReviewItem>
    ) {
        // Review items have no retained scope. Every cached row is dropped and the table is
        // refilled, so an empty list leaves it empty.
        db.delete("review_items_cache", null, null)
        upsertReviewItems(db, reviewItems)
    }

    private fun clearSnapshotTables(db: SQLiteDatabase) {
        // The scope must be collected before any delete, because it reads orders,
        // order_assignments and order_time_logs, which are pruned below.
        val retainedLocalScope = collectRetainedLocalScope(db)
        db.delete("review_items_cache", null, null)
        // Tables keyed by order_id are pruned before orders itself, and building_contacts before
        // buildings, so child rows go before their parent rows.
        deleteRowsOutsideOrderScope(db, "order_quotes", retainedLocalScope.orderIds)
        deleteRowsOutsideOrderScope(db, "attachments", retainedLocalScope.orderIds)
        deleteRowsOutsideOrderScope(db, "order_notes", retainedLocalScope.orderIds)
        deleteRowsOutsideOrderScope(db, "order_materials", retainedLocalScope.orderIds)
        deleteRowsOutsideOrderScope(db, "order_time_logs", retainedLocalScope.orderIds)
        deleteRowsOutsideOrderScope(db, "order_assignments", retainedLocalScope.orderIds)
        deleteOrdersOutsideRetainedScope(db, retainedLocalScope.orderIds)
        deleteRowsOutsideIdScope(
            db = db,
            table = "building_contacts",
            idColumn = "building_id",
            retainedIds = retainedLocalScope.buildingIds
        )
        deleteRowsOutsideIdScope(
            db = db,
            table = "technicians",
            idColumn = "technician_id",
            retainedIds = retainedLocalScope.technicianIds
        )
        deleteRowsOutsideIdScope(
            db = db,
            table = "users",
            idColumn = "user_id",
            retainedIds = retainedLocalScope.userIds
        )
        deleteRowsOutsideIdScope(
            db = db,
            table = "buildings",
            idColumn = "building_id",
            retainedIds = retainedLocalScope.buildingIds
        )
        deleteRowsOutsideIdScope(
            db = db,
            table = "managers",
            idColumn = "manager_id",
            retainedIds = retainedLocalScope.managerIds
        )
    }

    /**
     * Imported open orders are the IMPORT_EXCEL rows whose status is neither ZAMKNIETE nor
     * DO_SPRAWDZENIA. The completed variant selects the IN complement of the same two codes.
     */
    private fun clearImportedOpenOrdersSnapshot(db: SQLiteDatabase) {
        val importedOpenOrderIds = linkedSetOf<String>()
        db.query(
            "orders",
            arrayOf("order_id"),
            "source_type = ? AND current_status_code NOT IN (?, ?)",
            arrayOf(
                "IMPORT_EXCEL",
                OrderStatus.ZAMKNIETE.databaseValue,
                OrderStatus.DO_SPRAWDZENIA.databaseValue
            ),
            null,
            null,
            null
        ).use { cursor: Cursor ->
            while (cursor.moveToNext()) {
                // Ids are trimmed and blank ones skipped, so a blank value never becomes a bound
                // argument.
                val orderId = cursor.getStringByName("order_id").trim()
                if (orderId.isNotBlank()) {
                    importedOpenOrderIds.add(orderId)
                }
            }
        }
        // When no imported open order exists, no delete statement is issued.
        if (importedOpenOrderIds.isEmpty()) {
            return
        }

        // Child rows are deleted first and the orders rows last.
        deleteRowsForIdScope(db, "order_quotes", "order_id", importedOpenOrderIds)
        deleteRowsForIdScope(db, "attachments", "order_id", importedOpenOrderIds)
        deleteRowsForIdScope(db, "order_notes", "order_id", importedOpenOrderIds)
        deleteRowsForIdScope(db, "order_materials", "order_id", importedOpenOrderIds)
        deleteRowsForIdScope(db, "order_time_logs", "order_id", importedOpenOrderIds)
        deleteRowsForIdScope(db, "order_assignments", "order_id", importedOpenOrderIds)
        deleteRowsForIdScope(db, "orders", "order_id", importedOpenOrderIds)
    }

    private fun clearImportedCompletedOrdersSnapshot(db: SQLiteDatabase) {
        val importedCompletedOrderIds = linkedSetOf<String>()
        db.query(
            "orders",
            arrayOf("order_id"),
            "source_type = ? AND current_status_code IN (?, ?)",
            arrayOf(
                "IMPORT_EXCEL",
                OrderStatus.ZAMKNIETE.databaseValue,
                OrderStatus.DO_SPRAWDZENIA.databaseValue
            ),
            null,
            null,
            null
        ).use { cursor: Cursor ->
            while (cursor.moveToNext()) {
                val orderId = cursor.getStringByName("order_id").trim()
                if (orderId.isNotBlank()) {
                    importedCompletedOrderIds.add(orderId)
                }
            }
        }
        if (importedCompletedOrderIds.isEmpty()) {
            return
        }

        deleteRowsForIdScope(db, "order_quotes", "order_id", importedCompletedOrderIds)
        deleteRowsForIdScope(db, "attachments", "order_id", importedCompletedOrderIds)
        deleteRowsForIdScope(db, "order_notes", "order_id", importedCompletedOrderIds)
        deleteRowsForIdScope(db, "order_materials", "order_id", importedCompletedOrderIds)
        deleteRowsForIdScope(db, "order_time_logs", "order_id", importedCompletedOrderIds)
        deleteRowsForIdScope(db, "order_assignments", "order_id", importedCompletedOrderIds)
        deleteRowsForIdScope(db, "orders", "order_id", importedCompletedOrderIds)
    }

    // Collects the ids of local, manually created and still open non-imported orders,
    // together with the buildings, managers, users and technicians they reference.
    private fun collectRetainedLocalScope(db: SQLiteDatabase): RetainedLocalScope {
        val orderIds = linkedSetOf<String>()
        val buildingIds = linkedSetOf<String>()
        val managerIds = linkedSetOf<String>()
        val userIds = linkedSetOf<String>()
        val technicianIds = linkedSetOf<String>()

        // A row is kept if any branch matches. For example, a MANUAL_APP order in ZAMKNIETE stays,
        // while an IMPORT_EXCEL order stays only when record_state is LOCAL.
        db.rawQuery(
            """
SELECT
    order_id,
    building_id,
    manager_id,
    reported_by_user_id,
    created_by_user_id
FROM orders
WHERE record_state = ?
    OR source_type = ?
    OR (current_status_code NOT IN (?, ?) AND source_type != ?)
            """.trimIndent(),
            arrayOf(
                "LOCAL",
                "MANUAL_APP",
                OrderStatus.ZAMKNIETE.databaseValue,
                OrderStatus.DO_SPRAWDZENIA.databaseValue,
                "IMPORT_EXCEL"
            )
        ).use { cursor ->
            while (cursor.moveToNext()) {
                cursor.getStringByName("order_id").trim().takeIf(String::isNotBlank)?.let(orderIds::add)
                cursor.getStringByName("building_id").trim().takeIf(String::isNotBlank)?.let(buildingIds::add)
                cursor.getStringByName("manager_id").trim().takeIf(String::isNotBlank)?.let(managerIds::add)
                cursor.getStringByName("reported_by_user_id").trim().takeIf(String::isNotBlank)?.let(userIds::add)
                // Both the reporting and the creating user are retained, so either may be the only
                // reference that keeps a users row.
                cursor.getStringByName("created_by_user_id").trim().takeIf(String::isNotBlank)?.let(userIds::add)
            }
        }

        // This is skipped when no orders are retained, so no empty IN list is built. Technicians
        // come from both assignments and time logs, so one who only logged time is still kept.
        if (orderIds.isNotEmpty()) {
            val orderArgs = orderIds.toTypedArray()
            // For example, three retained orders give "?,?,?", bound to the three ids in set
            // iteration order.
            val orderPlaceholders = orderIds.joinToString(",") { "?" }

            db.rawQuery(
                """
                SELECT DISTINCT technician_id
                FROM order_assignments
                WHERE order_id IN ($orderPlaceholders)
                """.trimIndent(),
                orderArgs
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    cursor.getStringByName("technician_id").trim().takeIf(String::isNotBlank)
                        ?.let(technicianIds::add)
                }
            }

            db.rawQuery(
                """
                SELECT DISTINCT technician_id
                FROM order_time_logs
                WHERE order_id IN ($orderPlaceholders)
                """.trimIndent(),
                orderArgs
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    cursor.getStringByName("technician_id").trim().takeIf(String::isNotBlank)
                        ?.let(technicianIds::add)
                }
            }
        }

        // The technicians' own user rows join userIds, so pruning users does not drop the account
        // of a kept technician. For example, a kept technician T1 with user U3 adds U3.
        if (technicianIds.isNotEmpty()) {
            val technicianArgs = technicianIds.toTypedArray()
            val technicianPlaceholders = technicianIds.joinToString(",") { "?" }
            db.rawQuery(
                """
                SELECT DISTINCT user_id
                FROM technicians
                WHERE technician_id IN ($technicianPlaceholders)
                """.trimIndent(),
                technicianArgs
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    cursor.getStringByName("user_id").trim().takeIf(String::isNotBlank)
                        ?.let(userIds::add)
                }
            }
        }

        return RetainedLocalScope(
            orderIds = orderIds,
            buildingIds = buildingIds,
            managerIds = managerIds,
            userIds = userIds,
            technicianIds = technicianIds
        )
    }

    private fun deleteOrdersOutsideRetainedScope(
        db: SQLiteDatabase,
        retainedOrderIds: Set<String>
    ) {
        deleteRowsOutsideIdScope(
            db = db,
            table = "orders",
            idColumn = "order_id",
            retainedIds = retainedOrderIds
        )
    }

    private fun deleteRowsOutsideOrderScope(
        db: SQLiteDatabase,
        table: String,
        retainedOrderIds: Set<String>
    ) {
        deleteRowsOutsideIdScope(
            db = db,
            table = table,
            idColumn = "order_id",
            retainedIds = retainedOrderIds
        )
    }

    private fun deleteRowsOutsideIdScope(
        db: SQLiteDatabase,
        table: String,
        idColumn: String,
        retainedIds: Set<String>
    ) {
        // An empty retained set means nothing is kept, so every row of the table is deleted.
        if (retainedIds.isEmpty()) {
            db.delete(table, null, null)
            return
        }

        val placeholders = retainedIds.joinToString(",") { "?" }
        db.delete(
            table,
            "$idColumn NOT IN ($placeholders)",
            retainedIds.toTypedArray()
        )
    }

    private fun deleteRowsForIdScope(
        db: SQLiteDatabase,
        table: String,
        idColumn: String,
        ids: Set<String>
    ) {
        // This is the opposite empty rule from deleteRowsOutsideIdScope: no ids means nothing is
        // deleted.
        if (ids.isEmpty()) {
            return
        }

        val placeholders = ids.joinToString(",") { "?" }
        db.delete(
            table,
            "$idColumn IN ($placeholders)",
            ids.toTypedArray()
        )
    }

    /**
     * Captures assignments with technician and assigner details so they can be restored after the
     * snapshot tables are cleared. The inner joins drop assignments whose technician or technician
     * user row is missing, and rows come newest assigned_at first.
     */
    private fun snapshotTechnicianAssignments(db: SQLiteDatabase): List<TechnicianAssignmentSnapshot> {
        return db.rawQuery(
            """
SELECT
    oa.assignment_id,
    oa.order_id,
    oa.technician_id,
    oa.assignment_role,
    oa.assigned_at,
    oa.assigned_by_user_id,
    oa.created_at,
    oa.accepted_at,
    oa.started_at,
    oa.finished_at,
    oa.notes,
    t.short_name,
    tu.user_id AS technician_user_id,
    tu.login AS technician_login,
    tu.full_name AS technician_full_name,
    tu.role_code AS technician_role_code,
    au.user_id AS assigned_by_user_id_snapshot,
    au.login AS assigned_by_login,
    au.full_name AS assigned_by_full_name,
    au.role_code AS assigned_by_role_code
FROM order_assignments oa
INNER JOIN technicians t ON t.technician_id = oa.technician_id
INNER JOIN users tu ON tu.user_id = t.user_id
LEFT JOIN users au ON au.user_id = oa.assigned_by_user_id
ORDER BY oa.assigned_at DESC
            """.trimIndent(),
            emptyArray()
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    val technicianUserId = cursor.getStringByName("technician_user_id")
                    val technicianLogin = cursor.getStringByName("technician_login")
                    val technicianFullName = cursor.getStringByName("technician_full_name")
                    val technicianRoleCode = cursor.getStringByName("technician_role_code")
                    // Rows without a usable technician user identity are skipped. A blank role
                    // code alone is allowed and falls back to TECHNICIAN.
                    if (
                        technicianUserId.isBlank() ||
                        technicianLogin.isBlank() ||
                        technicianFullName.isBlank()
                    ) {
                        continue
                    }

                    // This id comes from the LEFT JOIN, so it is blank when no users row matches
                    // assigned_by_user_id. In that case assignedByUser is null even if the
                    // assignment names an assigner.
                    val assignedByUserSnapshotId = cursor.getStringByName("assigned_by_user_id_snapshot")
                    add(
                        TechnicianAssignmentSnapshot(
                            assignmentId = cursor.getStringByName("assignment_id"),
                            orderId = cursor.getStringByName("order_id"),
                            technicianId = cursor.getStringByName("technician_id"),
                            shortName = cursor.getStringByName("short_name"),
                            technicianUser = OperationalUserSnapshot(
                                userId = technicianUserId,
                                login = technicianLogin,
                                fullName = technicianFullName,
                                roleCode = technicianRoleCode.ifBlank { "TECHNICIAN" }
                            ),
                            assignedByUser = assignedByUserSnapshotId.takeIf(String::isNotBlank)?.let {
                                OperationalUserSnapshot(
                                    userId = it,
                                    login = cursor.getStringByName("assigned_by_login"),
                                    fullName = cursor.getStringByName("assigned_by_full_name"),
                                    roleCode = cursor.getStringByName("assigned_by_role_code")
                                )
                            },
                            assignmentRole = cursor.getStringByName("assignment_role"),
                            assignedAt = cursor.getStringByName("assigned_at"),
                            createdAt = cursor.getStringByName("created_at"),
                            acceptedAt = cursor.getStringByName("accepted_at"),
                            startedAt = cursor.getStringByName("started_at"),
                            finishedAt = cursor.getStringByName("finished_at"),
                            notes = cursor.getStringByName("notes")
                        )
                    )
                }
            }
        }
    }
}
