package pl.elnelor.mobile.data.local

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import pl.elnelor.mobile.data.OrderStatus
import pl.elnelor.mobile.data.StableIds

class LocalDatabaseRepository {
    // Copies the source order's data into a new follow-up order that waits for approval.
    private fun createWaitingApprovalFollowUpOrder(
        db: SQLiteDatabase,
        sourceOrderId: String,
        decidedByUserId: String,
        decidedByName: String,
        decidedByRole: String,
        waitingFor: String,
        detailScope: String,
        plannedPrice: String,
        note: String,
        createdAt: String,
    ) {
        val sourceCursor = db.query(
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
                "place_details",
                "contact_phone",
                "building_type",
                "settlement_type",
                "priority",
            ),
            "order_id = ?",
            arrayOf(sourceOrderId),
            null,
            null,
            null,
            "1",
        )

        try {
            // If the source order is missing, the method returns without inserting anything and
            // without telling the caller.
            if (!sourceCursor.moveToFirst()) {
                return
            }

            // The id is built from the source order id and createdAt, so a repeat call with the
            // same pair targets the same row, and the replace at insert overwrites it instead of
            // adding a second follow-up.
            val followUpOrderId = StableIds.entity("approval-order", sourceOrderId, createdAt)
            val sourceTitle = sourceCursor.getStringByName("title")
            // For example, the source title "Wymiana zamka" gives "Czekamy na akceptację: Wymiana
            // zamka [z: czekamy na akceptację]". A blank title drops the colon part.
            val followUpTitle = buildString {
                append("Czekamy na akceptację")
                if (sourceTitle.isNotBlank()) {
                    append(": ")
                    append(sourceTitle)
                }
                append(" [z: czekamy na akceptację]")
            }
            // detailScope is always written. The price and comment lines are added only when they
            // are non-blank.
            val followUpDescription = buildString {
                append("Źródło automatyczne: czekamy na akceptację.\n")
                append(detailScope)
                if (plannedPrice.isNotBlank()) {
                    append("\nCena: ")
                    append(plannedPrice)
                }
                if (note.isNotBlank()) {
                    append("\nKomentarz administratora: ")
                    append(note)
                }
            }

            val values = ContentValues().apply {
                put("order_id", followUpOrderId)
                // Uses the current clock rather than createdAt, so this value differs on each call
                // even when order_id repeats.
                put("external_order_id", "APPROVAL-${System.currentTimeMillis()}")
                put("record_state", "LOCAL")
                // Blank ids are stored as NULL, while the other copied text columns keep the
                // source value as it is, even when it is empty.
                put("building_id", sourceCursor.getStringByName("building_id").ifBlank { null })
                put("address_snapshot", sourceCursor.getStringByName("address_snapshot"))
                put("street", sourceCursor.getStringByName("street"))
                put("building_number", sourceCursor.getStringByName("building_number"))
                put("local_number", sourceCursor.getStringByName("local_number"))
                put("manager_id", sourceCursor.getStringByName("manager_id").ifBlank { null })
                put("manager_name", sourceCursor.getStringByName("manager_name"))
                put("reported_by_user_id", sourceCursor.getStringByName("reported_by_user_id").ifBlank { null })
                put("reported_by_name", sourceCursor.getStringByName("reported_by_name"))
                put("created_by_user_id", decidedByUserId)
                put("ownership_scope", sourceCursor.getStringByName("ownership_scope"))
                put("title", followUpTitle)
                put("description", followUpDescription)
                put("findings", "")
                put("place_details", sourceCursor.getStringByName("place_details"))
                put("contact_phone", sourceCursor.getStringByName("contact_phone"))
                put("building_type", sourceCursor.getStringByName("building_type"))
                put("order_category", Companion.ORDER_CATEGORY_APPROVAL)
                put("priority", sourceCursor.getStringByName("priority"))
                // The follow-up always starts as NOWE, whatever status the source order has.
                put("current_status_code", OrderStatus.NOWE.databaseValue)
                put("raw_status", "CZEKAMY NA AKCEPTACJ?")
                put("source_type", "MANUAL_APP")
                put("order_type", Companion.ORDER_TYPE_FOLLOW_UP)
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
                        append("Utworzono etap oczekiwania na akceptację.\n")
                        append("Źródło zlecenia: ")
                        append(sourceOrderId)
                        append("\nDecyzja: ")
                        // A blank name falls back to "Administrator", and the role is shown only
                        // when it is non-blank.
                        append(decidedByName.trim().ifBlank { "Administrator" })
                        if (decidedByRole.isNotBlank()) {
                            append(" (")
                            append(decidedByRole.trim())
                            append(")")
                        }
                    },
                )
                put(
                    "reminder_text",
                    if (waitingFor.isBlank()) {
                        "Czekamy na akceptację"
                    } else {
                        "Czekamy na akceptację: $waitingFor"
                    },
                )
                put("settlement_type", sourceCursor.getStringByName("settlement_type"))
                put("net_price_text", "")
                put("planned_net_price_text", plannedPrice)
                // The price is kept twice, as the raw text and as the number parsed from it.
                put("planned_cost", parseMoney(plannedPrice))
                put("actual_cost", 0.0)
                put("settlement_status", sourceCursor.getStringByName("settlement_type"))
                put("invoice_status", "")
                put("requires_review", 0)
                put("conflict_flag", 0)
                put("to_verify_flag", 0)
                put("created_at", createdAt)
                put("updated_at", createdAt)
                put("closed_at", "")
            }
            // With CONFLICT_REPLACE, a row that clashes on a unique key is deleted and this whole
            // row is written in its place; nothing is merged.
            db.insertWithOnConflict("orders", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        } finally {
            // Runs on every path, including the early return, so the cursor is always closed.
            sourceCursor.close()
        }
    }

    private companion object {
        const val ORDER_TYPE_FOLLOW_UP = "WYNIKOWE"
        const val ORDER_CATEGORY_APPROVAL = "OCZEKIWANIE_AKCEPTACJI"
    }
}
