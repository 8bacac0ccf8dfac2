package pl.elnelor.mobile.data

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class BackendRepository(private val baseUrl: String) {

    fun createTenantApproval(payload: TenantApprovalCreateRequest): TenantApprovalCreateResponse {
        val url = "${baseUrl}/api/tenant-approval"
        val diagnosticsDetails = "orderId=${payload.orderId}; phoneLength=${payload.phone.length}"
        val startedAt = diagnosticsStart("POST", url, diagnosticsDetails)
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10000
            readTimeout = 20000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-User-Login", payload.requesterLogin)
            setRequestProperty("X-User-Role", payload.requesterRole)
            setRequestProperty("Authorization", "Bearer role:${payload.requesterRole}")
        }
        val body = JSONObject().apply {
            put("orderId", payload.orderId)
            put("phone", payload.phone)
            put("address", payload.address)
            put("local", payload.local)
            put("scope", payload.scope)
            put("preliminary", payload.preliminary)
            put("cost", payload.cost)
            put("basis", payload.basis)
            put("deviations", payload.deviations)
            put("agreement", payload.agreement)
            put("requesterLogin", payload.requesterLogin)
            put("requesterRole", payload.requesterRole)
        }.toString()
        try {
            connection.outputStream.use { stream ->
                stream.write(body.toByteArray(Charsets.UTF_8))
            }
            val root = parseResponseObject(connection, "Nie udało się utworzyć tokenu zgody SMS")
            diagnosticsResponse("POST", url, startedAt, connection.responseCode, root.toString(), diagnosticsDetails)
            return TenantApprovalCreateResponse(
                root.optString("token", ""),
                root.optString("otpCode", ""),
                root.optString("approvalPath", ""),
                root.optString("contentHash", "")
            )
        } catch (throwable: Throwable) {
            diagnosticsFailure("POST", url, startedAt, throwable, diagnosticsDetails)
            throw throwable
        } finally {
            connection.disconnect()
        }
    }

    fun generateOfferAiDraft(payload: OfferAiDraftRequest): OfferAiDraftResponse {
        val root = postOfferAiDraft(payload, payload.aiProcessKey)
        return parseOfferAiDraftResponse(root)
    }

    private fun generateOfferAiDraftWithValuationChain(payload: OfferAiDraftRequest): OfferAiDraftResponse {
        saveOfferAiDraftTrace(
            payload,
            "AI_REQUEST_RECEIVED",
            "Przyjeto wskazowki z aplikacji. Start lancucha AI 1/4: analiza techniczna."
        )
        var technicalAi = ""
        var materialAi = ""
        var costAi = ""
        try {
            val technicalRoot = postOfferAiDraft(payload, "offer_technical_assessment")
            technicalAi = offerAiResponseText(technicalRoot)
            saveOfferAiDraftTrace(
                payload,
                "AI_STEP_1_DONE",
                "Analiza techniczna zakonczona. Trwa krok 2/4: materialy i cennik.",
                technicalAi
            )

            val materialRoot = postOfferAiDraft(
                payload,
                "material_price_assessment",
                mapOf(
                    "description" to joinOfferAiBlocks(payload.offerScope, technicalAi),
                    "findings" to technicalAi,
                    "workDone" to joinOfferAiBlocks(payload.offerScope, technicalAi),
                    "materials" to joinOfferAiBlocks(payload.offerMaterials, technicalAi)
                )
            )
            materialAi = offerAiResponseText(materialRoot)
            saveOfferAiDraftTrace(
                payload,
                "AI_STEP_2_DONE",
                "Materialy i cennik zakonczone. Trwa krok 3/4: kosztorys.",
                technicalAi,
                materialAi
            )

            val currentPriceBasis = listOf(
                payload.offerScope.trim(),
                "Opinia techniczna:",
                technicalAi,
                "Opinia materialowa:",
                materialAi
            ).filter { it.isNotBlank() }.joinToString("\n")
            val costRoot = postOfferAiDraft(
                payload,
                "order_price_assessment",
                mapOf(
                    "description" to joinOfferAiBlocks(payload.offerScope, technicalAi),
                    "findings" to technicalAi,
                    "workDone" to joinOfferAiBlocks(payload.offerScope, technicalAi),
                    "materials" to joinOfferAiBlocks(payload.offerMaterials, materialAi),
                    "materialPriceAi" to materialAi,
                    "currentPriceBasis" to currentPriceBasis,
                    "pricingRules" to "Dla oferty licz roboczo: dojazd podstawowy 100 zl netto oraz RB czlowiek 100 zl netto za 1 RBG, chyba ze dane/cennik/FV wskazuja inaczej. Material doliczaj tylko z pewnym zrodlem ceny; w innym przypadku oznacz DO POTWIERDZENIA."
                )
            )
            costAi = offerAiResponseText(costRoot)
            saveOfferAiDraftTrace(
                payload,
                "AI_STEP_3_DONE",
                "Kosztorys zakonczony. Trwa krok 4/4: zlozenie oferty.",
                technicalAi,
                materialAi,
                costAi
            )

            val finalRoot = postOfferAiDraft(
                payload,
                "offer_ai_draft",
                mapOf(
                    "valuationTechnicalAi" to technicalAi,
                    "materialPriceAi" to materialAi,
                    "valuationCostAi" to costAi
                )
            )
            return parseOfferAiDraftResponse(finalRoot)
        } catch (throwable: Throwable) {
            saveOfferAiDraftTrace(
                payload,
                "AI_ERROR",
                throwable.message ?: "Nieznany blad lancucha AI.",
                technicalAi,
                materialAi,
                costAi
            )
            throw throwable
        }
    }

    // Best-effort: any failure while saving the trace is ignored.
    private fun saveOfferAiDraftTrace(
        payload: OfferAiDraftRequest,
        stage: String,
        detail: String,
        technicalAi: String = "",
        materialAi: String = "",
        costAi: String = ""
    ) {
        runCatching {
            val url = "${baseUrl}/api/offer-ai/drafts"
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10000
                readTimeout = 30000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("X-User-Login", payload.requesterLogin)
                setRequestProperty("X-User-Role", payload.requesterRole)
                setRequestProperty("Authorization", "Bearer role:${payload.requesterRole}")
            }
            val documentText = buildOfferAiTraceDocument(payload, stage, detail, technicalAi, materialAi, costAi)
            val offerData = JSONObject().apply {
                put("offerCategory", payload.offerCategory)
                put("offerTemplate", payload.offerTemplate)
                put("offerScope", payload.offerScope)
                put("offerMaterials", payload.offerMaterials)
                put("offerRealizationTerm", payload.offerRealizationTerm)
                put("offerValidityDays", payload.offerValidityDays)
                put("offerFixedNet", payload.offerFixedNet)
                put("offerVatRate", payload.offerVatRate)
                put("aiInstructions", payload.aiInstructions)
                put("aiTraceStage", stage)
                put("aiTraceDetail", detail)
                put("valuationTechnicalAi", technicalAi)
                put("materialPriceAi", materialAi)
                put("valuationCostAi", costAi)
            }.toString()
            val body = JSONObject().apply {
                put("approvalKey", payload.approvalKey)
                put("orderId", payload.orderId)
                put("sourceTab", payload.sourceTab)
                put("sourceDraftKey", payload.sourceDraftKey)
                put("documentType", "offer")
                put("senderAccountKey", "offers")
                put("senderLabel", "oferty@firma.example")
                put("recipientName", payload.recipientName)
                put("recipientEmail", payload.recipientEmail)
                put("address", payload.buildingAddress)
                put("subject", "Szkic AI - ${payload.buildingAddress.ifBlank { payload.orderId }}")
                put("bodyText", detail)
                put("offerDataJson", offerData)
                put("offerDocumentText", documentText)
            }.toString()
            try {
                connection.outputStream.use { stream ->
                    stream.write(body.toByteArray(Charsets.UTF_8))
                }
                parseResponseObject(connection, "Nie udało się zapisać śladu szkicu AI")
            } finally {
                connection.disconnect()
            }
        }
    }

    private fun buildOfferAiTraceDocument(
        payload: OfferAiDraftRequest,
        stage: String,
        detail: String,
        technicalAi: String,
        materialAi: String,
        costAi: String
    ): String {
        return listOf(
            "STATUS_AI_OFERTY:",
            stage,
            "",
            "CO_SIE_STALO:",
            detail,
            "",
            "ADRES:",
            payload.buildingAddress,
            "",
            "ZLECENIE:",
            payload.orderId,
            "",
            "WSKAZOWKI_Z_APLIKACJI:",
            payload.aiInstructions,
            "",
            "ZAKRES:",
            payload.offerScope,
            "",
            "MATERIALY:",
            payload.offerMaterials,
            "",
            "OPINIA_TECHNICZNA:",
            technicalAi,
            "",
            "OPINIA_MATERIALOWA:",
            materialAi,
            "",
            "OPINIA_KOSZTOWA:",
            costAi
        ).joinToString("\n").trim()
    }

    private fun postOfferAiDraft(
        payload: OfferAiDraftRequest,
        processKey: String,
        extraFields: Map<String, String> = emptyMap()
    ): JSONObject {
        val body = buildOfferAiDraftPayload(payload, processKey, extraFields)
        return postOfferAiJobAndWait(payload, processKey, body)
    }

}
