package pl.elnelor.mobile.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONException
import org.json.JSONObject

// This file shows one part of the BackendRepository class: the helpers that build the
// offer AI draft payload, post and poll AI jobs, and save or approve AI documents over HTTP.
// The members below are declared in other parts of the class and are used here:
//   private fun diagnosticsStart(method: String, url: String, details: String): Long
//   private fun diagnosticsResponse(method: String, url: String, startedAtMillis: Long, statusCode: Int, body: String, details: String)
//   private fun diagnosticsFailure(method: String, url: String, startedAtMillis: Long, throwable: Throwable, details: String)
//   private fun parseResponseObject(connection: HttpURLConnection, defaultErrorMessage: String): JSONObject
//   private fun parseOfferAiDraftResponse(root: JSONObject): OfferAiDraftResponse
class BackendRepository(
    private val baseUrl: String
) {
    private fun buildOfferAiDraftPayload(
        payload: OfferAiDraftRequest,
        processKey: String,
        extraFields: Map<String, String>
    ): String {
        val body = JSONObject().apply {
            put("aiProcessKey", processKey)
            put("approvalKey", payload.approvalKey)
            put("sourceTab", payload.sourceTab)
            put("sourceDraftKey", payload.sourceDraftKey)
            put("orderId", payload.orderId)
            put("buildingAddress", payload.buildingAddress)
            put("recipientName", payload.recipientName)
            put("recipientEmail", payload.recipientEmail)
            put("offerCategory", payload.offerCategory)
            put("offerTemplate", payload.offerTemplate)
            put("offerScope", payload.offerScope)
            put("offerMaterials", payload.offerMaterials)
            put("offerRealizationTerm", payload.offerRealizationTerm)
            put("offerValidityDays", payload.offerValidityDays)
            put("offerFixedNet", payload.offerFixedNet)
            put("offerVatRate", payload.offerVatRate)
            put("offerDocumentText", payload.offerDocumentText)
            put("aiInstructions", payload.aiInstructions)
            // Extra fields are added only when they carry a value.
            extraFields.forEach { (key, value) ->
                if (value.isNotBlank()) {
                    put(key, value)
                }
            }
        }
        return body.toString()
    }

    private fun postOfferAiJobAndWait(
        payload: OfferAiDraftRequest,
        processKey: String,
        body: String
    ): JSONObject {
        val url = "$baseUrl/api/offer-ai/job"
        val details = "orderId=${payload.orderId}; address=${payload.buildingAddress}; process=$processKey"
        val startedAt = diagnosticsStart("POST", url, details)
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 180_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-User-Login", payload.requesterLogin)
            setRequestProperty("X-User-Role", payload.requesterRole)
            setRequestProperty("Authorization", "Bearer role:${payload.requesterRole}")
        }
        try {
            conn.outputStream.use { stream ->
                stream.write(body.toByteArray(Charsets.UTF_8))
            }

            val root = parseResponseObject(conn, "Nie udało się uruchomić zadania AI")
            diagnosticsResponse("POST", url, startedAt, conn.responseCode, root.toString(), details)
            val jobId = root.optString("jobId").trim()
            if (jobId.isBlank()) {
                throw IllegalStateException("Backend nie zwrocil jobId dla zadania AI.")
            }
            return pollOfferAiJob(
                payload = payload,
                processKey = processKey,
                jobId = jobId,
                requestDetails = details
            )
        } catch (error: Throwable) {
            diagnosticsFailure("POST", url, startedAt, error, details)
            if (error is SocketTimeoutException) {
                throw IOException("AI tworzy szkic oferty dluzej niz zwykle. Zapisano slad w Zatwierdz AI; sprobuj ponownie, jesli etap nie ruszyl dalej.", error)
            }
            throw error
        } finally {
            conn.disconnect()
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun saveAiDraft(payload: AiDraftSavePayload): OfferAiDraftResponse {
        val url = "$baseUrl/api/offer-ai/drafts"
        val details = "orderId=${payload.orderId}; documentType=${payload.documentType}; approvalKey=${payload.approvalKey}"
        val startedAt = diagnosticsStart("POST", url, details)
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 30_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-User-Login", payload.requesterLogin)
            setRequestProperty("X-User-Role", payload.requesterRole)
            setRequestProperty("Authorization", "Bearer role:${payload.requesterRole}")
        }

        val body = JSONObject().apply {
            put("approvalKey", payload.approvalKey)
            put("orderId", payload.orderId)
            put("documentType", payload.documentType)
            put("senderAccountKey", payload.senderAccountKey)
            put("senderLabel", payload.senderLabel)
            put("recipientName", payload.recipientName)
            put("recipientEmail", payload.recipientEmail)
            put("address", payload.address)
            put("subject", payload.subject)
            put("bodyText", payload.bodyText)
            put("offerDocumentText", payload.offerDocumentText)
            put("reportDocumentText", payload.reportDocumentText)
            put("offerDataJson", payload.offerDataJson)
            put("reportDataJson", payload.reportDataJson)
            put("sourceTab", payload.sourceTab)
            put("sourceDraftKey", payload.sourceDraftKey)
            put("adminRevisionInstructions", payload.adminRevisionInstructions)
        }.toString()

        try {
            conn.outputStream.use { stream ->
                stream.write(body.toByteArray(Charsets.UTF_8))
            }

            val root = parseResponseObject(conn, "Nie udało się zapisać szkicu AI")
            diagnosticsResponse("POST", url, startedAt, conn.responseCode, root.toString(), details)
            return parseOfferAiDraftResponse(root)
        } catch (error: Throwable) {
            diagnosticsFailure("POST", url, startedAt, error, details)
            throw error
        } finally {
            conn.disconnect()
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun approveAiDocument(payload: AiDocumentApprovalPayload): AiDocumentApprovalResponse {
        val url = "$baseUrl/api/offer-ai/approval"
        val details = "orderId=${payload.orderId}; documentType=${payload.documentType}; approvalKey=${payload.approvalKey}"
        val startedAt = diagnosticsStart("POST", url, details)
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 30_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-User-Login", payload.requesterLogin)
            setRequestProperty("X-User-Role", payload.requesterRole)
            setRequestProperty("Authorization", "Bearer role:${payload.requesterRole}")
        }
        val body = JSONObject().apply {
            put("approvalKey", payload.approvalKey)
            put("orderId", payload.orderId)
            put("documentType", payload.documentType)
            put("recipientName", payload.recipientName)
            put("recipientEmail", payload.recipientEmail)
            put("subject", payload.subject)
            put("bodyText", payload.bodyText)
            put("offerDocumentText", payload.offerDocumentText)
            put("reportDocumentText", payload.reportDocumentText)
            put("offerDataJson", payload.offerDataJson)
            put("reportDataJson", payload.reportDataJson)
            put("buildingAddress", payload.buildingAddress)
            if (payload.documentHash.isNotBlank()) {
                put("documentHash", payload.documentHash)
            }
        }.toString()
        try {
            conn.outputStream.use { stream ->
                stream.write(body.toByteArray(Charsets.UTF_8))
            }

            val root = parseResponseObject(conn, "Nie udało się zatwierdzić szkicu AI")
            diagnosticsResponse("POST", url, startedAt, conn.responseCode, root.toString(), details)
            return AiDocumentApprovalResponse(
                status = root.optString("status", ""),
                approvalId = root.optString("approvalId", ""),
                offerDraftId = root.optString("offerDraftId", ""),
                draftId = root.optString("draftId", ""),
                documentType = root.optString("documentType", ""),
                approvedAt = root.optString("approvedAt", ""),
                approvedBy = root.optString("approvedBy", ""),
                documentHash = root.optString("documentHash", ""),
                approvalIdempotencyKey = root.optString("approvalIdempotencyKey", ""),
            )
        } catch (error: Throwable) {
            diagnosticsFailure("POST", url, startedAt, error, details)
            throw error
        } finally {
            conn.disconnect()
        }
    }

    private fun pollOfferAiJob(
        payload: OfferAiDraftRequest,
        processKey: String,
        jobId: String,
        requestDetails: String
    ): JSONObject {
        val startedAt = System.currentTimeMillis()
        val deadlineAt = startedAt + 240_000L
        var lastStage = ""
        while (System.currentTimeMillis() <= deadlineAt) {
            Thread.sleep(2_500L)
            val encodedJobId = URLEncoder.encode(jobId, StandardCharsets.UTF_8.name())
            val url = "$baseUrl/api/offer-ai/job?id=$encodedJobId"
            val pollStartedAt = diagnosticsStart("GET", url, requestDetails)
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15_000
                readTimeout = 30_000
                setRequestProperty("X-User-Login", payload.requesterLogin)
                setRequestProperty("X-User-Role", payload.requesterRole)
                setRequestProperty("Authorization", "Bearer role:${payload.requesterRole}")
            }
            try {
                val root = parseResponseObject(conn, "Nie udało się pobrać statusu zadania AI")
                val status = root.optString("status").trim().uppercase()
                val stage = root.optString("stage").trim()
                val detail = root.optString("detail").trim()
                // Log only when the job moves to a new stage.
                if (stage.isNotBlank() && stage != lastStage) {
                    lastStage = stage
                    diagnosticsResponse(
                        "GET",
                        url,
                        pollStartedAt,
                        conn.responseCode,
                        "status=$status; stage=$stage; detail=$detail",
                        requestDetails
                    )
                }
                when (status) {
                    "DONE" -> return root.optJSONObject("result")
                        ?: throw IllegalStateException("Zadanie AI zakonczone bez wyniku JSON.")
                    "ERROR" -> {
                        val code = root.optString("errorCode").ifBlank { "AI_JOB_ERROR" }
                        val message = root.optString("errorMessage").ifBlank { detail.ifBlank { "Blad zadania AI." } }
                        throw IOException("$code: $message")
                    }
                    else -> Unit
                }
            } catch (error: Throwable) {
                diagnosticsFailure("GET", url, pollStartedAt, error, requestDetails)
                throw error
            } finally {
                conn.disconnect()
            }
        }
        throw IOException("AI tworzy szkic oferty dluzej niz zwykle. Zapisano slad w Zatwierdz AI; sprobuj ponownie, jesli etap nie ruszyl dalej. Etap: ${lastStage.ifBlank { processKey }}")
    }

}
