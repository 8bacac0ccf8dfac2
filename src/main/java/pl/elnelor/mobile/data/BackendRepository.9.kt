package pl.elnelor.mobile.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONArray

class BackendRepository(private val baseUrl: String) {
    @Throws(IOException::class)
    fun getBuildingAssets(
        address: String,
        buildingAddressKey: String,
        orderId: String,
        searchQuery: String,
        requesterLogin: String,
        requesterRole: String
    ): BuildingAssetsResponse {
        val query = buildList {
            if (address.isNotBlank()) {
                add("address=${URLEncoder.encode(address, StandardCharsets.UTF_8.name())}")
            }
            if (buildingAddressKey.isNotBlank()) {
                add("buildingAddressKey=${URLEncoder.encode(buildingAddressKey, StandardCharsets.UTF_8.name())}")
            }
            if (orderId.isNotBlank()) {
                add("orderId=${URLEncoder.encode(orderId, StandardCharsets.UTF_8.name())}")
            }
            if (searchQuery.isNotBlank()) {
                add("q=${URLEncoder.encode(searchQuery, StandardCharsets.UTF_8.name())}")
            }
        }.takeIf { it.isNotEmpty() }?.joinToString("&")?.let { "?$it" }.orEmpty()
        val urlValue = "$baseUrl/api/building-assets$query"
        val diagnosticsDetails = "address=$address; orderId=$orderId; search=${if (searchQuery.isBlank()) "none" else "present"}"
        val diagnosticsStartedAt = diagnosticsStart("GET", urlValue, diagnosticsDetails)
        val normalizedRole = normalizeApiRole(requesterRole)
        val connection = (URL(urlValue).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15000
            readTimeout = 45000
            setRequestProperty("X-User-Login", requesterLogin)
            setRequestProperty("X-User-Role", normalizedRole)
            setRequestProperty("Authorization", "Bearer role:$normalizedRole")
        }
        try {
            val json = parseResponseObject(connection, "Nie udalo sie pobrac danych budynku")
            val statusCode = connection.responseCode
            diagnosticsResponse("GET", urlValue, diagnosticsStartedAt, statusCode, json.toString(), diagnosticsDetails)
            val items = json.optJSONArray("items") ?: JSONArray()
            return BuildingAssetsResponse(
                buildingAddressKey = json.optString("buildingAddressKey"),
                accessMode = json.optString("accessMode"),
                ttlSeconds = json.optInt("ttlSeconds", 0),
                searchQuery = json.optString("searchQuery"),
                totalMatches = json.optInt("totalMatches", 0),
                truncated = json.optBoolean("truncated", false),
                items = buildList {
                    for (index in 0 until items.length()) {
                        val item = items.optJSONObject(index) ?: continue
                        add(
                            BuildingAssetItem(
                                assetId = item.optString("assetId"),
                                buildingAddressKey = item.optString("buildingAddressKey"),
                                addressDisplay = item.optString("addressDisplay"),
                                assetType = item.optString("assetType"),
                                title = item.optString("title"),
                                description = item.optString("description"),
                                accessType = item.optString("accessType"),
                                accessValue = item.optString("accessValue"),
                                keyInfo = item.optString("keyInfo"),
                                contactName = item.optString("contactName"),
                                contactPhone = item.optString("contactPhone"),
                                locationHint = item.optString("locationHint"),
                                visibilityScope = item.optString("visibilityScope"),
                                status = item.optString("status"),
                                sourceDocument = item.optString("sourceDocument"),
                                sourcePage = item.optString("sourcePage"),
                                sourceDate = item.optString("sourceDate"),
                                senderEmail = item.optString("senderEmail"),
                                senderName = item.optString("senderName"),
                                subject = item.optString("subject"),
                                thunderbirdId = item.optString("thunderbirdId"),
                                folder = item.optString("folder"),
                                updatedAt = item.optString("updatedAt")
                            )
                        )
                    }
                }
            )
        } catch (exception: Throwable) {
            diagnosticsFailure("GET", urlValue, diagnosticsStartedAt, exception, diagnosticsDetails)
            throw exception
        } finally {
            connection.disconnect()
        }
    }

    fun getOpenOrders(): List<OpenOrderItem> = getSubmittedOpenOrders()

    fun getCompletedOrders(): List<CompletedOrderItem> = getSubmittedCompletedOrders()

