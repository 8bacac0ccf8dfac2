package pl.elnelor.mobile.data.local

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import java.time.Instant
import pl.elnelor.mobile.data.Order
import pl.elnelor.mobile.data.OrderStatus
import pl.elnelor.mobile.data.StableIds
import pl.elnelor.mobile.data.TechnicianNotePayload

class LocalDatabaseRepository {
    private var helper: SystemRegistryDatabaseHelper

    fun saveTechnicianWork(
        payload: TechnicianNotePayload,
        autoApprove: Boolean,
        bypassCloseValidation: Boolean,
    ) {
        withLocalDatabaseRecoveryLocked {
            Log.i("LocalDatabaseRepository", "Start zapisu operacyjnego dla orderId=${payload.orderId}")
            // Matches either the external or the internal id and keeps the first hit. The later
            // writes use the internal order_id. This lookup runs before the transaction begins.
            val resolvedOrderId = resolveStoredOrderId(payload.orderId)
                ?: throw IllegalStateException("Nie znaleziono zlecenia ${payload.orderId} w SQLite")
            // One timestamp is reused for the note, assignment, time log, material row and every
            // timestamp column on the order, so all rows from one save carry the same time.
            val createdAt = Instant.now().toString()
            val db = helper.writableDatabase
            db.beginTransaction()
            try {
                val userId = ensureOperationalUser(
                    db,
                    payload.submittedBy,
                    payload.submittedRole.ifBlank { "TECHNICIAN" },
                )
                val technicianId = ensureOperationalTechnician(db, userId, payload.submittedBy)
                val noteContent = buildOperationalNoteContent(
                    payload.findings,
                    payload.workDone,
                    payload.cashCollected,
                    payload.invoiceData,
                    payload.photosInfo,
                )
                val currentSnapshot = getOrderReviewSnapshot(db, resolvedOrderId)
                val existingNotes = getOrderNotesText(db, resolvedOrderId)
                val mergedNotes = mergeOrderNotes(existingNotes, noteContent)
                val existingActualWork = getOrderActualWorkText(db, resolvedOrderId)
                val mergedActualWork = mergeActualWork(existingActualWork, payload.workDone)
                // Snapshot as it will look after this save, used for the close validation
                val effectiveSnapshot = currentSnapshot.copy(
                    workDone = mergedActualWork.ifBlank { currentSnapshot.workDone },
                    workingTime = payload.workingTime.trim().ifBlank { currentSnapshot.workingTime },
                    material = payload.material.trim().ifBlank { currentSnapshot.material },
                    invoiceData = payload.invoiceData.trim().ifBlank { currentSnapshot.invoiceData },
                )
                // Close validation runs only when closing directly and not bypassed. The review
                // path and the bypass path write without checking required fields.
                if (autoApprove && !bypassCloseValidation) {
                    // Checks the merged snapshot, so data already stored on the order or in the
                    // logs counts towards closing even when this payload leaves it blank.
                    if (!canClose(effectiveSnapshot)) {
                        throw IllegalStateException("Brak wymaganych danych do zamknięcia: co zrobiono, czas, materiał")
                    }
                    if (requiresInvoice(effectiveSnapshot) && effectiveSnapshot.invoiceData.isBlank()) {
                        throw IllegalStateException("Brak faktury")
                    }
                }
                // The validation above throws before any of these writes, and the finally block
                // ends the transaction without it being marked successful, so a rejected save
                // leaves nothing behind.
                saveOrderNote(db, resolvedOrderId, userId, payload.submittedRole, noteContent, createdAt)
                saveOrderAssignment(db, resolvedOrderId, technicianId, userId, createdAt, createdAt)
                saveOrderTimeLog(db, resolvedOrderId, technicianId, payload.workingTime, 1, createdAt)
                saveOrderMaterial(db, resolvedOrderId, technicianId, payload.material, "", "", createdAt)
                val targetStatus = if (autoApprove) OrderStatus.ZAMKNIETE else OrderStatus.DO_SPRAWDZENIA
                val values = ContentValues().apply {
                    put("current_status_code", targetStatus.databaseValue)
                    put("raw_status", targetStatus.label)
                    put("requires_review", if (autoApprove) 0 else 1)
                    put("to_verify_flag", if (autoApprove) 0 else 1)
                    // closed_at, workflow_status_code and worker approval are written on both
                    // paths. Only the status and the two review flags depend on autoApprove.
                    put("closed_at", createdAt)
                    put("workflow_status_code", "COMPLETED")
                    put("worker_approved", 1)
                    put("worker_approved_by", payload.submittedBy.trim())
                    put("worker_approved_at", createdAt)
                    put("actual_work_text", mergedActualWork)
                    // A blank payload value keeps the snapshot value, which may come from
                    // final_time_text or the latest time log rather than this column.
                    put("running_time_text", payload.workingTime.trim().ifBlank { currentSnapshot.workingTime })
                    put("working_material_text", payload.material.trim().ifBlank { currentSnapshot.material })
                    put("notes_text", mergedNotes)
                    put("updated_at", createdAt)
                }
                db.update("orders", values, "order_id = ?", arrayOf(resolvedOrderId))
                db.setTransactionSuccessful()
                Log.i("LocalDatabaseRepository", "Sukces zapisu operacyjnego dla orderId=$resolvedOrderId")
            } catch (error: Throwable) {
                Log.e("LocalDatabaseRepository", "B??d zapisu operacyjnego dla orderId=$resolvedOrderId", error)
                // Rethrown after logging so the caller sees the failure, and endTransaction still
                // rolls back.
                throw error
            } finally {
                db.endTransaction()
            }
        }
    }

