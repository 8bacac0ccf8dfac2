package pl.elnelor.mobile.data.local

import android.content.Context
import java.time.Instant
import kotlin.io.use
import pl.elnelor.mobile.data.BuildingContactItem
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.BuildingRegistryData
import pl.elnelor.mobile.data.Order
import pl.elnelor.mobile.data.OrderStatus
import pl.elnelor.mobile.data.OrderType
import pl.elnelor.mobile.data.StableIds

class LocalDatabaseRepository(
    context: Context,
) {
    /**
     * The application context is used so the helper does not hold on to a shorter-lived context.
     */
    private val helper = SystemRegistryDatabaseHelper(context.applicationContext)
    suspend fun createFollowUpOrderFromOrderId(
        parentOrderId: String,
        createdByName: String,
        createdByRole: String,
    ): String {
        // The id is matched against both order_id and external_order_id. When several rows match,
        // the most recently updated one is the source.
        val normalizedParentId = parentOrderId.trim()
        require(normalizedParentId.isNotBlank()) { "Brak parent_order_id" }

        // The source cursor stays open until the follow-up order has been created.
        return helper.readableDatabase.query(
            "orders",
            arrayOf(
                "order_id",
                "address_snapshot",
                "title",
                "description",
                "reported_by_name",
                "contact_phone",
                "priority",
                "settlement_type",
            ),
            "order_id = ? OR external_order_id = ?",
            arrayOf(normalizedParentId, normalizedParentId),
            null,
            null,
            "updated_at DESC",
            "1",
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                // This throws IllegalStateException when no source order matches.
                error("Nie znaleziono zlecenia źródłowego: $parentOrderId")
            }
            // Null columns become empty strings, so the ifBlank fallbacks below also cover NULLs.
            val source = object {
                val orderId = cursor.getString(0).orEmpty()
                val address = cursor.getString(1).orEmpty()
                val title = cursor.getString(2).orEmpty()
                val description = cursor.getString(3).orEmpty()
                val reportedByName = cursor.getString(4).orEmpty()
                val contactPhone = cursor.getString(5).orEmpty()
                val priority = cursor.getString(6).orEmpty()
                val settlementType = cursor.getString(7).orEmpty()
            }

            // Blank source fields fall back to defaults. With a blank title and address "Długa 5",
            // the subject is "Naprawa: Długa 5". The id returned is the new order's, not the
            // source's.
            createManualAdminOrder(
                address = source.address,
                subject = "Naprawa: ${source.title.ifBlank { source.address }}",
                description = source.description.ifBlank { source.title },
                source = "Zlecenie wynikowe",
                reportedByName = source.reportedByName.ifBlank { "System" },
                contactPhone = source.contactPhone,
                priority = source.priority.ifBlank { "normalny" },
                localNumber = "",
                settlementType = source.settlementType.ifBlank { "WSPOLNOTA" },
                technicianDisplayName = "",
                employeeName = "",
                createdByName = createdByName,
                createdByRole = createdByRole,
                orderType = OrderType.WYNIKOWE,
                sourceOrderId = source.orderId,
                invoiceRequired = requiresInvoice(
                    Order(
                        id = "",
                        note = "",
                        address = "",
                        settlementType = normalizeSettlementType(source.settlementType),
                        isDue = false,
                        assignedTechnician = "",
                    ),
                ),
            ).orderId
        }
    }

    fun getAssignedOpenOrderIdsForTechnician(technicianDisplayName: String): Set<String> {
        val normalizedTechnicianName = technicianDisplayName.trim()
        // A blank name returns an empty set without querying.
        if (normalizedTechnicianName.isBlank()) {
            return emptySet()
        }

        // The id is derived from the trimmed name. Assignment rows only match if they were written
        // with the same StableIds.entity derivation.
        val technicianId = StableIds.entity("technician", normalizedTechnicianName)
        val db = helper.readableDatabase
        // Both queries feed one set, so an id found twice appears once. The set keeps first-seen
        // order: assignment rows newest first, then marker matches by updated_at.
        val assignedOrderIds = linkedSetOf<String>()

        db.query(
            "order_assignments",
            arrayOf("order_id"),
            "technician_id = ?",
            arrayOf(technicianId),
            null,
            null,
            "assigned_at DESC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val orderId = cursor.getString(0).orEmpty()
                if (orderId.isNotBlank()) {
                    assignedOrderIds.add(orderId)
                }
            }
        }

        // Orders also count as assigned when their notes contain this marker with the trimmed
        // name, even with no row in order_assignments. Closed orders are excluded here, but
        // assignment rows are not filtered by status.
        val assignmentMarker = "Przydzielono: $normalizedTechnicianName"
        db.query(
            "orders",
            arrayOf("order_id"),
            "current_status_code != ? AND notes_text LIKE ?",
            arrayOf(OrderStatus.ZAMKNIETE.databaseValue, "%$assignmentMarker%"),
            null,
            null,
            "updated_at DESC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val orderId = cursor.getString(0).orEmpty()
                if (orderId.isNotBlank()) {
                    assignedOrderIds.add(orderId)
                }
            }
        }

        return assignedOrderIds
    }

    fun getOpenOrderIdsWithAnyAssignment(): Set<String> {
        val db = helper.readableDatabase
        val assignedOrderIds = linkedSetOf<String>()

        // Grouping by order_id gives one row per assigned order.
        db.query(
            "order_assignments",
            arrayOf("order_id"),
            null,
            null,
            "order_id",
            null,
            "assigned_at DESC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val orderId = cursor.getString(0).orEmpty()
                if (orderId.isNotBlank()) {
                    assignedOrderIds.add(orderId)
                }
            }
        }

        // This matches any assignment marker, whatever the name. It skips closed orders, orders in
        // review status and orders flagged requires_review.
        db.query(
            "orders",
            arrayOf("order_id"),
            "current_status_code NOT IN (?, ?) AND requires_review = 0 AND notes_text LIKE ?",
            arrayOf(
                OrderStatus.ZAMKNIETE.databaseValue,
                OrderStatus.DO_SPRAWDZENIA.databaseValue,
                "%Przydzielono:%",
            ),
            null,
            null,
            "updated_at DESC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val orderId = cursor.getString(0).orEmpty()
                if (orderId.isNotBlank()) {
                    assignedOrderIds.add(orderId)
                }
            }
        }

        return assignedOrderIds
    }

    fun getBuildings(): List<BuildingItem> {
        val db = helper.readableDatabase

        return db.query(
            "buildings",
            arrayOf(
                "building_id",
                "lp",
                "address_full",
                "street",
                "building_number",
                "local_number",
                "manager_name",
                "branch",
                "custom_name",
                "emergency_operator",
                "emergency_billing_mode",
                "notes",
                "manager_id",
                "building_type",
                "active_status",
            ),
            "active_status = ?",
            arrayOf("1"),
            null,
            null,
            "address_full COLLATE NOCASE ASC",
        ).use { cursor ->
            val buildings = mutableListOf<BuildingItem>()
            while (cursor.moveToNext()) {
                val buildingId = cursor.getString(0).orEmpty()
                val lp = cursor.getString(1).orEmpty()
                val addressFull = cursor.getString(2).orEmpty()
                val street = cursor.getString(3).orEmpty()
                val buildingNumber = cursor.getString(4).orEmpty()
                val localNumber = cursor.getString(5).orEmpty()
                val managerName = cursor.getString(6).orEmpty()
                val branch = cursor.getString(7).orEmpty()
                val customName = cursor.getString(8).orEmpty()
                val emergencyOperator = cursor.getString(9).orEmpty()
                val emergencyBillingMode = cursor.getString(10).orEmpty()
                val notes = cursor.getString(11).orEmpty()
                val managerId = cursor.getString(12).orEmpty()
                val buildingType = cursor.getString(13).orEmpty()
                // The flag is true only when the stored value is exactly 1.
                val activeStatus = cursor.getInt(14) == 1

                buildings.add(
                    BuildingItem(
                        id = buildingId,
                        lp = lp,
                        address = addressFull,
                        managerName = managerName,
                        branch = branch,
                        customName = customName,
                        emergencyOperator = emergencyOperator,
                        emergencyBillingMode = emergencyBillingMode,
                        notes = notes,
                        registry = BuildingRegistryData(
                            id = buildingId,
                            managerId = managerId,
                            addressFull = addressFull,
                            street = street,
                            buildingNumber = buildingNumber,
                            localNumber = localNumber,
                            buildingType = buildingType,
                            activeStatus = activeStatus,
                        ),
                    ),
                )
            }
            buildings
        }
    }

    fun getBuildingContacts(building: BuildingItem): List<BuildingContactItem> {
        val resolvedAddress = resolveBuildingAddressParts(building)
        // With a registry id, contacts match either by building_id or by street and number. That
        // way rows saved with a null building_id still show up.
        val whereClause = if (building.registry.id.isNotBlank()) {
            "building_id = ? OR (street = ? AND building_number = ?)"
        } else {
            "street = ? AND building_number = ?"
        }
        val whereArgs = if (building.registry.id.isNotBlank()) {
            arrayOf(building.registry.id, resolvedAddress.street, resolvedAddress.buildingNumber)
        } else {
            arrayOf(resolvedAddress.street, resolvedAddress.buildingNumber)
        }

        return helper.readableDatabase.query(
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
                "created_by_role",
            ),
            whereClause,
            whereArgs,
            null,
            null,
            "local_number COLLATE NOCASE ASC, created_at DESC",
        ).use { cursor ->
            val contacts = mutableListOf<BuildingContactItem>()
            while (cursor.moveToNext()) {
                contacts.add(
                    BuildingContactItem(
                        id = cursor.getString(0).orEmpty(),
                        buildingId = cursor.getString(1).orEmpty(),
                        addressSnapshot = cursor.getString(2).orEmpty(),
                        street = cursor.getString(3).orEmpty(),
                        buildingNumber = cursor.getString(4).orEmpty(),
                        localNumber = cursor.getString(5).orEmpty(),
                        phoneNumber = cursor.getString(6).orEmpty(),
                        createdAt = cursor.getString(7).orEmpty(),
                        createdBy = cursor.getString(8).orEmpty(),
                        createdByRole = cursor.getString(9).orEmpty(),
                    ),
                )
            }
            contacts
        }
    }

    fun saveBuildingContacts(
        building: BuildingItem,
        localNumber: String,
        phoneNumbers: String,
        createdByName: String,
        createdByRole: String,
    ): Int {
        val resolvedLocalNumber = localNumber.trim()
        // Validation runs before the transaction opens, so bad input throws
        // IllegalArgumentException without touching the database.
        require(resolvedLocalNumber.isNotBlank()) { "Numer lokalu nie może być pusty" }
        val resolvedPhoneValue = normalizeContactPhones(phoneNumbers)
        // The check applies to the normalized value. Input that normalizes to nothing is rejected
        // even if it was not blank.
        require(resolvedPhoneValue.isNotBlank()) { "Telefon nie może być pusty" }

        val resolvedAddress = resolveBuildingAddressParts(building)
        val addressSnapshot = resolveBuildingSnapshotAddress(resolvedAddress, building.address)
        val db = helper.writableDatabase

        db.beginTransaction()
        return try {
            // A blank registry id is stored as a null building_id. Such contacts are then found
            // only by street and number.
            val persistedBuildingId = building.registry.id.takeIf { it.isNotBlank() }
            val createdAt = Instant.now().toString()
            val inserted = insertBuildingContacts(
                db = db,
                buildingId = persistedBuildingId,
                addressSnapshot = addressSnapshot,
                addressParts = resolvedAddress,
                normalizedLocalNumber = resolvedLocalNumber,
                normalizedPhones = resolvedPhoneValue,
                createdByName = createdByName,
                createdByRole = createdByRole,
                createdAt = createdAt,
            )
            // The transaction is marked successful only after the insert returns. Any exception
            // before this point rolls the insert back in endTransaction.
            db.setTransactionSuccessful()
            inserted
        } finally {
            db.endTransaction()
        }
    }

    fun saveBuildingContactsForAddress(
        address: String,
        localNumber: String,
        phoneNumbers: String,
        createdByName: String,
        createdByRole: String,
    ): Int {
        // Whitespace runs collapse to one space before use. For example, "  Długa   5 " becomes
        // "Długa 5".
        val normalizedInputAddress = address.trim().replace(Regex("\\s+"), " ")
        require(normalizedInputAddress.isNotBlank()) { "Uzupe?nij adres budynku" }

        val resolvedLocalNumber = localNumber.trim()
        require(resolvedLocalNumber.isNotBlank()) { "Numer lokalu nie może być pusty" }

        val resolvedPhoneValue = normalizeContactPhones(phoneNumbers)
        require(resolvedPhoneValue.isNotBlank()) { "Telefon nie może być pusty" }

        val addressParts = parseAddressParts(normalizedInputAddress)
        val db = helper.writableDatabase

        db.beginTransaction()
        return try {
            val createdAt = Instant.now().toString()
            // The building lookup or creation shares the contact transaction. A failed contact
            // insert therefore also undoes a newly created building.
            val persistedBuilding = ensureBuildingForManualOrder(db, normalizedInputAddress, addressParts, createdAt)
            val addressSnapshot = resolveBuildingSnapshotAddress(addressParts, normalizedInputAddress)
            val inserted = insertBuildingContacts(
                db = db,
                buildingId = persistedBuilding.buildingId.takeIf { it.isNotBlank() },
                addressSnapshot = addressSnapshot,
                addressParts = addressParts,
                normalizedLocalNumber = resolvedLocalNumber,
                normalizedPhones = resolvedPhoneValue,
                createdByName = createdByName,
                createdByRole = createdByRole,
                createdAt = Instant.now().toString(),
            )
            // This is reached only when both the building step and the insert succeeded.
            db.setTransactionSuccessful()
            inserted
        } finally {
            db.endTransaction()
        }
    }

}
