package pl.elnelor.mobile.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BackendRepository(private val baseUrl: String) {

    @Throws(IOException::class, JSONException::class)
    fun saveWaterMeterProtocol(
        requesterLogin: String,
        requesterRole: String,
        payload: WaterMeterProtocolRequest,
    ): WaterMeterProtocolSaveResponse {
        val connection = (URL("$baseUrl/api/water-meter-protocol/create").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 180_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-User-Login", requesterLogin)
            setRequestProperty("X-User-Role", normalizeApiRole(requesterRole))
        }

        val body = JSONObject().apply {
            put("idempotencyKey", payload.idempotencyKey)
            put("buildingId", payload.buildingId)
            put("protocolDate", payload.protocolDate)
            put("address", payload.address)
            put("apartment", payload.apartment)
            put("oldMeterSerial", payload.oldMeterSerial)
            put("oldMeterProductionDate", payload.oldMeterProductionDate)
            put("oldWaterType", payload.oldWaterType)
            put("oldSealNumber", payload.oldSealNumber)
            put("newMeterSerial", payload.newMeterSerial)
            put("newWaterType", payload.newWaterType)
            put("newSealNumber", payload.newSealNumber)
        }.toString()

        try {
            connection.outputStream.use { output ->
                output.write(body.toByteArray(StandardCharsets.UTF_8))
            }

            val root = parseResponseObject(connection, "Nie udało się zapisać protokołu wodomierza")
            return WaterMeterProtocolSaveResponse(
                status = root.optString("status"),
                protocolId = root.optString("protocolId"),
                protocolStatus = root.optString("protocolStatus"),
                pdfPreviewUrl = root.optString("pdfPreviewUrl"),
                pdfDownloadUrl = root.optString("pdfDownloadUrl"),
            )
        } finally {
            connection.disconnect()
        }
    }

    fun createWaterMeterProtocolDraft(
        requesterLogin: String,
        requesterRole: String,
        payload: WaterMeterProtocolDraftRequest,
    ): WaterMeterProtocolDraftResponse {
        val connection = (URL("$baseUrl/api/water-meter-protocol/create-draft").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 30_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-User-Login", requesterLogin)
            setRequestProperty("X-User-Role", normalizeApiRole(requesterRole))
        }

        val body = JSONObject().apply {
            put("idempotencyKey", payload.idempotencyKey)
            put("testDraft", payload.testDraft)
        }.toString()

        try {
            connection.outputStream.use { output ->
                output.write(body.toByteArray(StandardCharsets.UTF_8))
            }

            val root = parseResponseObject(connection, "Nie udało się utworzyć szkicu protokołu")
            return WaterMeterProtocolDraftResponse(
                status = root.optString("status"),
                protocolId = root.optString("protocolId"),
                protocolStatus = root.optString("protocolStatus"),
                draftStage = root.optString("draftStage"),
                pdfReady = root.optBoolean("pdfReady", false),
            )
        } finally {
            connection.disconnect()
        }
    }

    fun finalizeWaterMeterProtocol(
        requesterLogin: String,
        requesterRole: String,
        protocolId: String,
        payload: WaterMeterProtocolRequest,
    ): WaterMeterProtocolSaveResponse {
        val connection = (URL("$baseUrl/api/water-meter-protocol/finalize").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 180_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-User-Login", requesterLogin)
            setRequestProperty("X-User-Role", normalizeApiRole(requesterRole))
        }

        val body = JSONObject().apply {
            put("protocolId", protocolId)
            put("idempotencyKey", payload.idempotencyKey)
            put("buildingId", payload.buildingId)
            put("protocolDate", payload.protocolDate)
            put("address", payload.address)
            put("apartment", payload.apartment)
            put("oldMeterSerial", payload.oldMeterSerial)
            put("oldMeterProductionDate", payload.oldMeterProductionDate)
            put("oldWaterType", payload.oldWaterType)
            put("oldSealNumber", payload.oldSealNumber)
            put("newMeterSerial", payload.newMeterSerial)
            put("newWaterType", payload.newWaterType)
            put("newSealNumber", payload.newSealNumber)
        }.toString()

        try {
            connection.outputStream.use { output ->
                output.write(body.toByteArray(StandardCharsets.UTF_8))
            }

            val root = parseResponseObject(connection, "Nie udało się sfinalizować protokołu")
            return WaterMeterProtocolSaveResponse(
                status = root.optString("status"),
                protocolId = root.optString("protocolId", protocolId),
                protocolStatus = root.optString("protocolStatus"),
                pdfPreviewUrl = root.optString("pdfPreviewUrl"),
                pdfDownloadUrl = root.optString("pdfDownloadUrl"),
            )
        } finally {
            connection.disconnect()
        }
    }

    fun getWaterMeterProtocol(
        requesterLogin: String,
        requesterRole: String,
        protocolId: String,
    ): WaterMeterProtocolRecord {
        val encodedId = URLEncoder.encode(protocolId, StandardCharsets.UTF_8.name())
        val connection = (URL("$baseUrl/api/water-meter-protocol/status?protocolId=$encodedId").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 30_000
            setRequestProperty("X-User-Login", requesterLogin)
            setRequestProperty("X-User-Role", normalizeApiRole(requesterRole))
        }

        try {
            val root = parseResponseObject(connection, "Nie udało się pobrać protokołu wodomierza")
            val photosJson = root.optJSONArray("photos") ?: JSONArray()
            val photos = buildList {
                for (index in 0 until photosJson.length()) {
                    val item = photosJson.optJSONObject(index) ?: continue
                    add(
                        WaterMeterProtocolPhotoFile(
                            photoId = item.optString("photoId"),
                            originalName = item.optString("originalName"),
                            storedName = item.optString("storedName"),
                            mimeType = item.optString("mimeType"),
                            sizeBytes = item.optLong("sizeBytes"),
                            sha256 = item.optString("sha256"),
                            downloadUrl = item.optString("downloadUrl"),
                        ),
                    )
                }
            }

            return WaterMeterProtocolRecord(
                protocolId = root.optString("protocolId", protocolId),
                protocolDate = root.optString("protocolDate"),
                buildingId = root.optString("buildingId"),
                address = root.optString("address"),
                apartment = root.optString("apartment"),
                createdBy = root.optString("createdBy"),
                oldMeterSerial = root.optString("oldMeterSerial"),
                newMeterSerial = root.optString("newMeterSerial"),
                pdfPreviewUrl = root.optString("pdfPreviewUrl"),
                pdfDownloadUrl = root.optString("pdfDownloadUrl"),
                status = root.optString("status"),
                photos = photos,
            )
        } finally {
            connection.disconnect()
        }
    }

}
