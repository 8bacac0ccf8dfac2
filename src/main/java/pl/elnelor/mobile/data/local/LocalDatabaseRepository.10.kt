package pl.elnelor.mobile.data.local

import android.content.ContentValues
import android.content.Context
import pl.elnelor.mobile.data.OrderStatus
import pl.elnelor.mobile.data.ReviewAction

// This file is one part of LocalDatabaseRepository. It holds the review decision,
// note, assignment, time log and material saving code, which writes to the local SQLite database.
// Members used here but declared in other parts:
//   private fun <T> withLocalDatabaseRecoveryLocked(block: () -> T): T
//   private fun resolveStoredOrderId(orderId: String): String?
//   private fun ensureOperationalUser(fullName: String, roleCode: String): String
//   private fun ensureOperationalUser(db: SQLiteDatabase, fullName: String, roleCode: String): String
//   private fun ensureOperationalTechnician(userId: String, fullName: String): String
//   private fun ensureOperationalTechnician(db: SQLiteDatabase, userId: String, fullName: String): String?
//   private fun getOrderNotesText(db: SQLiteDatabase, orderId: String): String
//   private fun getOrderReviewSnapshot(db: SQLiteDatabase, orderId: String): Order
//   private fun mergeOrderNotes(existing: String, incoming: String): String
//   private fun applyReviewAction(action: ReviewAction): OrderStatus
//   private fun canClose(order: Order): Boolean
//   private fun requiresInvoice(order: Order): Boolean
//   private fun normalizeManualPriority(rawPriority: String): String
//   private fun saveOrderNote(db: SQLiteDatabase, orderId: String, authorUserId: String, submittedRole: String, content: String, createdAt: String): String?
//   private fun saveOrderAssignment(db: SQLiteDatabase, orderId: String, technicianId: String?, assignedByUserId: String?, assignedAt: String, createdAt: String): String?
//   private fun saveOrderTimeLog(db: SQLiteDatabase, orderId: String, technicianId: String?, workingTime: String, numberOfPeople: Int, createdAt: String): String?
//   private fun saveOrderMaterial(db: SQLiteDatabase, orderId: String, technicianId: String?, materialName: String, quantity: String, unit: String, createdAt: String): String?
internal class LocalDatabaseRepository(
    context: Context,
) {
    private var helper: SystemRegistryDatabaseHelper = SystemRegistryDatabaseHelper(context)

    /**
     * Validation runs before any write, so a failed check leaves the order, its notes and its
     * users unchanged. error() throws inside the try, the transaction is never marked successful,
     * and endTransaction rolls it back.
     */
    fun applyReviewDecision(
        orderId: String,
        action: ReviewAction,
        decidedByName: String,
        decidedByRole: String,
        comment: String,
    ) {
        // The id is resolved before the transaction opens, so an unknown order throws
        // IllegalStateException without touching the database.
        val orderId = resolveStoredOrderId(orderId) ?: error("Nie znaleziono zlecenia $orderId w SQLite")
        // One timestamp is shared by the review note, updated_at and closed_at, so all rows from
        // one decision carry the same instant.
        val nowIso = java.time.Instant.now().toString()
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            val current = getOrderReviewSnapshot(db, orderId)
            val nextStatus = applyReviewAction(action)
            // Only final approval needs what canClose checks. Other actions may move the order
            // without that data.
            if (action == ReviewAction.APPROVE_FINAL && !canClose(current)) {
                error("Brak wymaganych danych do zamkni\u0119cia: co zrobiono, czas, materia\u0142")
            }
            // Checked against the target status rather than the action, so any action that maps to
            // ZAMKNIETE needs invoice data when the order requires an invoice.
            if (nextStatus == OrderStatus.ZAMKNIETE && requiresInvoice(current) && current.invoiceData.isBlank()) {
                error("Brak faktury")
            }
            // A blank name or role falls back to a default, so the note always has an author row.
            val safeAdminName = decidedByName.trim().ifBlank { "Administrator" }
            val adminUserId = ensureOperationalUser(
                db = db,
                fullName = safeAdminName,
                roleCode = decidedByRole.trim().ifBlank { "ADMIN" },
            )
            // Gives a two-line note when a comment is present, e.g. "Review v2: APPROVE_FINAL"
            // then "Komentarz: ok". A blank comment leaves only the first line.
            val commentLine = buildString {
                append("Review v2: ").append(action.name)
                if (comment.isNotBlank()) append("\nKomentarz: ").append(comment.trim())
            }
            saveOrderNote(
                db = db,
                orderId = orderId,
                authorUserId = adminUserId,
                submittedRole = decidedByRole.trim().ifBlank { "ADMIN" },
                content = commentLine,
                createdAt = nowIso,
            )
            db.update(
                "orders",
                ContentValues().apply {
                    put("current_status_code", nextStatus.databaseValue)
                    put("raw_status", nextStatus.label)
                    // Both review flags follow the same rule: 1 only for DO_SPRAWDZENIA, otherwise
                    // 0.
                    put("requires_review", if (nextStatus == OrderStatus.DO_SPRAWDZENIA) 1 else 0)
                    put("to_verify_flag", if (nextStatus == OrderStatus.DO_SPRAWDZENIA) 1 else 0)
                    // Any status other than ZAMKNIETE writes an empty closed_at, so a reopened
                    // order loses its earlier close time.
                    put("closed_at", if (nextStatus == OrderStatus.ZAMKNIETE) nowIso else "")
                    put("updated_at", nowIso)
                },
                "order_id = ?",
                arrayOf(orderId),
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns null without opening the database when the order id or the trimmed note is blank.
     * Only the trimmed text is stored.
     */
    fun saveOrderNote(orderId: String, authorUserId: String, submittedRole: String, content: String, createdAt: String): String? =
        content.trim().let { safeNote ->
        if (orderId.isBlank() || safeNote.isBlank()) {
            null
        } else {
            withLocalDatabaseRecoveryLocked {
            val db = helper.writableDatabase
            saveOrderNote(db, orderId, authorUserId, submittedRole, safeNote, createdAt)
            }
        }
    }

    /**
     * A blank note fails with IllegalArgumentException before the order lookup or any database
     * access.
     */
    fun saveTechnicianVisitNote(orderId: String, submittedBy: String, submittedRole: String, content: String) {
        val safeContent = content.trim()
        require(safeContent.isNotBlank()) { "Brak tresci notatki" }
        val orderId = resolveStoredOrderId(orderId) ?: error("Nie znaleziono zlecenia $orderId w SQLite")
        val createdAt = java.time.Instant.now().toString()
        withLocalDatabaseRecoveryLocked {
            val db = helper.writableDatabase
            db.beginTransaction()
            try {
                val userId = ensureOperationalUser(
                    db = db,
                    fullName = submittedBy.trim().ifBlank { "Technik" },
                    roleCode = submittedRole.ifBlank { "TECHNICIAN" },
                )
                // The merge reads the stored text before the new note row is inserted. The note
                // row holds only the new content, while notes_text holds the merged result.
                val existing = getOrderNotesText(db, orderId)
                val merged = mergeOrderNotes(existing, safeContent)
                saveOrderNote(db, orderId, userId, submittedRole.ifBlank { "TECHNICIAN" }, safeContent, createdAt)
                db.update(
                    "orders",
                    ContentValues().apply {
                        put("notes_text", merged)
                        put("updated_at", createdAt)
                    },
                    "order_id = ?",
                    arrayOf(orderId),
                )
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    fun saveOrderAssignment(orderId: String, technicianId: String?, assignedByUserId: String?, assignedAt: String, createdAt: String): String? {
        // A missing technician means no assignment row. The caller gets null rather than an
        // exception.
        if (orderId.isBlank() || technicianId.isNullOrBlank()) return null
        return withLocalDatabaseRecoveryLocked {
            val db = helper.writableDatabase
            saveOrderAssignment(db, orderId, technicianId, assignedByUserId, assignedAt, createdAt)
        }
    }

    /**
     * Blank working time is treated as nothing to log, so it returns null.
     */
    fun saveOrderTimeLog(orderId: String, technicianId: String?, workingTime: String, numberOfPeople: Int, createdAt: String): String? =
        workingTime.trim().let { safeTimeValue ->
        if (orderId.isBlank() || safeTimeValue.isBlank()) {
            null
        } else {
            withLocalDatabaseRecoveryLocked {
            val db = helper.writableDatabase
            saveOrderTimeLog(db, orderId, technicianId, safeTimeValue, numberOfPeople, createdAt)
            }
        }
    }

    fun saveOrderMaterial(orderId: String, technicianId: String?, materialName: String, quantity: String, unit: String, createdAt: String): String? =
        materialName.trim().let { safeMaterialName ->
        if (orderId.isBlank() || safeMaterialName.isBlank()) {
            null
        } else {
            withLocalDatabaseRecoveryLocked {
            val db = helper.writableDatabase
            saveOrderMaterial(db, orderId, technicianId, safeMaterialName, quantity, unit, createdAt)
            }
        }
    }

    /**
     * When markAsCompleted is set the order is closed with raw status "WYKONANE". Otherwise it
     * goes to W_TRAKCIE with "DO WYKONANIA".
     */
    fun assignOrderToTechnician(
        orderId: String,
        technicianDisplayName: String,
        assignedByName: String,
        assignedByRole: String,
        priority: String,
        markAsCompleted: Boolean,
    ) {
        val safeTechnicianName = technicianDisplayName.trim()
        require(safeTechnicianName.isNotBlank()) { "Wybierz technika" }
        val safePriority = normalizeManualPriority(priority)
        val orderId = resolveStoredOrderId(orderId) ?: error("Nie znaleziono zlecenia $orderId w SQLite")
        val createdAt = java.time.Instant.now().toString()
        val targetStatusCode = if (markAsCompleted) {
            OrderStatus.ZAMKNIETE.databaseValue
        } else {
            OrderStatus.W_TRAKCIE.databaseValue
        }
        val targetRawStatus = if (markAsCompleted) "WYKONANE" else "DO WYKONANIA"
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            // Users and the technician are created before the close checks. A failed check rolls
            // them back with the rest of the transaction.
            val assignerUserId = ensureOperationalUser(
                db = db,
                fullName = assignedByName.trim().ifBlank { "Administrator" },
                roleCode = assignedByRole.trim().ifBlank { "ADMIN" },
            )
            val technicianUserId = ensureOperationalUser(
                db = db,
                fullName = safeTechnicianName,
                roleCode = "TECHNICIAN",
            )
            val technicianId = ensureOperationalTechnician(
                db = db,
                userId = technicianUserId,
                fullName = safeTechnicianName,
            ) ?: error("Nie udało się przygotować technika do przydziału")

            // The close checks match applyReviewDecision's final approval, so marking an order
            // completed here needs the same data.
            if (markAsCompleted) {
                val snapshot = getOrderReviewSnapshot(db, orderId)
                if (!canClose(snapshot)) {
                    error("Brak wymaganych danych do zamkni\u0119cia: co zrobiono, czas, materia\u0142")
                }
                if (requiresInvoice(snapshot) && snapshot.invoiceData.isBlank()) {
                    error("Brak faktury")
                }
            }

            saveOrderAssignment(
                db = db,
                orderId = orderId,
                technicianId = technicianId,
                assignedByUserId = assignerUserId,
                assignedAt = createdAt,
                createdAt = createdAt,
            )
            db.update(
                "orders",
                ContentValues().apply {
                    put("priority", safePriority)
                    put("current_status_code", targetStatusCode)
                    put("raw_status", targetRawStatus)
                    put("updated_at", createdAt)
                    // When the order is not being completed, closed_at is emptied, which reopens
                    // an order that was closed before.
                    put("closed_at", if (markAsCompleted) createdAt else "")
                },
                "order_id = ?",
                arrayOf(orderId),
            )
            saveOrderNote(
                db = db,
                orderId = orderId,
                authorUserId = assignerUserId,
                submittedRole = assignedByRole.trim().ifBlank { "ADMIN" },
                content = "Przydzielono do: ${safeTechnicianName} | Wa?no??: $safePriority | Status: $targetRawStatus",
                createdAt = createdAt,
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Delegates with false and empty strings for the extra arguments.
     */
    fun saveAdminNextStep(
        orderId: String,
        nextStepLabel: String,
        note: String,
        decidedByName: String,
        decidedByRole: String,
    ) = saveAdminNextStep(orderId, nextStepLabel, note, decidedByName, decidedByRole, false, "", "")
}