    /**
     * Sums both table counts in one query. A missing result row is treated as empty.
     */
    private fun isCoreDataEmpty(): Boolean {
        val db = helper.readableDatabase
        return db.rawQuery(
            "SELECT (SELECT COUNT(1) FROM buildings) + (SELECT COUNT(1) FROM orders)",
            null,
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                true
            } else {
                cursor.getInt(0) == 0
            }
        }
    }

    private fun resolveStoredOrderId(orderId: String): String? {
        val db = helper.readableDatabase
        return db.query(
            "orders",
            arrayOf("order_id"),
            "external_order_id = ? OR order_id = ?",
            arrayOf(orderId, orderId),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.getString(0) ?: ""
            } else {
                null
            }
        }
    }

    /**
     * Runs on its own write outside any caller's transaction.
     */
    private fun ensureOperationalUser(fullName: String, roleCode: String): String {
        val db = helper.writableDatabase
        return ensureOperationalUser(db, fullName, roleCode)
    }

    /**
     * CONFLICT_REPLACE deletes any row with a clashing key and inserts this one. Each save
     * therefore rewrites the user row, including created_at and updated_at as empty strings.
     */
    private fun ensureOperationalUser(db: SQLiteDatabase, fullName: String, roleCode: String): String {
        // The id is built from the raw name and role, while the stored full_name and role_code get
        // fallbacks when blank.
        val userId = StableIds.entity("user", fullName, roleCode)
        val values = ContentValues().apply {
            put("user_id", userId)
            put("login", userId)
            put("full_name", fullName.ifBlank { "Nieustalony użytkownik" })
            put("email", "")
            put("phone", "")
            put("role_code", roleCode.ifBlank { "TECHNICIAN" })
            put("active_status", 1)
            put("created_at", "")
            put("updated_at", "")
        }
        db.insertWithOnConflict("users", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        return userId
    }

    private fun ensureOperationalTechnician(userId: String, fullName: String): String? {
        val db = helper.writableDatabase
        return ensureOperationalTechnician(db, userId, fullName)
    }

    private fun ensureOperationalTechnician(db: SQLiteDatabase, userId: String, fullName: String): String? {
        // Without a name no technician row is created, and the null id is passed on to the
        // assignment, time log and material writes.
        if (fullName.isBlank()) {
            return null
        }
        // Keyed by name only, not role, so a later save under another role repoints this
        // technician's user_id.
        val technicianId = StableIds.entity("technician", fullName)
        val values = ContentValues().apply {
            put("technician_id", technicianId)
            put("user_id", userId)
            put("short_name", fullName)
            put("specialization", "")
            put("active_status", 1)
            put("default_hour_rate", 0.0)
            put("notes", "")
        }
        db.insertWithOnConflict("technicians", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        return technicianId
    }

    /**
     * Sections appear in a fixed order, blank inputs are skipped, and the sections are joined by a
     * blank line. If all inputs are blank the result is "". For example, findings "x" and cash
     * "50" give "Ustalenia:\nx\n\nPobrano gotówkę: 50".
     */
    private fun buildOperationalNoteContent(
        findings: String,
        workDone: String,
        cashCollected: String,
        invoiceData: String,
        photosInfo: String,
    ): String {
        val sections = mutableListOf<String>()
        val findingsText = findings.trim()
        val workDoneText = workDone.trim()
        val cashCollectedText = cashCollected.trim()
        val invoiceText = invoiceData.trim()
        val photosText = photosInfo.trim()
        if (findingsText.isNotBlank()) {
            sections.add("Ustalenia:\n$findingsText")
        }
        if (workDoneText.isNotBlank()) {
            sections.add("Co zrobiono:\n$workDoneText")
        }
        if (cashCollectedText.isNotBlank()) {
            sections.add("Pobrano gotówkę: $cashCollectedText")
        }
        if (invoiceText.isNotBlank()) {
            sections.add("Dane do FV:\n$invoiceText")
        }
        if (photosText.isNotBlank()) {
            sections.add("Zdjęcia / pliki:\n$photosText")
        }
        return sections.joinToString("\n\n").trim()
    }

    private fun getOrderNotesText(db: SQLiteDatabase, orderId: String): String {
        return db.query(
            "orders",
            arrayOf("notes_text"),
            "order_id = ?",
            arrayOf(orderId),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.getString(0) ?: ""
            } else {
                ""
            }
        }
    }

    private fun getOrderActualWorkText(db: SQLiteDatabase, orderId: String): String {
        return db.query(
            "orders",
            arrayOf("actual_work_text"),
            "order_id = ?",
            arrayOf(orderId),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.getString(0) ?: ""
            } else {
                ""
            }
        }
    }

    /**
     * Throws when the order row is missing. Every field falls back through the order columns, then
     * the latest logs, then the pending review payload, so a blank result means no source held a
     * value.
     */
    private fun getOrderReviewSnapshot(db: SQLiteDatabase, orderId: String): Order {
        val latestTimeLog = getLatestOrderTimeLogText(db, orderId)
        val latestMaterial = getLatestOrderMaterialText(db, orderId)
        val latestReviewSnapshot = getLatestPendingReviewSnapshot(db, orderId)
        return db.query(
            "orders",
            arrayOf(
                "actual_work_text",
                "running_time_text",
                "final_time_text",
                "working_material_text",
                "actual_material_text",
                "planned_material_text",
                "settlement_type",
                "force_invoice",
                "notes_text",
            ),
            "order_id = ?",
            arrayOf(orderId),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                throw IllegalStateException("Nie znaleziono zlecenia $orderId")
            }
            val workDone = (cursor.getString(0) ?: "").ifBlank { latestReviewSnapshot?.workDone ?: "" }
            val runningTime = cursor.getString(1) ?: ""
            val finalTime = cursor.getString(2) ?: ""
            val workingMaterial = cursor.getString(3) ?: ""
            val actualMaterial = cursor.getString(4) ?: ""
            val plannedMaterial = cursor.getString(5) ?: ""
            val settlementType = normalizeSettlementType(cursor.getString(6) ?: "")
            // Only a stored value of exactly 1 forces an invoice.
            val forceInvoice = cursor.getInt(7) == 1
            val notesText = cursor.getString(8) ?: ""
            // Invoice data is not a column. It is read back out of the notes text, which holds the
            // "Dane do FV" section written by earlier saves.
            val invoiceData = extractInvoiceDataFromNotes(notesText)
                .ifBlank { latestReviewSnapshot?.invoiceData ?: "" }
            // Fall back from the order columns to the latest logs and then to the pending review payload
            val workingTime = runningTime.ifBlank {
                finalTime.ifBlank {
                    latestTimeLog.ifBlank { latestReviewSnapshot?.workingTime ?: "" }
                }
            }
            val material = workingMaterial.ifBlank {
                actualMaterial.ifBlank {
                    plannedMaterial.ifBlank {
                        latestMaterial.ifBlank { latestReviewSnapshot?.material ?: "" }
                    }
                }
            }
            Order(workDone, workingTime, material, settlementType, forceInvoice, invoiceData)
        }
    }
}
