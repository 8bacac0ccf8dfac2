package pl.elnelor.mobile.data.local

import android.database.Cursor
import java.util.Locale
import pl.elnelor.mobile.data.CompletedOrderItem
import pl.elnelor.mobile.data.EntityRef
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.Order
import pl.elnelor.mobile.data.OrderExecutionData
import pl.elnelor.mobile.data.OrderIdentifiers
import pl.elnelor.mobile.data.OrderLifecycleData
import pl.elnelor.mobile.data.OrderMaterialData
import pl.elnelor.mobile.data.OrderRequestData
import pl.elnelor.mobile.data.OrderResponsibility
import pl.elnelor.mobile.data.OrderStatus
import pl.elnelor.mobile.data.OrderTimeData
import pl.elnelor.mobile.data.OrderValuationData
import pl.elnelor.mobile.data.OwnershipType
import pl.elnelor.mobile.data.ReviewAction
import pl.elnelor.mobile.data.StableIds

class LocalDatabaseRepository {

    private fun Cursor.toOpenOrderItem(): OpenOrderItem {
        val orderId = getStringByName("order_id")
        val externalOrderId = getStringByName("external_order_id")
        val buildingId = getStringByName("building_id")
        val managerId = getStringByName("manager_id")
        val reportedById = getStringByName("reported_by_user_id")
        val managerName = getStringByName("manager_name")
        val reportedByName = getStringByName("reported_by_name")
        // Normalized once so valuation and ownership inference see the same value.
        val settlementType = normalizeSettlementType(getStringByName("settlement_type"))
        val placeDetails = getStringByName("place_details")

        return OpenOrderItem(
            identifiers = OrderIdentifiers(
                orderId = orderId,
                externalOrderId = externalOrderId,
                buildingId = buildingId,
                managerId = managerId,
                reportedById = reportedById,
                ownerUnitId = getStringByName("assigned_technician_id").ifBlank { null }
            ),
            responsibility = OrderResponsibility(
                owner = getStringByName("assigned_technician_name").let { ownerName ->
                    if (ownerName.isNotBlank() || getStringByName("assigned_technician_login").isNotBlank()) {
                        EntityRef(
                            id = getStringByName("assigned_technician_login").ifBlank { getStringByName("assigned_technician_id") },
                            name = ownerName
                        )
                    } else {
                        // With both the name and the login blank, there is no owner, even though
                        // ownerUnitId may still hold the technician id.
                        null
                    }
                },
                reportedBy = EntityRef(id = reportedById, name = reportedByName),
                manager = EntityRef(id = managerId, name = managerName),
                ownershipType = ownershipFromDatabase(
                    raw = getStringByName("ownership_scope"),
                    placeDetails = placeDetails,
                    settlementType = settlementType
                )
            ),
            request = OrderRequestData(
                reportedAt = getStringByName("created_at"),
                plannedAt = getStringByName("planned_start_at"),
                addressRaw = getStringByName("address_snapshot"),
                street = getStringByName("street"),
                buildingNumber = getStringByName("building_number"),
                localNumber = getStringByName("local_number"),
                placeDetails = placeDetails,
                title = getStringByName("title"),
                description = getStringByName("description"),
                findings = getStringByName("findings"),
                tenantPhone = getStringByName("contact_phone"),
                buildingType = getStringByName("building_type")
            ),
            execution = OrderExecutionData(
                actualWork = getStringByName("actual_work_text"),
                notes = getStringByName("notes_text")
            ),
            valuation = OrderValuationData(
                settlementType = settlementType
            ),
            material = OrderMaterialData(
                workingMaterials = getStringByName("working_material_text")
            ),
            time = OrderTimeData(
                runningTime = getStringByName("running_time_text"),
                rides = getStringByName("rides_text")
            ),
            lifecycle = OrderLifecycleData(
                lifecycle = getStringByName("record_state"),
                status = OrderStatus.fromRaw(getStringByName("current_status_code")),
                rawStatus = getStringByName("raw_status"),
                priority = getStringByName("priority"),
                reminder = getStringByName("reminder_text"),
                sourceSheet = getStringByName("source_sheet"),
                visibilityScope = getStringByName("visibility_scope"),
                workflowStatus = getStringByName("workflow_status_code"),
                reopenedAt = getStringByName("reopened_at"),
                reopenCount = getIntByName("reopen_count"),
                workerApproved = getBooleanByName("worker_approved"),
                workerApprovedBy = getStringByName("worker_approved_by"),
                workerApprovedAt = getStringByName("worker_approved_at"),
                managerApproved = getBooleanByName("manager_approved"),
                managerApprovedBy = getStringByName("manager_approved_by"),
                managerApprovedAt = getStringByName("manager_approved_at"),
                adminApproved = getBooleanByName("admin_approved"),
                adminApprovedBy = getStringByName("admin_approved_by"),
                adminApprovedAt = getStringByName("admin_approved_at"),
                invoiceApproved = getBooleanByName("invoice_approved"),
                invoiceApprovedBy = getStringByName("invoice_approved_by"),
                invoiceApprovedAt = getStringByName("invoice_approved_at"),
                workflowHistory = getStringByName("workflow_history_json")
            )
        )
    }