    fun getReviewItems(): List<ReviewItem> {
        val connection = (URL("$baseUrl/api/review-items").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 10000
        }
        try {
            val json = parseResponseObject(connection, "Nie udało się pobrać pozycji do zatwierdzenia")
            val items = json.optJSONArray("items") ?: JSONArray()
            return buildList {
                for (index in 0 until items.length()) {
                    val item = items.getJSONObject(index)
                    add(
                        ReviewItem(
                            fileName = item.optString("fileName"),
                            type = item.optString("type"),
                            status = item.optString("status"),
                            savedAt = item.optString("savedAt"),
                            orderId = item.optString("orderId"),
                            address = item.optString("address"),
                            submittedBy = item.optString("submittedBy"),
                            submittedRole = item.optString("submittedRole"),
                            workingTime = item.optString("workingTime"),
                            material = item.optString("material"),
                            findings = item.optString("findings"),
                            workDone = item.optString("workDone"),
                            cashCollected = item.optString("cashCollected"),
                            invoiceData = item.optString("invoiceData"),
                            photosInfo = item.optString("photosInfo")
                        )
                    )
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    @Throws(IOException::class)
    fun getOfferAiDrafts(
        requesterLogin: String,
        requesterRole: String
    ): List<OfferAiDraftItem> {
        val urlValue = "$baseUrl/api/offer-ai/drafts"
        val connection = (URL(urlValue).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 20000
            setRequestProperty("X-User-Login", requesterLogin)
            setRequestProperty("X-User-Role", requesterRole)
            setRequestProperty("Authorization", "Bearer role:$requesterRole")
        }
        try {
            val json = parseResponseObject(connection, "Nie udało się pobrać szkiców ofert AI")
            val items = json.optJSONArray("items") ?: JSONArray()
            return buildList {
                for (index in 0 until items.length()) {
                    val item = items.optJSONObject(index) ?: continue
                    add(
                        OfferAiDraftItem(
                            fileName = item.optString("fileName"),
                            draftId = item.optString("draftId"),
                            approvalKey = item.optString("approvalKey"),
                            status = item.optString("status"),
                            createdAt = item.optString("createdAt"),
                            updatedAt = item.optString("updatedAt"),
                            orderId = item.optString("orderId"),
                            documentType = item.optString("documentType"),
                            senderAccountKey = item.optString("senderAccountKey"),
                            senderLabel = item.optString("senderLabel"),
                            address = item.optString("address"),
                            subject = item.optString("subject"),
                            bodyText = item.optString("bodyText"),
                            offerDocumentText = item.optString("offerDocumentText"),
                            reportDocumentText = item.optString("reportDocumentText"),
                            offerDataJson = item.optString("offerDataJson"),
                            reportDataJson = item.optString("reportDataJson"),
                            recipientName = item.optString("recipientName"),
                            recipientEmail = item.optString("recipientEmail"),
                            draftVersion = item.optInt("draftVersion"),
                            currentVersionId = item.optString("currentVersionId"),
                            previousVersionId = item.optString("previousVersionId"),
                            iterationHistoryJson = item.optString("iterationHistoryJson"),
                            documentHash = item.optString("documentHash")
                        )
                    )
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    @Throws(IOException::class)
    fun getSubmittedOrderCloseReportState(
        requesterLogin: String,
        requesterRole: String,
        orderId: String
    ): String {
        val normalizedOrder = orderId.trim()
        if (normalizedOrder.isBlank()) {
            return ""
        }
        // Looks among open orders first, then among completed ones.
        return fetchSubmittedOrderCloseReportStateForMode(
            requesterLogin = requesterLogin,
            requesterRole = requesterRole,
            orderId = normalizedOrder,
            mode = "open"
        ).ifBlank {
            fetchSubmittedOrderCloseReportStateForMode(
                requesterLogin = requesterLogin,
                requesterRole = requesterRole,
                orderId = normalizedOrder,
                mode = "completed"
            )
        }
    }

    @Throws(IOException::class)
    private fun fetchSubmittedOrderCloseReportStateForMode(
        requesterLogin: String,
        requesterRole: String,
        orderId: String,
        mode: String
    ): String {
        val urlValue = "$baseUrl/api/order-item?mode=$mode&view=mobile"
        val connection = (URL(urlValue).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 10000
            setRequestProperty("X-User-Login", requesterLogin)
            setRequestProperty("X-User-Role", requesterRole)
            setRequestProperty("Authorization", "Bearer role:$requesterRole")
        }
        try {
            val json = parseResponseObject(connection, "Nie udało się pobrać statusu raportu zamknięcia")
            val items = json.optJSONArray("items") ?: JSONArray()
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                val candidateOrderId = item.optString("orderId").trim()
                val externalOrderId = item.optString("externalOrderId").trim()
                if (orderId == candidateOrderId || orderId == externalOrderId) {
                    return item.optString("closeReportStateJson").trim()
                }
            }
            return ""
        } finally {
            connection.disconnect()
        }
    }

    private fun getSubmittedOpenOrders(): List<OpenOrderItem> {
        val connection = (URL("$baseUrl/api/order-item?mode=open&view=mobile").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 10000
        }
        applyMobileReadAuth(connection)
        try {
            val json = parseResponseObject(connection, "Nie udało się pobrać serwerowych zgłoszeń")
            val items = json.optJSONArray("items") ?: JSONArray()
            return buildList {
                for (index in 0 until items.length()) {
                    val item = items.optJSONObject(index)
                    val parsed = parseSubmittedOpenOrder(item, index)
                    if (parsed != null) {
                        add(parsed)
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }

}
