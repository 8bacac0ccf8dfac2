package pl.elnelor.mobile.data.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.time.Instant
import pl.elnelor.mobile.data.BuildingContactItem
import pl.elnelor.mobile.data.CompletedOrderItem
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.OrderStatus
import pl.elnelor.mobile.data.ReviewItem
import pl.elnelor.mobile.data.StableIds

class LocalDatabaseRepository(
    context: Context
) {
    private var helper = SystemRegistryDatabaseHelper(context.applicationContext)

    /**
     * Joins each order to its latest assignment, the row with the highest assigned_at for that
     * order. Orders with no assignment still appear, with NULL assigned_to and assigned_at. Two
     * assignments sharing the same latest assigned_at both match, so one order can yield several
     * rows. The assignment columns must be taken from oa, not from the orders row.
     */
    private val orderQueryWithLatestAssignment =
        """
        FROM orders o
        LEFT JOIN (
            SELECT oa.order_id, oa.assigned_to, oa.assigned_at
            FROM order_assignments oa
            INNER JOIN (
                SELECT order_id, MAX(assigned_at) AS max_assigned_at
                FROM order_assignments
                GROUP BY order_id
            ) latest
                ON latest.order_id = oa.order_id
               AND latest.max_assigned_at = oa.assigned_at
        ) oa ON oa.order_id = o.order_id
        """.trimIndent()

    // Qualifies the order columns for the join with the latest assignment.
    private val orderProjectionWithAssignment =
        orderProjection.map { column ->
            when (column) {
                "order_id" -> "o.order_id"
                "external_order_id" -> "o.external_order_id"
                "address_normalized" -> "o.address_normalized"
                "opening_note" -> "o.opening_note"
                "created_at" -> "o.created_at"
                "updated_at" -> "o.updated_at"
                "contact_phone" -> "o.contact_phone"
                "notes_text" -> "o.notes_text"
                "system_name" -> "o.system_name"
                "priority" -> "o.priority"
                "visit_reason" -> "o.visit_reason"
                "current_status_code" -> "o.current_status_code"
                "planned_start_at" -> "o.planned_start_at"
                "reminder_text" -> "o.reminder_text"
                "assigned_to" -> "oa.assigned_to"
                "assigned_at" -> "oa.assigned_at"
                "actual_work_text" -> "o.actual_work_text"
                "actual_material_text" -> "o.actual_material_text"
                "net_price_text" -> "o.net_price_text"
                "invoice_reference" -> "o.invoice_reference"
                "closed_at" -> "o.closed_at"
                "source_sheet" -> "o.source_sheet"
                "revision_no" -> "o.revision_no"
                "requires_review" -> "o.requires_review"
                "last_review_file" -> "o.last_review_file"
                "last_review_type" -> "o.last_review_type"
                "last_review_at" -> "o.last_review_at"
                "reopened_at" -> "o.reopened_at"
                "reopened_by" -> "o.reopened_by"
                "reopen_reason" -> "o.reopen_reason"
                "reopen_status_code" -> "o.reopen_status_code"
                "planned_hours" -> "o.planned_hours"
                "actual_hours" -> "o.actual_hours"
                "invoice_address" -> "o.invoice_address"
                "invoice_number" -> "o.invoice_number"
                "task_origin" -> "o.task_origin"
                else -> column
            }
        }

    fun getBuildingContactsForAddress(address: String): List<BuildingContactItem> {
        // Collapses whitespace runs, so "  Długa   5 " becomes "Długa 5".
        val normalizedAddress = address.trim().replace(Regex("\\s+"), " ")
        // Whitespace-only input returns no contacts without touching the database.
        if (normalizedAddress.isBlank()) return emptyList()

        val parsedAddress = parseAddressParts(normalizedAddress)
        val db = helper.readableDatabase
        val items = mutableListOf<BuildingContactItem>()

        // Matches street and building number exactly, not the flat, so every local in the building
        // is returned. Rows are ordered by local_number ignoring case, newest first within one
        // local.
        db.query(
            "building_contacts",
            arrayOf(
                "building_contact_id",
                "building_id",
                "address_snapshot",
                "street",
                "building_number",
                "local_number",
                "phone_number",
                "created_at",
                "created_by",
                "created_by_role"
            ),
            "street = ? AND building_number = ?",
            arrayOf(parsedAddress.street, parsedAddress.buildingNumber),
            null,
            null,
            "local_number COLLATE NOCASE ASC, created_at DESC"
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // NULL columns become empty strings.
                items += BuildingContactItem(
                    buildingContactId = cursor.getString(0).orEmpty(),
                    buildingId = cursor.getString(1).orEmpty(),
                    addressSnapshot = cursor.getString(2).orEmpty(),
                    street = cursor.getString(3).orEmpty(),
                    buildingNumber = cursor.getString(4).orEmpty(),
                    localNumber = cursor.getString(5).orEmpty(),
                    phoneNumber = cursor.getString(6).orEmpty(),
                    createdAt = cursor.getString(7).orEmpty(),
                    createdBy = cursor.getString(8).orEmpty(),
                    createdByRole = cursor.getString(9).orEmpty()
                )
            }
        }

        return items
    }

    /**
     * Writes one row per phone line. It returns the number of non-blank lines, not the number of
     * rows the inserts reported.
     */
    private fun insertBuildingContacts(
        db: SQLiteDatabase,
        buildingId: String?,
        addressSnapshot: String,
        addressParts: AddressParts,
        normalizedLocalNumber: String,
        normalizedPhones: String,
        createdByName: String,
        createdByRole: String,
        createdAt: String
    ): Int {
        // Splits on '\n' only and drops blank lines, so "a\n\nb" gives two numbers and "" gives
        // none.
        val phoneNumbers = normalizedPhones.split('\n').filter { it.isNotBlank() }
        phoneNumbers.forEach { phoneNumber ->
            // Without a building id the contact is keyed by street and building number.
            val contactId = StableIds.entity(
                "building-contact",
                buildingId ?: (addressParts.street + "|" + addressParts.buildingNumber),
                normalizedLocalNumber,
                phoneNumber
            )
            val values = ContentValues().apply {
                put("building_contact_id", contactId)
                if (buildingId.isNullOrBlank()) putNull("building_id") else put("building_id", buildingId)
                put("address_snapshot", addressSnapshot)
                put("street", addressParts.street)
                put("building_number", addressParts.buildingNumber)
                put("local_number", normalizedLocalNumber)
                put("phone_number", phoneNumber)
                put("created_at", createdAt)
                put("created_by", createdByName.trim())
                put("created_by_role", createdByRole.trim())
            }
            // The id repeats for the same building, local and phone. A repeat therefore replaces
            // the earlier row, including its created_at and created_by.
            db.insertWithOnConflict(
                "building_contacts",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
            )
        }
        return phoneNumbers.size
    }

    private fun resolveBuildingSnapshotAddress(
        addressParts: AddressParts,
        fallbackAddress: String
    ): String {
        // Uses "street buildingNumber" only when both parts are present, for example "Długa" and
        // "5" giving "Długa 5". Otherwise it uses the trimmed fallback.
        val snapshotAddress = if (addressParts.street.isNotBlank() && addressParts.buildingNumber.isNotBlank()) {
            "${addressParts.street} ${addressParts.buildingNumber}".trim()
        } else {
            fallbackAddress.trim()
        }
        return snapshotAddress
    }

    private fun buildBuildingAddressKey(
        addressParts: AddressParts,
        fallbackAddress: String
    ): String {
        // Lowercases the text and turns each run of anything other than a-z, digits and Polish
        // lowercase letters into one space. "Długa 5/7A" becomes "długa 5 7a".
        return resolveBuildingSnapshotAddress(addressParts, fallbackAddress)
            .lowercase()
            .replace(Regex("[^a-z0-9ąćęłńóśźż]+"), " ")
            .trim()
            .replace(Regex("\\s+"), " ")
    }

    /**
     * Open means not in either closing status and not flagged requires_review. Priority sorts
     * 'awaryjny' 0, 'pilny' 1, 'normalny' 2, case- and space-insensitively. Anything else,
     * including NULL, sorts 3. Within a priority, a non-empty reopened_at replaces created_at, so
     * a reopened order ranks by its reopen time.
     */
    fun getOpenOrders(): List<OpenOrderItem> {
        val db = helper.readableDatabase
        val orders = mutableListOf<OpenOrderItem>()
        // This list reads assigned_to and assigned_at from the orders row itself, whereas
        // getOpenOrderById takes them from the latest assignment.
        db.query(
            "orders",
            openOrderListProjection,
            "current_status_code NOT IN (?, ?) AND requires_review = 0",
            arrayOf(OrderStatus.ZAMKNIETE.databaseValue, OrderStatus.DO_SPRAWDZENIA.databaseValue),
            null,
            null,
            """
            CASE
                WHEN LOWER(TRIM(priority)) = 'awaryjny' THEN 0
                WHEN LOWER(TRIM(priority)) = 'pilny' THEN 1
                WHEN LOWER(TRIM(priority)) = 'normalny' THEN 2
                ELSE 3
            END ASC,
            COALESCE(NULLIF(reopened_at, ''), created_at) DESC,
            updated_at DESC
            """.trimIndent()
        ).use { cursor ->
            while (cursor.moveToNext()) {
                orders += cursor.toOpenOrderItem()
            }
        }
        return orders
    }

    /**
     * The id may be either external_order_id or order_id. When several rows match, the most
     * recently updated wins. A blank id returns null without opening the database.
     */
    fun getOpenOrderById(id: String): OpenOrderItem? {
        if (id.isBlank()) return null
        val db = helper.readableDatabase
        db.rawQuery(
            """
                SELECT ${orderProjectionWithAssignment.joinToString(", ")}
                $orderQueryWithLatestAssignment
                WHERE o.current_status_code NOT IN (?, ?)
                  AND o.requires_review = 0
                  AND (o.external_order_id = ? OR o.order_id = ?)
                ORDER BY o.updated_at DESC
                LIMIT 1
                """.trimIndent(),
            arrayOf(
                OrderStatus.ZAMKNIETE.databaseValue,
                OrderStatus.DO_SPRAWDZENIA.databaseValue,
                id,
                id
            )
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            return cursor.toOpenOrderItem()
        }
    }

    /**
     * Completed covers submitted orders that are closed or still awaiting review. In SQLite, NULL
     * closed_at sorts last under DESC, and updated_at then created_at break ties.
     */
    fun getCompletedOrders(): List<CompletedOrderItem> {
        val db = helper.readableDatabase
        val orders = mutableListOf<CompletedOrderItem>()
        db.query(
            "orders",
            completedOrderListProjection,
            "source_sheet = ? AND current_status_code IN (?, ?)",
            arrayOf("SUBMITTED_ORDER", OrderStatus.ZAMKNIETE.databaseValue, OrderStatus.DO_SPRAWDZENIA.databaseValue),
            null,
            null,
            "closed_at DESC, updated_at DESC, created_at DESC"
        ).use { cursor ->
            while (cursor.moveToNext()) {
                orders += cursor.toCompletedOrderItem()
            }
        }
        return orders
    }

    /**
     * Same filter as getCompletedOrders, but with the full projection and the most recently
     * updated match.
     */
    fun getCompletedOrderById(id: String): CompletedOrderItem? {
        if (id.isBlank()) return null
        val db = helper.readableDatabase
        db.query(
            "orders",
            orderProjection,
            "source_sheet = ? AND current_status_code IN (?, ?) AND (external_order_id = ? OR order_id = ?)",
            arrayOf(
                "SUBMITTED_ORDER",
                OrderStatus.ZAMKNIETE.databaseValue,
                OrderStatus.DO_SPRAWDZENIA.databaseValue,
                id,
                id
            ),
            null,
            null,
            "updated_at DESC",
            "1"
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            return cursor.toCompletedOrderItem()
        }
    }

    fun updateCompletedOrderDetails(
        orderId: String,
        actualWork: String,
        finalTime: String,
        finalMaterial: String,
        netPrice: String,
        notes: String
    ) {
        // A null from resolveStoredOrderId throws IllegalStateException with this message before
        // anything is written.
        val resolvedOrderId = checkNotNull(resolveStoredOrderId(orderId)) {
            "Nie znaleziono zlecenia $orderId w SQLite"
        }
        // Instant.toString gives UTC ISO-8601 text.
        val updatedAt = Instant.now().toString()
        helper.writableDatabase.run {
            val values = ContentValues().apply {
                put("actual_work_text", actualWork.trim())
                put("final_time_text", finalTime.trim())
                put("actual_material_text", finalMaterial.trim())
                put("net_price_text", netPrice.trim())
                // The trimmed text goes to net_price_text and the parsed amount to actual_cost.
                // parseMoney receives the untrimmed input.
                put("actual_cost", parseMoney(netPrice))
                put("notes_text", notes.trim())
                put("updated_at", updatedAt)
            }
            val updated = update("orders", values, "order_id = ?", arrayOf(resolvedOrderId))
            // update returns the number of affected rows. Zero means nothing was saved, and that
            // is raised as an error.
            if (updated <= 0) {
                throw IllegalStateException("Nie udało się zaktualizować zlecenia $orderId")
            }
        }
    }

    fun updateOpenOrderMeetingReminder(
        orderId: String,
        scheduledAt: String,
        reminder: String
    ) {
        val resolvedOrderId = checkNotNull(resolveStoredOrderId(orderId)) {
            "Nie znaleziono zlecenia $orderId w SQLite"
        }
        val updatedAt = Instant.now().toString()
        helper.writableDatabase.run {
            val values = ContentValues().apply {
                put("planned_start_at", scheduledAt.trim())
                put("reminder_text", reminder.trim())
                put("updated_at", updatedAt)
            }
            val updated = update("orders", values, "order_id = ?", arrayOf(resolvedOrderId))
            if (updated <= 0) {
                throw IllegalStateException("Nie udało się zapisać przypomnienia dla zlecenia $orderId")
            }
        }
    }

    fun updateOpenOrderContactPhone(orderId: String, contactPhone: String) {
        val resolvedOrderId = checkNotNull(resolveStoredOrderId(orderId)) {
            "Nie znaleziono zlecenia $orderId w SQLite"
        }
        val updatedAt = Instant.now().toString()
        helper.writableDatabase.run {
            val values = ContentValues().apply {
                put("contact_phone", normalizeContactPhones(contactPhone))
                put("updated_at", updatedAt)
            }
            val updated = update("orders", values, "order_id = ?", arrayOf(resolvedOrderId))
            if (updated <= 0) {
                throw IllegalStateException("Nie udało się zapisać telefonu dla zlecenia $orderId")
            }
        }
    }

    /**
     * Hidden file names are read first. The matching rows are still loaded and then dropped from
     * the result, keeping newest saved_at first with file_name DESC as the tiebreak.
     */
    fun getReviewItems(): List<ReviewItem> {
        val hiddenReviewFileNames = hiddenReviewFileNames()
        val db = helper.readableDatabase
        val items = mutableListOf<ReviewItem>()
        db.query(
            "review_items_cache",
            arrayOf(
                "file_name",
                "type",
                "status",
                "saved_at",
                "order_id",
                "address",
                "submitted_by",
                "submitted_role",
                "working_time",
                "material",
                "findings",
                "work_done",
                "cash_collected",
                "invoice_data",
                "photos_info"
            ),
            null,
            null,
            null,
            null,
            "saved_at DESC, file_name DESC"
        ).use { cursor ->
            while (cursor.moveToNext()) {
                items += ReviewItem(
                    fileName = cursor.getString(0).orEmpty(),
                    type = cursor.getString(1).orEmpty(),
                    status = cursor.getString(2).orEmpty(),
                    savedAt = cursor.getString(3).orEmpty(),
                    orderId = cursor.getString(4).orEmpty(),
                    address = cursor.getString(5).orEmpty(),
                    submittedBy = cursor.getString(6).orEmpty(),
                    submittedRole = cursor.getString(7).orEmpty(),
                    workingTime = cursor.getString(8).orEmpty(),
                    material = cursor.getString(9).orEmpty(),
                    findings = cursor.getString(10).orEmpty(),
                    workDone = cursor.getString(11).orEmpty(),
                    cashCollected = cursor.getString(12).orEmpty(),
                    invoiceData = cursor.getString(13).orEmpty(),
                    photosInfo = cursor.getString(14).orEmpty()
                )
            }
        }
        return items.filterNot { it.fileName in hiddenReviewFileNames }
    }

    companion object {
        /**
         * Kept in the companion so it is already set when the instance property
         * orderProjectionWithAssignment maps over it. An instance property declared below that map
         * would still be null at that point. A new column that also exists in the oa subquery
         * (order_id, assigned_to, assigned_at) needs an entry in that map, or it stays unqualified
         * and is ambiguous in the join.
         */
        private val orderProjection = arrayOf(
            "order_id",
            "external_order_id",
            "address_normalized",
            "opening_note",
            "created_at",
            "updated_at",
            "contact_phone",
            "notes_text",
            "system_name",
            "priority",
            "visit_reason",
            "current_status_code",
            "planned_start_at",
            "reminder_text",
            "assigned_to",
            "assigned_at",
            "actual_work_text",
            "actual_material_text",
            "net_price_text",
            "invoice_reference",
            "closed_at",
            "source_sheet",
            "revision_no",
            "requires_review",
            "last_review_file",
            "last_review_type",
            "last_review_at",
            "reopened_at",
            "reopened_by",
            "reopen_reason",
            "reopen_status_code",
            "planned_hours",
            "actual_hours",
            "invoice_address",
            "invoice_number",
            "task_origin"
        )

        /**
         * The first 31 columns of orderProjection in the same order, ending at reopen_status_code,
         * without planned_hours through task_origin.
         */
        private val openOrderListProjection = arrayOf(
            "order_id",
            "external_order_id",
            "address_normalized",
            "opening_note",
            "created_at",
            "updated_at",
            "contact_phone",
            "notes_text",
            "system_name",
            "priority",
            "visit_reason",
            "current_status_code",
            "planned_start_at",
            "reminder_text",
            "assigned_to",
            "assigned_at",
            "actual_work_text",
            "actual_material_text",
            "net_price_text",
            "invoice_reference",
            "closed_at",
            "source_sheet",
            "revision_no",
            "requires_review",
            "last_review_file",
            "last_review_type",
            "last_review_at",
            "reopened_at",
            "reopened_by",
            "reopen_reason",
            "reopen_status_code"
        )

        /**
         * Unlike the other projections, this one omits opening_note and reminder_text and places
         * assigned_to and assigned_at after closed_at.
         */
        private val completedOrderListProjection = arrayOf(
            "order_id",
            "external_order_id",
            "address_normalized",
            "created_at",
            "updated_at",
            "contact_phone",
            "notes_text",
            "system_name",
            "priority",
            "visit_reason",
            "current_status_code",
            "planned_start_at",
            "actual_work_text",
            "actual_material_text",
            "net_price_text",
            "invoice_reference",
            "closed_at",
            "assigned_to",
            "assigned_at",
            "source_sheet",
            "revision_no",
            "requires_review",
            "last_review_file",
            "last_review_type",
            "last_review_at",
            "reopened_at",
            "reopened_by",
            "reopen_reason",
            "reopen_status_code"
        )
    }
}
