package pl.elnelor.mobile.data

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID
import org.json.JSONObject

class BackendRepository(private val baseUrl: String) {

    fun exportOrdersCsv(): String {
        val connection = (URL("$baseUrl/api/export-orders").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 30_000
        }

        try {
            val stream = if (connection.responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream ?: connection.inputStream
            }

            val body = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException("Nie udało się pobrać eksportu CSV")
            }

            return body
        } finally {
            connection.disconnect()
        }
    }
fun submitReviewAction(payload: ReviewActionPayload): String {
        val connection = (URL("$baseUrl/api/review-action").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 10_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-User-Role", payload.decidedRole)
            setRequestProperty("Authorization", "Bearer role:${payload.decidedRole}")
        }

        val body = """
            {
              "fileName": "${escapeJson(payload.fileName)}",
              "action": "${escapeJson(payload.action)}",
              "decidedBy": "${escapeJson(payload.decidedBy)}",
              "decidedRole": "${escapeJson(payload.decidedRole)}",
              "comment": "${escapeJson(payload.comment)}"
            }
        """.trimIndent()

        connection.outputStream.use { output ->
            output.write(body.toByteArray(Charsets.UTF_8))
        }

        try {
            val json = parseResponseObject(connection, "Nie udało się wysłać decyzji")
            return json.optString("status", "")
        } finally {
            connection.disconnect()
        }
    }

    fun sendMailCommand(payload: MailCommandRequest): String {
        return sendMailCommandDetailed(payload).status
    }

    fun getOrderCorrespondenceTimeline(requesterLogin: String, requesterRole: String, orderId: String): OrderCorrespondenceTimeline {
        val cleanOrderId = orderId.trim()
        if (cleanOrderId.isBlank()) {
            throw IllegalArgumentException("Brak identyfikatora zlecenia")
        }
        val encodedOrderId = URLEncoder.encode(cleanOrderId, StandardCharsets.UTF_8.name())
        val url = "$baseUrl/api/order-correspondence-timeline?orderId=$encodedOrderId"
        val correlationId = "order-history-${UUID.randomUUID()}"
        val diagnosticsDetails = "orderId=$cleanOrderId; correlationId=$correlationId"
        val startedAt = diagnosticsStart("GET", url, diagnosticsDetails)
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 20_000
            setRequestProperty("X-User-Login", requesterLogin)
            setRequestProperty("X-User-Role", requesterRole)
            setRequestProperty("Authorization", "Bearer role:$requesterRole")
            setRequestProperty("X-Correlation-ID", correlationId)
        }

        return try {
            val json = parseResponseObject(connection, "Nie udało się pobrać korespondencji zlecenia")
            val statusCode = connection.responseCode
            diagnosticsResponse("GET", url, startedAt, statusCode, JSONObject()
                .put("schema", json.optString("schema"))
                .put("itemCount", json.optJSONArray("items")?.length() ?: 0)
                .toString(), diagnosticsDetails)
            parseOrderCorrespondenceTimeline(json)
        } catch (error: Throwable) {
            diagnosticsFailure("GET", url, startedAt, error, diagnosticsDetails)
            throw error
        } finally {
            connection.disconnect()
        }
    }