    /**
     * Unlike the open mapping, this one sets no owner, planned start, priority or reminder. It
     * does read the closing time, prices, and planned versus final materials and time.
     */
    private fun Cursor.toCompletedOrderItem(): CompletedOrderItem {
        val orderId = getStringByName("order_id")
        val externalOrderId = getStringByName("external_order_id")
        val buildingId = getStringByName("building_id")
        val managerId = getStringByName("manager_id")
        val reportedById = getStringByName("reported_by_user_id")
        val managerName = getStringByName("manager_name")
        val reportedByName = getStringByName("reported_by_name")
        val settlementType = normalizeSettlementType(getStringByName("settlement_type"))
        val placeDetails = getStringByName("place_details")

        return CompletedOrderItem(
            identifiers = OrderIdentifiers(
                orderId = orderId,
                externalOrderId = externalOrderId,
                buildingId = buildingId,
                managerId = managerId,
                reportedById = reportedById
            ),
            responsibility = OrderResponsibility(
                reportedBy = EntityRef(
                    id = reportedById,
                    name = reportedByName
                ),
                manager = EntityRef(
                    id = managerId,
                    name = managerName
                ),
                ownershipType = ownershipFromDatabase(
                    raw = getStringByName("ownership_scope"),
                    placeDetails = placeDetails,
                    settlementType = settlementType
                )
            ),
            request = OrderRequestData(
                reportedAt = getStringByName("created_at"),
                addressRaw = getStringByName("address_snapshot"),
                street = getStringByName("street"),
                buildingNumber = getStringByName("building_number"),
                localNumber = getStringByName("local_number"),
                placeDetails = placeDetails,
                title = getStringByName("title"),
                description = getStringByName("description"),
                findings = getStringByName("findings"),
                tenantPhone = getStringByName("contact_phone"),
                buildingType = getStringByName("building_type")
            ),
            execution = OrderExecutionData(
                approvedAt = getStringByName("closed_at"),
                actualWork = getStringByName("actual_work_text"),
                notes = getStringByName("notes_text")
            ),
            valuation = OrderValuationData(
                settlementType = settlementType,
                netPrice = getStringByName("net_price_text"),
                plannedNetPrice = getStringByName("planned_net_price_text")
            ),
            material = OrderMaterialData(
                plannedMaterials = getStringByName("planned_material_text"),
                actualMaterials = getStringByName("actual_material_text")
            ),
            time = OrderTimeData(
                plannedTime = getStringByName("planned_time_text"),
                finalTime = getStringByName("final_time_text")
            ),
            lifecycle = OrderLifecycleData(
                lifecycle = getStringByName("record_state"),
                status = OrderStatus.fromRaw(getStringByName("current_status_code")),
                rawStatus = getStringByName("raw_status"),
                sourceSheet = getStringByName("source_sheet"),
                visibilityScope = getStringByName("visibility_scope"),
                workflowStatus = getStringByName("workflow_status_code"),
                reopenedAt = getStringByName("reopened_at"),
                reopenCount = getIntByName("reopen_count"),
                workerApproved = getBooleanByName("worker_approved"),
                workerApprovedBy = getStringByName("worker_approved_by"),
                workerApprovedAt = getStringByName("worker_approved_at"),
                managerApproved = getBooleanByName("manager_approved"),
                managerApprovedBy = getStringByName("manager_approved_by"),
                managerApprovedAt = getStringByName("manager_approved_at"),
                adminApproved = getBooleanByName("admin_approved"),
                adminApprovedBy = getStringByName("admin_approved_by"),
                adminApprovedAt = getStringByName("admin_approved_at"),
                invoiceApproved = getBooleanByName("invoice_approved"),
                invoiceApprovedBy = getStringByName("invoice_approved_by"),
                invoiceApprovedAt = getStringByName("invoice_approved_at"),
                workflowHistory = getStringByName("workflow_history_json")
            )
        )
    }

