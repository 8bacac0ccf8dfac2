package pl.elnelor.mobile.data.local

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import kotlin.io.use
import pl.elnelor.mobile.data.OrderStatus
import pl.elnelor.mobile.data.StableIds

class LocalDatabaseRepository {
    // Copies the source order into a new local follow-up order (status NOWE) and adds a note to it.
    private fun createContinuationFollowUpOrder(
        db: android.database.sqlite.SQLiteDatabase,
        sourceOrderId: String,
        decidedByUserId: String,
        decidedByName: String,
        decidedByRole: String,
        followUpKey: String,
        note: String,
        createdAt: String,
        priority: String,
        scheduledAt: String,
        localNumberOverride: String,
    ) {
        val columns = arrayOf(
            "building_id",
            "address_snapshot",
            "street",
            "building_number",
            "local_number",
            "manager_id",
            "manager_name",
            "reported_by_user_id",
            "reported_by_name",
            "ownership_scope",
            "title",
            "description",
            "place_details",
            "contact_phone",
            "building_type",
            "settlement_type",
            "actual_work_text",
            "notes_text",
            "reminder_text",
        )
        // Reads at most one row; the cursor stays open until the follow-up row and its note are
        // written.
        db.query("orders", columns, "order_id = ?", arrayOf(sourceOrderId), null, null, null, "1").use { cursor ->
            if (!cursor.moveToFirst()) return
            // Only the exact key "obserwacja" selects observation mode; any other key, including a
            // blank one, is treated as further work.
            val isObservation = followUpKey == "obserwacja"
            val followUpOrderId = StableIds.entity("continuation-order", sourceOrderId, followUpKey, createdAt)
            // Uses the wall clock rather than createdAt, so this value differs between calls even
            // when order_id comes out the same.
            val followUpExternalOrderId = if (isObservation) {
                "OBS-${System.currentTimeMillis()}"
            } else {
                "WORK-${System.currentTimeMillis()}"
            }
            val sourceTitle = cursor.getStringByName("title")
            val sourceDescription = cursor.getStringByName("description")
            val sourceActualWork = cursor.getStringByName("actual_work_text")
            val sourceNotes = cursor.getStringByName("notes_text")
            val sourceReminder = cursor.getStringByName("reminder_text")
            // Example: source title "Przeciek" gives "Dalsze prace: Przeciek [z: dalsze prace]"; a
            // blank source title gives "Obserwacja [z: obserwacja]".
            val title = buildString {
                if (isObservation) append("Obserwacja") else append("Dalsze prace")
                if (sourceTitle.isNotBlank()) {
                    append(": ")
                    append(sourceTitle)
                }
                append(" [z: ")
                append(if (isObservation) "obserwacja" else "dalsze prace")
                append("]")
            }
            val description = buildString {
                append("Źródło automatyczne: ")
                append(if (isObservation) "obserwacja" else "dalsze prace")
                append(".\n")
                append(
                    sourceDescription.ifBlank {
                        if (isObservation) {
                            "Kontynuacja w trybie obserwacji po zamknięciu poprzedniego etapu."
                        } else {
                            "Kontynuacja prac po zamknięciu poprzedniego etapu."
                        }
                    },
                )
                if (sourceActualWork.isNotBlank()) {
                    append("\nPoprzednio wykonano: ")
                    append(sourceActualWork)
                }
                if (note.isNotBlank()) {
                    append("\nKomentarz administratora: ")
                    append(note)
                }
            }
            val sourceNotesText = buildString {
                append("Utworzono etap: ")
                append(if (isObservation) "obserwacja" else "dalsze prace")
                append(".\nŹródło zlecenia: ")
                append(sourceOrderId)
                append("\nDecyzja: ")
                // A blank decider name is recorded as "Administrator"; the role is appended in
                // parentheses only when it is not blank.
                append(decidedByName.trim().ifBlank { "Administrator" })
                if (decidedByRole.trim().isNotBlank()) {
                    append(" (")
                    append(decidedByRole.trim())
                    append(")")
                }
                if (sourceNotes.isNotBlank()) {
                    append("\nPoprzednie uwagi: ")
                    append(sourceNotes)
                }
            }
            // Reminder priority: the admin note, then the source reminder, then the stage label.
            val reminderText = when {
                note.isNotBlank() -> note
                sourceReminder.isNotBlank() -> sourceReminder
                isObservation -> "Obserwacja"
                else -> "Dalsze prace"
            }
            // A blank override keeps the source order's local number.
            val targetLocalNumber = localNumberOverride.ifBlank { cursor.getStringByName("local_number") }
            // Inserted with CONFLICT_REPLACE, so an existing row with the same order_id is
            // overwritten instead of failing.
            ContentValues().apply {
                put("order_id", followUpOrderId)
                put("external_order_id", followUpExternalOrderId)
                put("record_state", "LOCAL")
                // Blank id columns are stored as NULL, while blank text columns such as names stay
                // empty strings.
                put("building_id", cursor.getStringByName("building_id").ifBlank { null })
                put("address_snapshot", cursor.getStringByName("address_snapshot"))
                put("street", cursor.getStringByName("street"))
                put("building_number", cursor.getStringByName("building_number"))
                put("local_number", targetLocalNumber)
                put("manager_id", cursor.getStringByName("manager_id").ifBlank { null })
                put("manager_name", cursor.getStringByName("manager_name"))
                put("reported_by_user_id", cursor.getStringByName("reported_by_user_id").ifBlank { null })
                put("reported_by_name", cursor.getStringByName("reported_by_name"))
                put("created_by_user_id", decidedByUserId)
                put("ownership_scope", cursor.getStringByName("ownership_scope"))
                put("title", title)
                put("description", description)
                put("findings", "")
                put("place_details", cursor.getStringByName("place_details"))
                put("contact_phone", cursor.getStringByName("contact_phone"))
                put("building_type", cursor.getStringByName("building_type"))
                put("order_category", if (isObservation) "OBSERWACJA" else "DALSZE_PRACE")
                put("priority", priority)
                put("current_status_code", OrderStatus.NOWE.databaseValue)
                put("raw_status", if (isObservation) "OBSERWACJA" else "DALSZE PRACE")
                put("source_type", "MANUAL_APP")
                put("order_type", "WYNIKOWE")
                // Links the new order back to its source order.
                put("parent_order_id", sourceOrderId)
                put("force_invoice", 0)
                put("source_sheet", "ADMIN_NEXT_STEP")
                put("planned_start_at", scheduledAt)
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
                put("notes_text", sourceNotesText)
                put("reminder_text", reminderText)
                put("settlement_type", cursor.getStringByName("settlement_type"))
                put("net_price_text", "")
                put("planned_net_price_text", "")
                put("planned_cost", 0.0)
                put("actual_cost", 0.0)
                // Filled from the source settlement_type column, the same value written to
                // settlement_type below.
                put("settlement_status", cursor.getStringByName("settlement_type"))
                put("invoice_status", "")
                put("requires_review", 0)
                put("conflict_flag", 0)
                put("to_verify_flag", 0)
                put("created_at", createdAt)
                put("updated_at", createdAt)
                put("closed_at", "")
            }.also { values ->
                db.insertWithOnConflict("orders", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
            // The note is saved only after the order row exists, using the same role fallback,
            // with "ADMIN" in place of a blank role.
            saveOrderNote(
                db = db,
                orderId = followUpOrderId,
                authorUserId = decidedByUserId,
                submittedRole = decidedByRole.trim().ifBlank { "ADMIN" },
                content = "Nowe zlecenie utworzone po zamknięciu etapu: ${if (isObservation) "obserwacja" else "dalsze prace"}",
                createdAt = createdAt,
            )
        }
    }

}
