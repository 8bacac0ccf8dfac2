package pl.elnelor.mobile.data.local

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import pl.elnelor.mobile.data.Order
import pl.elnelor.mobile.data.OrderStatus
import pl.elnelor.mobile.data.StableIds

class LocalDatabaseRepository {

    // Copies the source order into a new follow-up order waiting for offer approval and adds a note to it.
    private fun createOfferApprovalFollowUpOrder(
        db: SQLiteDatabase,
        sourceOrderId: String,
        decidedByUserId: String,
        decidedByName: String,
        decidedByRole: String,
        note: String,
        waitingFor: String,
        createdAt: String
    ) {
        // The limit of "1" reads at most one source row, and only the first row is used.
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
                "contact_phone",
                "building_type",
                "priority",
                "settlement_type",
                "net_price_text",
                "planned_net_price_text",
                "planned_cost"
            ),
            "order_id = ?",
            arrayOf(sourceOrderId),
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                // With no source row, nothing is inserted and no note is saved.
                return
            }

            val newOrderId = StableIds.entity("offer-approval-order", sourceOrderId, createdAt)
            // The external id comes from the current clock, not from createdAt, so two calls
            // within the same millisecond get the same external id.
            val externalOrderId = "OFFER-${System.currentTimeMillis()}"
            val sourceTitle = cursor.getStringByName("title")
            val sourceDescription = cursor.getStringByName("description")
            // With a blank source title, only the fixed prefix and the bracketed suffix remain,
            // with no ": " separator.
            val title = buildString {
                append("Akceptacja oferty")
                if (sourceTitle.isNotBlank()) {
                    append(": ")
                    append(sourceTitle)
                }
                append(" [z: wy\u015blij ofert\u0119]")
            }
            // This text is stored as reminder_text. A blank waitingFor falls back to the generic
            // message.
            val waitingInfo = when {
                waitingFor.isBlank() -> "Czekamy na akceptacj\u0119 oferty"
                else -> "Czekamy na akceptacj\u0119: $waitingFor"
            }
            val description = buildString {
                append("\u0179r\u00f3d\u0142o automatyczne: wy\u015blij ofert\u0119.\n")
                append(
                    sourceDescription.ifBlank {
                        "Wymagane potwierdzenie oferty przez zarz\u0105dc\u0119 lub w\u0142a\u015bciciela."
                    }
                )

                // The administrator's comment is appended only when it is non-blank.
                if (note.isNotBlank()) {
                    append("\nKomentarz administratora: ")
                    append(note)
                }
            }
            val notesText = buildString {
                append("Utworzono etap: akceptacja oferty.")
                append("\n\u0179r\u00f3d\u0142o zlecenia: ")
                append(sourceOrderId)
                append("\nDecyzja: ")
                // A name of "  " with role " KIEROWNIK " yields "Decyzja: Administrator
                // (KIEROWNIK)". A blank role drops the parentheses.
                append(decidedByName.trim().ifBlank { "Administrator" })
                if (decidedByRole.trim().isNotBlank()) {
                    append(" (")
                    append(decidedByRole.trim())
                    append(")")
                }
            }

            val values = ContentValues().apply {
                put("order_id", newOrderId)
                put("external_order_id", externalOrderId)
                put("record_state", "LOCAL")
                // Blank ids become SQL NULL, while the text columns below keep blank strings as
                // they are.
                put("building_id", cursor.getStringByName("building_id").ifBlank { null })
                put("address_snapshot", cursor.getStringByName("address_snapshot"))
                put("street", cursor.getStringByName("street"))
                put("building_number", cursor.getStringByName("building_number"))
                put("local_number", cursor.getStringByName("local_number"))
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
                put("order_category", "AKCEPTACJA_OFERTY")
                put("priority", cursor.getStringByName("priority"))
                // The new order starts flagged for review and verification, with empty planning
                // and actual fields.
                put("current_status_code", OrderStatus.DO_SPRAWDZENIA.databaseValue)
                put("raw_status", "DO AKCEPTACJI OFERTY")
                put("source_type", "MANUAL_APP")
                put("order_type", "WYNIKOWE")
                put("parent_order_id", sourceOrderId)
                // force_invoice depends only on the normalized settlement type, while
                // settlement_type below stores the raw value read from the source.
                put("force_invoice", if (requiresInvoice(Order("", "", "", normalizeSettlementType(cursor.getStringByName("settlement_type")), false, ""))) 1 else 0)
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
                put("notes_text", notesText)
                put("reminder_text", waitingInfo)
                put("settlement_type", cursor.getStringByName("settlement_type"))
                put("net_price_text", cursor.getStringByName("net_price_text"))
                put("planned_net_price_text", cursor.getStringByName("planned_net_price_text"))
                // Blank or non-numeric planned_cost text is stored as 0.0.
                put("planned_cost", cursor.getStringByName("planned_cost").toDoubleOrNull() ?: 0.0)
                put("actual_cost", 0.0)
                put("settlement_status", cursor.getStringByName("settlement_type"))
                put("invoice_status", "")
                put("requires_review", 1)
                put("conflict_flag", 0)
                put("to_verify_flag", 1)
                put("created_at", createdAt)
                put("updated_at", createdAt)
                put("closed_at", "")
            }
            // CONFLICT_REPLACE overwrites any existing row with the same order_id instead of
            // failing, so reusing the same newOrderId replaces that order's row.
            db.insertWithOnConflict(
                "orders",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
            )
            // The note refers to newOrderId, so it is saved after the order row. Its role falls
            // back to "ADMIN" when decidedByRole is blank.
            saveOrderNote(
                db,
                newOrderId,
                decidedByUserId,
                decidedByRole.trim().ifBlank { "ADMIN" },
                "Nowa pozycja do akceptacji oferty utworzona po decyzji administratora.",
                createdAt
            )
        }
    }
}