    private fun Cursor.getStringByName(columnName: String): String {
        val index = getColumnIndex(columnName)
        // Both a missing column and an SQL NULL become "", so queries that select fewer columns
        // still map.
        return if (index >= 0) getString(index).orEmpty() else ""
    }

    private fun Cursor.getIntByName(columnName: String): Int {
        val index = getColumnIndex(columnName)
        // A missing column gives 0.
        return if (index >= 0) getInt(index) else 0
    }

    /**
     * Any non-zero value counts as true.
     */
    private fun Cursor.getBooleanByName(columnName: String): Boolean =
        getIntByName(columnName) != 0

    private fun ownershipFromDatabase(
        raw: String,
        placeDetails: String,
        settlementType: String
    ): OwnershipType {
        return when {
            // A stored scope that matches a known database value wins. Anything else, including
            // blank, is inferred from place details and settlement type.
            raw == OwnershipType.COMMON_PART.databaseValue -> OwnershipType.COMMON_PART
            raw == OwnershipType.PRIVATE_UNIT.databaseValue -> OwnershipType.PRIVATE_UNIT
            else -> OwnershipType.infer(placeDetails, settlementType)
        }
    }

    private fun parseAddressParts(address: String, placeDetails: String = ""): AddressParts {
        // Whitespace is collapsed first, so the patterns below only ever see single spaces.
        val trimmed = address.trim().replace(Regex("\\s+"), " ")
        if (trimmed.isBlank()) {
            // A blank address still yields a local number taken from the place details.
            return AddressParts("", "", extractLocalNumber(placeDetails))
        }
        // "Street 12/5" style: building number followed by a local number after a slash
        val slashMatch = Regex(
            "^(.*?)(\\d+[A-Za-z]?)(?:/(\\d+[A-Za-z]?))$"
        ).matchEntire(trimmed.replace(Regex("\\s*/\\s*"), "/"))
        if (slashMatch != null) {
            return AddressParts(
                street = slashMatch.groupValues[1].trim(),
                buildingNumber = slashMatch.groupValues[2].trim(),
                localNumber = slashMatch.groupValues[3].trim()
            )
        }
        // Matches a plain trailing number or a hyphenated form. "Długa 12-5" keeps "12-5" as the
        // building number, and the local number comes from the place details instead.
        val markerMatch = Regex(
            "^(.*?)(\\d+[A-Za-z]?(?:[/-]\\d+[A-Za-z]?)?)$"
        ).matchEntire(trimmed)
        if (markerMatch != null) {
            return AddressParts(
                street = markerMatch.groupValues[1].trim(),
                buildingNumber = markerMatch.groupValues[2].trim(),
                localNumber = extractLocalNumber(placeDetails)
            )
        }
        // Fallback: last token is treated as the building number
        val tokens = trimmed.split(" ")
        // Reached when the address does not end in a number, e.g. "Długa bud. A" gives building
        // "A". A single token becomes the street with no building number.
        return if (tokens.size >= 2) {
            AddressParts(
                street = tokens.dropLast(1).joinToString(" ").trim(),
                buildingNumber = tokens.last().trim(),
                localNumber = extractLocalNumber(placeDetails)
            )
        } else {
            AddressParts(street = trimmed, buildingNumber = "", localNumber = extractLocalNumber(placeDetails))
        }
    }

