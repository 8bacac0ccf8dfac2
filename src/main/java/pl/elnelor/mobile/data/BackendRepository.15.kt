package pl.elnelor.mobile.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

class BackendRepository(private val baseUrl: String) {
    fun generateOrderIntakeAiDraft(payload: OrderIntakeAiDraftRequest): OrderIntakeAiDraftResponse {
        val requestUrl = "$baseUrl/api/order-intake-ai/draft"
        val requestDetails = "source=${payload.sourceType}; length=${payload.sourceText.length}"
        val startedAtMillis = diagnosticsStart("POST", requestUrl, requestDetails)
        val connection = (URL(requestUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10000
            readTimeout = 60000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-User-Login", payload.requesterLogin)
            setRequestProperty("X-User-Role", payload.requesterRole)
            setRequestProperty("Authorization", "Bearer role:${payload.requesterRole}")
        }
        val jsonBody = JSONObject().apply {
            put("aiProcessKey", "order_intake_draft")
            put("requesterLogin", payload.requesterLogin)
            put("requesterRole", payload.requesterRole)
            put("sourceType", payload.sourceType)
            put("sourceText", payload.sourceText)
            put("buildingContext", payload.buildingContext)
        }.toString()
        try {
            connection.outputStream.use { it.write(jsonBody.toByteArray(Charsets.UTF_8)) }
            val jsonResponse = parseResponseObject(connection, "Nie udało się przeanalizować zgłoszenia przez AI")
            diagnosticsResponse("POST", requestUrl, startedAtMillis, connection.responseCode, jsonResponse.toString(), requestDetails)
            return OrderIntakeAiDraftResponse(
                address = jsonResponse.optString("address", ""),
                street = jsonResponse.optString("street", ""),
                buildingNumber = jsonResponse.optString("buildingNumber", ""),
                localNumber = jsonResponse.optString("localNumber", ""),
                category = jsonResponse.optString("category", ""),
                scope = jsonResponse.optString("scope", ""),
                description = jsonResponse.optString("description", ""),
                placeDescription = jsonResponse.optString("placeDescription", ""),
                reportedBy = jsonResponse.optString("reportedBy", ""),
                contactPhone = jsonResponse.optString("contactPhone", ""),
                priority = jsonResponse.optString("priority", ""),
                missingFields = jsonResponse.optString("missingFields", ""),
                warnings = jsonResponse.optString("warnings", "")
            )
        } catch (error: Throwable) {
            diagnosticsFailure("POST", requestUrl, startedAtMillis, error, requestDetails)
            throw error
        } finally {
            connection.disconnect()
        }
    }

    private fun parseOfferAiDraftResponse(jsonResponse: JSONObject): OfferAiDraftResponse = OfferAiDraftResponse(
        status = jsonResponse.optString("status", ""),
        draftId = jsonResponse.optString("draftId", ""),
        approvalKey = jsonResponse.optString("approvalKey", ""),
        documentType = jsonResponse.optString("documentType", ""),
        documentHash = jsonResponse.optString("documentHash", ""),
        updatedAt = jsonResponse.optString("updatedAt", ""),
        subject = jsonResponse.optString("subject", ""),
        bodyText = jsonResponse.optString("bodyText", ""),
        offerDocumentText = jsonResponse.optString("offerDocumentText", ""),
        offerScope = jsonResponse.optString("offerScope", ""),
        offerMaterials = jsonResponse.optString("offerMaterials", ""),
        offerRealizationTerm = jsonResponse.optString("offerRealizationTerm", ""),
        offerFixedNet = jsonResponse.optString("offerFixedNet", ""),
        offerVatRate = jsonResponse.optString("offerVatRate", ""),
        offerAdditionalTerms = jsonResponse.optString("offerAdditionalTerms", "")
    )

    // First non-blank AI text field in priority order, or an empty string.
    private fun offerAiResponseText(jsonResponse: JSONObject): String =
        arrayOf(
            jsonResponse.optString("aiText", ""),
            jsonResponse.optString("offerDocumentText", ""),
            jsonResponse.optString("priceRecommendation", ""),
            jsonResponse.optString("priceEvidence", ""),
            jsonResponse.optString("materialCertain", ""),
            jsonResponse.optString("materialLikely", ""),
            jsonResponse.optString("materialNeedsConfirmation", ""),
            jsonResponse.optString("materialWarnings", ""),
            jsonResponse.optString("aiRecognized", ""),
            jsonResponse.optString("aiMissing", ""),
            jsonResponse.optString("aiDecisionNotes", "")
        ).firstOrNull { it.isNotBlank() }.orEmpty()

    private fun joinOfferAiBlocks(vararg values: String): String =
        values.map { it.trim() }.filter { it.isNotBlank() }.joinToString("\n\n")

    fun saveFeedbackNote(payload: FeedbackNotePayload): String {
        val url = URL("$baseUrl/api/feedback-item")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10000
            readTimeout = 10000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-User-Role", payload.submittedRole)
            setRequestProperty("Authorization", "Bearer role:${payload.submittedRole}")
        }
        val jsonBody = """
            {
              "submittedBy": "${escapeJson(payload.submittedBy)}",
              "submittedRole": "${escapeJson(payload.submittedRole)}",
              "contextLabel": "${escapeJson(payload.contextLabel)}",
              "contextRef": "${escapeJson(payload.contextRef)}",
              "noteText": "${escapeJson(payload.noteText)}",
              "appVersion": "${escapeJson(payload.appVersion)}",
              "attachmentName": "${escapeJson(payload.attachmentName)}",
              "attachmentMimeType": "${escapeJson(payload.attachmentMimeType)}",
              "attachmentBase64": "${escapeJson(payload.attachmentBase64)}"
            }
        """.trimIndent()
        connection.outputStream.use { it.write(jsonBody.toByteArray(Charsets.UTF_8)) }
        return try {
            parseResponseObject(connection, "Nie udało się zapisać uwagi").optString("path", "")
        } finally {
            connection.disconnect()
        }
    }

