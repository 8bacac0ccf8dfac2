package pl.elnelor.mobile.data

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class BackendRepository(private val baseUrl: String) {
    private fun getSubmittedCompletedOrders(): List<CompletedOrderItem> {
        // Connect and read each time out after 10 seconds.
        val connection = (URL("$baseUrl/api/order-item?mode=completed&view=mobile").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 10000
            applyMobileReadAuth(this)
        }
        // The connection is disconnected in finally, so it is released even when parsing throws.
        return try {
            val payload = parseResponseObject(connection, "Nie udało się pobrać serwerowych wykonanych zleceń")
            // A missing "items" array is treated as an empty list. Entries the parser rejects are
            // removed by filterNotNull.
            val items = payload.optJSONArray("items") ?: JSONArray()
            List(items.length()) { index ->
                parseSubmittedCompletedOrder(items.optJSONObject(index), index)
            }.filterNotNull()
        } finally {
            connection.disconnect()
        }
    }

    // Maps free-form status codes (English or Polish) onto canonical workflow codes; "" when unknown.
    private fun normalizeSubmittedWorkflowStatusCode(rawStatusCode: String): String {
        // Hyphens and spaces become underscores, so "in-progress" and "In Progress" both normalize
        // to "IN_PROGRESS". Locale.ROOT keeps uppercasing the same on every device locale.
        val normalized = rawStatusCode
            .trim()
            .uppercase(Locale.ROOT)
            .replace('-', '_')
            .replace(' ', '_')
        // A blank or whitespace-only code returns "", which makes the caller fall back to the
        // approval flags.
        if (normalized.isBlank()) {
            return ""
        }
        return when {
            // Substring checks run in order and the first hit wins, so a code like
            // "archived-rework" becomes ARCHIVED. Moving a branch changes which canonical code
            // overlapping inputs get.
            normalized.contains("ARCH") -> "ARCHIVED"
            normalized.contains("REWORK") ||
                normalized.contains("POPRAW") ||
                normalized.contains("QUESTION") ||
                normalized.contains("REJECT") -> "REWORK_REQUIRED"
            normalized.contains("PROGRESS") ||
                normalized.contains("TRAK") ||
                normalized.contains("TOK") ||
                normalized.contains("REALIZ") -> "IN_PROGRESS"
            normalized.contains("FORWARD") ||
                normalized.contains("PRZEKAZ") -> "FORWARDED_TO_MANAGER"
            normalized.contains("COMPLETE") ||
                normalized.contains("WYKON") ||
                normalized.contains("ZAMKN") ||
                normalized.contains("SPRAWD") -> "COMPLETED"
            normalized.contains("OPEN") ||
                normalized.contains("OTWART") ||
                normalized.contains("ACCEPTED") ||
                normalized.contains("NOWE") -> "OPEN"
            else -> ""
        }
    }

    /**
     * Derives the local OrderStatus from the server workflow code, the approval flags and the raw
     * status.
     */
    private fun resolveSubmittedWorkflowLifecycleStatus(
        rawStatus: String,
        rawWorkflowStatusCode: String,
        workerApproved: Boolean,
        managerApproved: Boolean,
        adminApproved: Boolean,
        invoiceApproved: Boolean
    ): OrderStatus {
        // A recognized workflow code always outranks the approval flags. The flags decide only
        // when the code normalizes to "".
        return when (normalizeSubmittedWorkflowStatusCode(rawWorkflowStatusCode)) {
            "ARCHIVED" -> OrderStatus.ZAMKNIETE
            "COMPLETED", "FORWARDED_TO_MANAGER" -> OrderStatus.DO_SPRAWDZENIA
            "REWORK_REQUIRED", "IN_PROGRESS" -> OrderStatus.W_TRAKCIE
            "OPEN" -> OrderStatus.fromRaw(rawStatus)
            else -> when {
                // Invoice approval is checked first, so it closes the order even when the other
                // approvals are also set.
                invoiceApproved -> OrderStatus.ZAMKNIETE
                workerApproved || managerApproved || adminApproved -> OrderStatus.DO_SPRAWDZENIA
                else -> OrderStatus.fromRaw(rawStatus)
            }
        }
    }

    /**
     * Builds an OpenOrderItem from one submitted-order entry. Returns null for a non-object entry
     * or a missing id or address.
     */
    private fun parseSubmittedOpenOrder(item: JSONObject?, index: Int): OpenOrderItem? {
        item ?: return null
        val remoteOrderId = item.optString("orderId").trim()
        val explicitExternalOrderId = item.optString("externalOrderId").trim()
        val address = item.optString("address").trim()
        val scope = item.optString("scope").trim()
        val description = item.optString("description").trim()
        val placeDescription = item.optString("placeDescription").trim()
        val reportedBy = item.optString("reportedBy").trim()
        val contactPhone = item.optString("contactPhone").trim()
        val priority = item.optString("priority").trim()
        val managerName = item.optString("managerName").trim()
        val remoteBuildingId = item.optString("buildingId").trim()
        val submittedAt = item.optString("savedAt").trim()
        val acceptedAt = item.optString("acceptedAt").trim()
        val plannedDate = item.optString("plannedDate").trim()
        val plannedPrice = item.optString("plannedPrice").trim()
        val reporterMode = item.optString("reporterMode").trim()
        val assignedTechnicianName = item.optString("assignedTechnicianName").trim()
        val createdByName = item.optString("createdByName").trim()
        val visibilityScope = item.optString("visibilityScope", "").trim()
        // Left untrimmed because it is stored as received in the lifecycle data. Normalization
        // trims its own copy.
        val workflowStatusCode = item.optString("statusCode", "")
        val reopenedAt = item.optString("reopenedAt", "").trim()
        val reopenCount = item.optInt("reopenCount", 0)
        val workerApproved = item.optBoolean("workerApproved", false)
        val managerApproved = item.optBoolean("managerApproved", false)
        val adminApproved = item.optBoolean("adminApproved", false)
        val invoiceApproved = item.optBoolean("invoiceApproved", false)
        // Items without an order id or address are dropped. The empty-string defaults from
        // optString make missing keys count as blank.
        if (remoteOrderId.isBlank() || address.isBlank()) {
            return null
        }
        // The display id is derived only when the server sends none. Its seed includes the list
        // index, so it depends on where the item sits in the response.
        val externalOrderId = explicitExternalOrderId.ifBlank {
            OrderDisplayIds.build(submittedAt.ifBlank { acceptedAt }, address, placeDescription, managerName, "submitted|$remoteOrderId|$index")
        }
        val manager = buildEntityRef("manager", managerName)
        val reporter = buildEntityRef("user", reportedBy, address)
        val technician = assignedTechnicianName.takeIf { it.isNotBlank() }?.let { buildEntityRef("technician", it, address) }
        // Without a server building id, one is derived from the address and manager name.
        val buildingId = remoteBuildingId.ifBlank { StableIds.entity("building", address, managerName) }
        val parsedStatus = resolveSubmittedWorkflowLifecycleStatus(
            item.optString("status", "NOWE"),
            workflowStatusCode,
            workerApproved,
            managerApproved,
            adminApproved,
            invoiceApproved
        )

        // acceptedAt prefers savedAt over acceptedAt, and scope falls back to the summary when the
        // description is blank.
        return OpenOrderItem(
            identifiers = OrderIdentifiers(
                remoteId = remoteOrderId,
                externalOrderId = externalOrderId,
                buildingId = buildingId,
                managerId = manager.id,
                reporterUserId = reporter.id,
                technicianId = technician?.id
            ),
            responsibility = OrderResponsibility(
                technician = technician,
                reporter = reporter,
                manager = manager,
                ownershipType = OwnershipType.infer(placeDescription, reporterMode)
            ),
            request = OrderRequestData(
                acceptedAt = submittedAt.ifBlank { acceptedAt },
                plannedDate = plannedDate,
                addressLine = address,
                housingMode = placeDescription,
                summary = scope,
                scope = description.ifBlank { scope },
                placeDescription = placeDescription,
                contactPhone = contactPhone
            ),
            execution = OrderExecutionData(
                createdByName = createdByName
            ),
            valuation = OrderValuationData(
                paymentSource = reporterMode,
                plannedPrice = plannedPrice
            ),
            materials = OrderMaterialData(),
            time = OrderTimeData(),
            lifecycle = OrderLifecycleData(
                workflowSource = "SERVER",
                status = parsedStatus,
                rawStatus = item.optString("status", "accepted"),
                priority = priority,
                reminderText = item.optString("reminderText", ""),
                reviewState = "SUBMITTED_ORDER",
                visibilityScope = visibilityScope,
                workflowStatusCode = workflowStatusCode,
                reopenedAt = reopenedAt,
                reopenCount = reopenCount,
                workerApproved = workerApproved,
                workerApprovedBy = item.optString("workerApprovedBy", ""),
                workerApprovedAt = item.optString("workerApprovedAt", ""),
                managerApproved = managerApproved,
                managerApprovedBy = item.optString("managerApprovedBy", ""),
                managerApprovedAt = item.optString("managerApprovedAt", ""),
                adminApproved = adminApproved,
                adminApprovedBy = item.optString("adminApprovedBy", ""),
                adminApprovedAt = item.optString("adminApprovedAt", ""),
                invoiceApproved = invoiceApproved,
                invoiceApprovedBy = item.optString("invoiceApprovedBy", ""),
                invoiceApprovedAt = item.optString("invoiceApprovedAt", ""),
                workflowHistoryJson = item.optString("workflowHistoryJson", "")
            )
        )
    }

}
