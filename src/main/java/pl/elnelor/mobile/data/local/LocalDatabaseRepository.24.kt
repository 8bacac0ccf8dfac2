package pl.elnelor.mobile.data.local

import android.content.ContentValues
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import pl.elnelor.mobile.data.StableIds

// Helpers that read and write hidden review file names and forced-closed order ids in shared
// preferences, and helpers that insert order notes, assignments, time logs and materials into
// the local database.
class LocalDatabaseRepository(private val localPrefs: SharedPreferences) {
    private data class OperationalUserSnapshot(
        val userId: String,
        val login: String,
        val fullName: String,
        val roleCode: String
    )

    companion object {
        private const val KEY_HIDDEN_REVIEW_FILES = "hidden_review_files"
        private const val KEY_FORCED_CLOSED_ORDERS = "forced_closed_order_ids"
        private data class PendingReviewSnapshot(
            val workDone: String,
            val workingTime: String,
            val material: String,
            val invoiceData: String
        )
    }

    /**
     * The set returned by getStringSet must not be modified, so this builds a new trimmed set
     * without blank entries; callers may copy and edit it freely.
     */
    private fun hiddenReviewFileNames(): Set<String> =
        localPrefs.getStringSet(KEY_HIDDEN_REVIEW_FILES, emptySet())
            .orEmpty()
            .mapNotNull { it.trim().takeIf(String::isNotBlank) }
            .toSet()

    private fun forcedClosedOrderIds(): Set<String> =
        localPrefs.getStringSet(KEY_FORCED_CLOSED_ORDERS, emptySet())
            .orEmpty()
            .mapNotNull { it.trim().takeIf(String::isNotBlank) }
            .toSet()

    private fun rememberForcedClosedOrderId(orderSystemId: String) {
        val normalized = orderSystemId.trim()
        if (normalized.isBlank()) return
        val ids = forcedClosedOrderIds().toMutableSet()
        // Prefs are only rewritten when the id was actually new, so re-remembering an id costs no
        // write.
        if (ids.add(normalized)) {
            // apply() updates the in-memory prefs at once and writes to disk in the background.
            localPrefs.edit().putStringSet(KEY_FORCED_CLOSED_ORDERS, ids).apply()
        }
    }

    private fun forgetForcedClosedOrderId(orderSystemId: String) {
        val normalized = orderSystemId.trim()
        if (normalized.isBlank()) return
        val ids = forcedClosedOrderIds().toMutableSet()
        // Only a real removal triggers a write; forgetting an unknown id does nothing.
        if (ids.remove(normalized)) {
            localPrefs.edit().putStringSet(KEY_FORCED_CLOSED_ORDERS, ids).apply()
        }
    }

    /**
     * Names are trimmed before storing, so " a.pdf" and "a.pdf" count as one hidden file.
     */
    private fun rememberHiddenReviewFileName(fileName: String) {
        val normalized = fileName.trim()
        if (normalized.isBlank()) return
        val hidden = hiddenReviewFileNames().toMutableSet()
        if (hidden.add(normalized)) {
            localPrefs.edit().putStringSet(KEY_HIDDEN_REVIEW_FILES, hidden).apply()
        }
    }

    private fun saveOrderNote(
        db: SQLiteDatabase,
        orderId: String,
        authorUserId: String,
        submittedRole: String,
        content: String,
        createdAt: String
    ): String? {
        val normalized = content.trim()
        // Blank or whitespace-only content stores nothing and returns null; otherwise the trimmed
        // text is stored.
        if (normalized.isBlank()) return null
        // CONFLICT_REPLACE below overwrites an existing row with this id instead of failing the
        // insert.
        val id = StableIds.entity("order-note", orderId, createdAt, normalized)
        val values = ContentValues().apply {
            put("note_id", id)
            put("order_id", orderId)
            put("author_user_id", authorUserId)
            // An empty role is saved as TECHNICIAN.
            put("note_type", submittedRole.ifBlank { "TECHNICIAN" })
            put("note_text", normalized)
            put("created_at", createdAt)
            put("visibility_scope", "INTERNAL")
        }
        db.insertWithOnConflict("order_notes", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        return id
    }

    private fun saveOrderAssignment(
        db: SQLiteDatabase,
        orderId: String,
        technicianId: String?,
        assignedByUserId: String,
        assignedAt: String,
        createdAt: String
    ): String? {
        // Without a technician no assignment row is written and null is returned.
        if (technicianId.isNullOrBlank()) return null
        val id = StableIds.entity("assignment", orderId, technicianId, createdAt)
        val values = ContentValues().apply {
            put("assignment_id", id)
            put("order_id", orderId)
            put("technician_id", technicianId)
            put("assignment_role", "MAIN_TECHNICIAN")
            put("assigned_at", assignedAt)
            put("assigned_by_user_id", assignedByUserId)
            put("created_at", createdAt)
            // Later timestamps and notes are stored as empty strings, not NULL.
            put("accepted_at", "")
            put("started_at", "")
            put("finished_at", "")
            put("notes", "")
        }
        db.insertWithOnConflict("order_assignments", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        return id
    }

    private fun saveOrderTimeLog(
        db: SQLiteDatabase,
        orderId: String,
        technicianId: String,
        workingTime: String,
        numberOfPeople: Int,
        createdAt: String
    ): String? {
        val normalized = workingTime.trim()
        // A blank working time skips the log; the free text is kept as-is and minute columns stay
        // 0.
        if (normalized.isBlank()) return null
        val id = StableIds.entity("time-log", orderId, createdAt, normalized)
        val values = ContentValues().apply {
            put("time_log_id", id)
            put("order_id", orderId)
            put("technician_id", technicianId)
            put("work_date", createdAt)
            put("working_time_text", normalized)
            put("planned_minutes", 0)
            put("actual_minutes", 0)
            put("travel_minutes", 0)
            // Zero or negative counts are stored as 1, e.g. 0 becomes 1 and 3 stays 3.
            put("travel_people_count", numberOfPeople.coerceAtLeast(1))
            put("location_notes", "")
            put("work_notes", "")
            put("created_at", createdAt)
        }
        db.insertWithOnConflict("order_time_logs", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        return id
    }

    private fun saveOrderMaterial(
        db: SQLiteDatabase,
        orderId: String,
        technicianId: String,
        materialName: String,
        quantity: String,
        unit: String,
        createdAt: String
    ): String? {
        val normalized = materialName.trim()
        if (normalized.isBlank()) return null
        val id = StableIds.entity("order-material", orderId, createdAt, normalized)
        val values = ContentValues().apply {
            put("order_material_id", id)
            put("order_id", orderId)
            // The material is linked only by its name text; material_id is explicitly NULL.
            put("material_id", null as String?)
            put("technician_id", technicianId)
            put("material_name_text", normalized)
            put("quantity_text", quantity)
            put("unit_text", unit)
            put("planned_quantity", 0.0)
            put("actual_quantity", 0.0)
            put("planned_cost", 0.0)
            put("actual_cost", 0.0)
            put("added_at", createdAt)
            put("created_at", createdAt)
            put("notes", "")
        }
        db.insertWithOnConflict("order_materials", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        return id
    }

}