    fun getFeedbackItems(): List<FeedbackItem> {
        val url = URL("$baseUrl/api/feedback-items")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 10000
        }
        try {
            val jsonResponse = parseResponseObject(connection, "Nie udało się pobrać listy uwag")
            val jsonItems = jsonResponse.optJSONArray("items") ?: JSONArray()
            return buildList {
                for (index in 0 until jsonItems.length()) {
                    val item = jsonItems.getJSONObject(index)
                    add(
                        FeedbackItem(
                            fileName = item.optString("fileName"),
                            savedAt = item.optString("savedAt"),
                            submittedBy = item.optString("submittedBy"),
                            submittedRole = item.optString("submittedRole"),
                            contextLabel = item.optString("contextLabel"),
                            contextRef = item.optString("contextRef"),
                            noteText = item.optString("noteText"),
                            appVersion = item.optString("appVersion"),
                            attachmentFileName = item.optString("attachmentFileName"),
                            attachmentDownloadUrl = item.optString("attachmentDownloadUrl")
                        )
                    )
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    fun getBuildingIssueNotes(
        buildingAddress: String = "",
        approvalStatus: String? = null
    ): List<BuildingIssueNoteItem> {
        val query = buildList {
            if (buildingAddress.isNotBlank()) add("buildingAddress=${URLEncoder.encode(buildingAddress, StandardCharsets.UTF_8.name())}")
            if (!approvalStatus.isNullOrBlank()) add("approvalStatus=${URLEncoder.encode(approvalStatus, StandardCharsets.UTF_8.name())}")
        }.joinToString("&").let { if (it.isBlank()) "" else "?$it" }
        val url = URL("$baseUrl/api/building-notes$query")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 10000
        }
        applyMobileReadAuth(connection)
        try {
            val jsonResponse = parseResponseObject(connection, "Nie udało się pobrać uwag budynkowych")
            val jsonItems = jsonResponse.optJSONArray("items") ?: JSONArray()
            return buildList {
                for (index in 0 until jsonItems.length()) {
                    val item = jsonItems.getJSONObject(index)
                    add(
                        BuildingIssueNoteItem(
                            fileName = item.optString("fileName"),
                            savedAt = item.optString("savedAt"),
                            orderId = item.optString("orderId"),
                            buildingAddress = item.optString("buildingAddress"),
                            issueType = item.optString("issueType"),
                            noteText = item.optString("noteText"),
                            submittedBy = item.optString("submittedBy"),
                            submittedRole = item.optString("submittedRole"),
                            noteMode = item.optString("noteMode"),
                            modifyTargetFileName = item.optString("modifyTargetFileName"),
                            approvalStatus = item.optString("approvalStatus"),
                            coSeasonStatus = item.optString("coSeasonStatus"),
                            coSeasonChangedAt = item.optString("coSeasonChangedAt"),
                            coSeasonChangedBy = item.optString("coSeasonChangedBy")
                        )
                    )
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    fun submitBuildingIssueNoteAction(payload: BuildingIssueNoteActionPayload): String {
        val url = URL("$baseUrl/api/building-note-action")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10000
            readTimeout = 10000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-User-Role", payload.decidedRole)
            setRequestProperty("Authorization", "Bearer role:${payload.decidedRole}")
        }
        val jsonBody = """
            {
              "fileName": "${escapeJson(payload.fileName)}",
              "action": "${escapeJson(payload.action)}",
              "decidedBy": "${escapeJson(payload.decidedBy)}",
              "decidedRole": "${escapeJson(payload.decidedRole)}",
              "comment": "${escapeJson(payload.comment)}"
            }
        """.trimIndent()
        connection.outputStream.use { it.write(jsonBody.toByteArray(Charsets.UTF_8)) }
        return try {
            parseResponseObject(connection, "Nie udało się zapisać decyzji dla uwagi budynkowej").optString("status", "")
        } finally {
            connection.disconnect()
        }
    }

}