    private fun extractLocalNumber(placeDetails: String): String {
        val value = placeDetails.trim()
        if (value.isBlank()) return ""
        // Alternatives are tried in order at each position, and the first hit anywhere in the text
        // is used. "mieszkanie 12" gives "12"; "M.5" gives "5".
        val match = Regex(
            "(?:lokal|mieszkanie|m\\.?)\\s*([\\dA-Za-z/-]+)",
            RegexOption.IGNORE_CASE
        ).find(value)
        return match?.groupValues?.getOrNull(1)?.trim().orEmpty()
    }

    /**
     * Only plain spaces are removed, and the comma becomes the decimal point: "1 234,50" gives
     * 1234.5. Any text that still does not parse, including "1.234,50", yields 0.0, which cannot
     * be told apart from a real zero.
     */
    private fun parseMoney(value: String): Double {
        return value
            .replace(" ", "")
            .replace(",", ".")
            .toDoubleOrNull() ?: 0.0
    }

    /**
     * Both a partial approval and a rejection send the order back to W_TRAKCIE. Only APPROVE_FINAL
     * closes it. The when is exhaustive, so a new ReviewAction value will not compile until it is
     * mapped here.
     */
    private fun applyReviewAction(action: ReviewAction): OrderStatus {
        return when (action) {
            ReviewAction.APPROVE_PARTIAL -> OrderStatus.W_TRAKCIE
            ReviewAction.APPROVE_FINAL -> OrderStatus.ZAMKNIETE
            ReviewAction.REJECT -> OrderStatus.W_TRAKCIE
            ReviewAction.QUESTION -> OrderStatus.DO_SPRAWDZENIA
        }
    }

    /**
     * Whitespace-only text counts as missing. All three fields are required.
     */
    private fun canClose(order: Order): Boolean {
        return order.workDone.isNotBlank() &&
            order.workingTime.isNotBlank() &&
            order.material.isNotBlank()
    }

    private fun requiresInvoice(order: Order): Boolean {
        // forceInvoice wins regardless of settlement type.
        if (order.forceInvoice) return true
        return order.settlementType.equals("PRYWATNIE", ignoreCase = true) ||
            order.settlementType.equals("FIRMA", ignoreCase = true)
    }

    private fun buildBuildingMapKey(address: String, managerId: String): String {
        // Uses Locale.ROOT so keys do not depend on the device language. Inner whitespace is not
        // collapsed. Example: " Ul. Długa 5 " and "M1" give "ul. długa 5|m1".
        return "${address.trim().lowercase(Locale.ROOT)}|${managerId.trim().lowercase(Locale.ROOT)}"
    }

    private fun buildBuildingCoverageKey(
        address: String,
        managerId: String,
        managerName: String = ""
    ): String {
        // Without a manager id, a stable id is derived from the manager name. This lets rows keyed
        // by id and rows keyed by name end up with the same key.
        val resolvedManagerId = managerId.trim().ifBlank {
            managerName.trim().takeIf { it.isNotBlank() }?.let { StableIds.entity("manager", it) }.orEmpty()
        }
        // An empty string means "no key". The caller must not store or look up under "".
        if (address.isBlank() || resolvedManagerId.isBlank()) return ""
        return buildBuildingMapKey(address, resolvedManagerId)
    }

    private fun normalizeManualPriority(rawPriority: String): String {
        // A blank or unrecognized priority becomes "normalny".
        return when (rawPriority.trim().lowercase(Locale.ROOT)) {
            "awaryjny" -> "awaryjny"
            "pilny" -> "pilny"
            else -> "normalny"
        }
    }

