package pl.elnelor.mobile.data.local

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import pl.elnelor.mobile.data.OrderStatus
import pl.elnelor.mobile.data.StableIds

class LocalDatabaseRepository {
    /**
     * Creates a follow-up order for contacting the tenant, copying the location and contact data
     * of the source order. Does nothing when the source order does not exist.
     */
    private fun createContactTenantFollowUpOrder(
        db: SQLiteDatabase,
        sourceOrderId: String,
        decidedByUserId: String,
        decidedByName: String,
        decidedByRole: String,
        note: String,
        localNumber: String,
        contactPhone: String,
        detailScope: String,
        createdAt: String
    ) {
        // Reads only the source columns copied below, capped at one row; `use` closes the cursor
        // on every exit, including the early return when the source order is missing.
        db.query(
            "orders",
            arrayOf(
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
                "building_type",
                "settlement_type",
                "priority"
            ),
            "order_id = ?",
            arrayOf(sourceOrderId),
            null,
            null,
            null,
            "1"
        ).use { sourceCursor ->
            if (!sourceCursor.moveToFirst()) return
            // The id is built from the source id and createdAt. If it matches an existing
            // order_id, the CONFLICT_REPLACE insert below replaces that row instead of failing.
            val newOrderId = StableIds.entity("contact-tenant-order", sourceOrderId, createdAt)
            val sourceTitle = sourceCursor.getStringByName("title")
            // With source title "Przeciek" this gives "Kontakt z lokatorem: Przeciek [z:
            // skontaktować się z lokatorem]". A blank title drops the colon part.
            val newTitle = buildString {
                append("Kontakt z lokatorem")
                if (sourceTitle.isNotBlank()) {
                    append(": ")
                    append(sourceTitle)
                }
                append(" [z: skontaktować się z lokatorem]")
            }
            val newDescription = buildString {
                append("Źródło automatyczne: skontaktować się z lokatorem.\n")
                // A blank detailScope falls back to the fixed default text, so the description
                // always has a body line after the source line.
                append(detailScope.ifBlank { "Skontaktować się z lokatorem w sprawie kontynuacji zgłoszenia." })
                if (note.isNotBlank()) {
                    append("\nKomentarz administratora: ")
                    append(note)
                }
            }
            db.insertWithOnConflict("orders", null, ContentValues().apply {
                put("order_id", newOrderId)
                // This comes from the wall clock, not createdAt, so two calls with the same
                // createdAt still get different external ids unless they land in the same
                // millisecond.
                put("external_order_id", "TENANT-${System.currentTimeMillis()}")
                put("record_state", "LOCAL")
                // A blank source id is stored as SQL NULL, not as an empty string. manager_id and
                // reported_by_user_id follow the same rule.
                put("building_id", sourceCursor.getStringByName("building_id").takeIf { it.isNotBlank() })
                put("address_snapshot", sourceCursor.getStringByName("address_snapshot"))
                put("street", sourceCursor.getStringByName("street"))
                put("building_number", sourceCursor.getStringByName("building_number"))
                // A non-blank localNumber from the caller overrides the source order's local
                // number.
                put("local_number", localNumber.ifBlank { sourceCursor.getStringByName("local_number") })
                put("manager_id", sourceCursor.getStringByName("manager_id").takeIf { it.isNotBlank() })
                put("manager_name", sourceCursor.getStringByName("manager_name"))
                put("reported_by_user_id", sourceCursor.getStringByName("reported_by_user_id").takeIf { it.isNotBlank() })
                put("reported_by_name", sourceCursor.getStringByName("reported_by_name"))
                put("created_by_user_id", decidedByUserId)
                put("ownership_scope", sourceCursor.getStringByName("ownership_scope"))
                put("title", newTitle)
                put("description", newDescription)
                put("findings", "")
                put("place_details", sourceCursor.getStringByName("place_details"))
                put("contact_phone", contactPhone)
                put("building_type", sourceCursor.getStringByName("building_type"))
                put("order_category", "KONTAKT_Z_LOKATOREM")
                put("priority", sourceCursor.getStringByName("priority"))
                put("current_status_code", OrderStatus.NOWE.databaseValue)
                put("raw_status", "KONTAKT Z LOKATOREM")
                put("source_type", "MANUAL_APP")
                put("order_type", "WYNIKOWE")
                // This links the follow-up order back to the order it was created from.
                put("parent_order_id", sourceOrderId)
                put("force_invoice", 0)
                put("source_sheet", "ADMIN_NEXT_STEP")
                put("planned_start_at", "")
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
                put(
                    "notes_text",
                    buildString {
                        append("Utworzono etap kontaktu z lokatorem.")
                        append("\nŹródło zlecenia: $sourceOrderId")
                        append("\nDecyzja: ${decidedByName.trim().ifBlank { "Administrator" }}")
                        // The role is added in parentheses only when it is non-blank after
                        // trimming, for example "Decyzja: Administrator (KIEROWNIK)".
                        append(if (decidedByRole.trim().isBlank()) "" else " (${decidedByRole.trim()})")
                    }
                )
                put("reminder_text", "Skontaktować się z lokatorem")
                put("settlement_type", sourceCursor.getStringByName("settlement_type"))
                put("net_price_text", "")
                put("planned_net_price_text", "")
                put("planned_cost", 0.0)
                put("actual_cost", 0.0)
                put("settlement_status", sourceCursor.getStringByName("settlement_type"))
                put("invoice_status", "")
                put("requires_review", 0)
                put("conflict_flag", 0)
                put("to_verify_flag", 0)
                put("created_at", createdAt)
                put("updated_at", createdAt)
                put("closed_at", "")
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

}