private fun parseSubmittedCompletedOrder(item: JSONObject?, index: Int): CompletedOrderItem? {
        item ?: return null

        val orderId = item.optString("orderId").trim()
        val externalOrderId = item.optString("externalOrderId").trim()
        val address = item.optString("address").trim()
        val scope = item.optString("scope").trim()
        val description = item.optString("description").trim()
        val placeDescription = item.optString("placeDescription").trim()
        val reportedBy = item.optString("reportedBy").trim()
        val contactPhone = item.optString("contactPhone").trim()
        val managerName = item.optString("managerName").trim()
        val buildingId = item.optString("buildingId").trim()
        val savedAt = item.optString("savedAt").trim()
        val acceptedAt = item.optString("acceptedAt").trim()
        val completedAt = item.optString("completedAt").trim()
        val plannedPrice = item.optString("plannedPrice").trim()
        val reporterMode = item.optString("reporterMode").trim()
        val workingTime = item.optString("workingTime").trim()
        val material = item.optString("material").trim()
        val workDone = item.optString("workDone").trim()
        val notesText = item.optString("notesText").trim()
        val status = item.optString("status", "DO_SPRAWDZENIA").trim()
        val visibilityScope = item.optString("visibilityScope", "").trim()
        val workflowStatusCode = item.optString("statusCode", "")
        val reopenedAt = item.optString("reopenedAt", "").trim()
        val reopenCount = item.optInt("reopenCount", 0)
        val workerApproved = item.optBoolean("workerApproved", false)
        val managerApproved = item.optBoolean("managerApproved", false)
        val adminApproved = item.optBoolean("adminApproved", false)
        val invoiceApproved = item.optBoolean("invoiceApproved", false)

        if (orderId.isBlank() || address.isBlank()) return null

        val manager = buildEntityRef("manager", managerName)
        val reporter = buildEntityRef("user", reportedBy, address)

        return CompletedOrderItem(
            identifiers = OrderIdentifiers(
                systemId = orderId,
                externalOrderId = externalOrderId.ifBlank {
                    OrderDisplayIds.build(savedAt.ifBlank { acceptedAt }, address, placeDescription, managerName, "submitted-completed|$orderId|$index")
                },
                buildingId = buildingId.ifBlank {
                    StableIds.entity("building", address, managerName)
                },
                managerSystemId = manager.id,
                reporterSystemId = reporter.id,
            ),
            responsibility = OrderResponsibility(
                manager = manager,
                reporter = reporter,
                ownershipType = OwnershipType.infer(placeDescription, reporterMode),
            ),
            requestData = OrderRequestData(
                orderedAt = savedAt.ifBlank { acceptedAt },
                address = address,
                placeDescription = placeDescription,
                scope = scope,
                shortDescription = description.ifBlank { scope },
                location = placeDescription,
                contactPhone = contactPhone,
            ),
            executionData = OrderExecutionData(
                completedAt = completedAt.ifBlank { savedAt.ifBlank { acceptedAt } },
                workDone = workDone.ifBlank { description.ifBlank { scope } },
                executionNotes = notesText.ifBlank { placeDescription },
            ),
            valuationData = OrderValuationData(
                plannedValue = reporterMode,
                plannedPrice = plannedPrice,
            ),
            materialData = OrderMaterialData(material = material),
            timeData = OrderTimeData(workingTimeText = workingTime),
            lifecycleData = OrderLifecycleData(
                responseSource = "SERVER",
                lifecycleStatus = resolveSubmittedWorkflowLifecycleStatus(
                    rawStatus = status,
                    rawWorkflowStatusCode = workflowStatusCode,
                    workerApproved = workerApproved,
                    managerApproved = managerApproved,
                    adminApproved = adminApproved,
                    invoiceApproved = invoiceApproved,
                ),
                requestStatus = status,
                invoiceStatus = "SUBMITTED_ORDER",
                workflowVisibilityScope = visibilityScope,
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
            ),
        )
    }

    // Primary entries always win; additional entries only fill keys not yet present.
    private fun mergeOpenOrders(primary: List<OpenOrderItem>, additional: List<OpenOrderItem>): List<OpenOrderItem> {
        val merged = linkedMapOf<String, OpenOrderItem>()
        fun keyFor(item: OpenOrderItem): String =
            if (item.identifiers.externalOrderId.isBlank()) item.identifiers.systemId else item.identifiers.externalOrderId
        primary.forEach { item ->
            merged[keyFor(item)] = item
        }
        additional.forEach { item ->
            val key = keyFor(item)
            if (!merged.containsKey(key)) {
                merged[key] = item
            }
        }
        return merged.values.toList()
    }

    // Primary entries always win; additional entries only fill keys not yet present.
    private fun mergeCompletedOrders(
        primary: List<CompletedOrderItem>,
        additional: List<CompletedOrderItem>
    ): List<CompletedOrderItem> {
        val merged = linkedMapOf<String, CompletedOrderItem>()
        fun keyFor(item: CompletedOrderItem): String =
            if (item.identifiers.externalOrderId.isBlank()) item.identifiers.systemId else item.identifiers.externalOrderId
        primary.forEach { item ->
            merged[keyFor(item)] = item
        }
        additional.forEach { item ->
            val key = keyFor(item)
            if (!merged.containsKey(key)) {
                merged[key] = item
            }
        }
        return merged.values.toList()
    }
}