    private fun normalizeManualOrderTitle(rawTitle: String, description: String): String {
        val source = rawTitle.ifBlank { description }
        val trimmed = compactOrderTitleLine(source)
        val strippedPrefix = stripOrderTitlePrefix(trimmed)
        // The classifier sees the stripped title and the description together, so a generic title
        // can still be classified from the description.
        val classifiedTitle = classifyShortOrderTitle(strippedPrefix + " " + compactOrderTitleLine(description))
        val sourceIsGeneric = isGenericOrderTitle(trimmed) || isGenericOrderTitle(strippedPrefix)
        // The classified title replaces the user's title only when that title is generic or longer
        // than ORDER_TITLE_MAX_LENGTH. A specific, short title always wins over classification.
        val classifiedUsefully =
            classifiedTitle.isNotBlank() && (sourceIsGeneric || strippedPrefix.length > ORDER_TITLE_MAX_LENGTH)
        if (classifiedUsefully) return classifiedTitle
        val shortenedTitle = shortenOrderTitle(strippedPrefix)
        if (shortenedTitle.isNotBlank() && !isGenericOrderTitle(shortenedTitle)) return shortenedTitle
        if (classifiedTitle.isNotBlank()) return classifiedTitle
        // "Zgloszenie" is the last resort when some text existed. The result is empty only when
        // both the title and the description are blank.
        return if (trimmed.isNotBlank()) "Zgloszenie" else ""
    }

    private fun compactOrderTitleLine(value: String): String {
        return value
            .replace('\u00A0', ' ')
            .replace(Regex("[\\r\\n]+"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    // Strips reply/forward and subject-like prefixes, repeated for nested prefixes
    private fun stripOrderTitlePrefix(value: String): String {
        var current = compactOrderTitleLine(value)
        // Each pass removes one reply prefix and then one subject prefix. "RE: FW: Awaria: cieknie
        // kran" needs two passes to become "cieknie kran". Nesting deeper than four passes is left
        // as is.
        repeat(4) {
            val next = current
                .replace(Regex("^(re|fw|fwd|odp)\\s*[:\\-]+\\s*", RegexOption.IGNORE_CASE), "")
                .replace(Regex("^(temat|zgloszenie|awaria|usterka)\\s*[:\\-]+\\s*", RegexOption.IGNORE_CASE), "")
                .trim()
            // Stops as soon as a pass changes nothing, so plain titles cost a single pass.
            if (next == current) return current
            current = next
        }
        return current
    }

    // Keeps the first sentence and cuts it at a word boundary when it is still too long
    private fun shortenOrderTitle(value: String, maxLength: Int = ORDER_TITLE_MAX_LENGTH): String {
        val normalized = compactOrderTitleLine(value)
        // The first sentence ends at the first of . ! ? ; or | within the first 121 characters. If
        // there is no such mark in that span, the whole normalized text is used, and the length
        // limit below applies.
        val firstSentence = Regex("^(.{1,120}?)[.!?;|]")
            .find(normalized)
            ?.groupValues
            ?.get(1)
            ?.trim()
            ?: normalized
        if (firstSentence.length <= maxLength) return firstSentence
        // Looks back for a space from index 64. It only cuts at that space if the space is at
        // index 24 or later, so the title keeps at least 24 characters; otherwise it cuts hard at
        // 64, even mid-word. Example: for a 100-character sentence whose last space before 64 is
        // at 60, the result is the first 60 characters, trimmed.
        val cut = firstSentence.lastIndexOf(' ', startIndex = maxLength).takeIf { it >= 24 } ?: maxLength
        return firstSentence.take(cut).trim()
    }

    private companion object {
        /**
         * Shared by the shortening limit and by the length threshold that lets classification
         * replace a title.
         */
        const val ORDER_TITLE_MAX_LENGTH = 64
    }
}
