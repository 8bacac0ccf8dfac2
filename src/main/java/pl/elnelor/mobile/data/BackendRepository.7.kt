package pl.elnelor.mobile.data

import android.content.Context
import java.io.BufferedOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

class BackendRepository(
    private val baseUrl: String
) {

    fun uploadWaterMeterProtocolPhoto(
        context: Context,
        requesterLogin: String,
        requesterRole: String,
        protocolId: String,
        photoStage: String,
        idempotencyKey: String,
        attachment: SelectedReviewAttachment,
        onProgress: (uploadedBytes: Long, totalBytes: Long) -> Unit
    ): WaterMeterProtocolUploadedPhoto {
        val encodedProtocolId = URLEncoder.encode(protocolId, StandardCharsets.UTF_8.name())
        val encodedFileName = URLEncoder.encode(attachment.displayName, StandardCharsets.UTF_8.name())
        val encodedPhotoStage = URLEncoder.encode(photoStage, StandardCharsets.UTF_8.name())
        val encodedIdempotencyKey = URLEncoder.encode(idempotencyKey, StandardCharsets.UTF_8.name())
        val url = URL("$baseUrl/api/water-meter-protocol/upload-photo?protocolId=$encodedProtocolId&fileName=$encodedFileName&photoStage=$encodedPhotoStage&idempotencyKey=$encodedIdempotencyKey")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 180000
            doOutput = true
            setFixedLengthStreamingMode(attachment.sizeBytes)
            setRequestProperty("Content-Type", attachment.mimeType ?: "image/jpeg")
            setRequestProperty("X-User-Login", requesterLogin)
            setRequestProperty("X-User-Role", normalizeApiRole(requesterRole))
        }

        try {
            val inputStream = context.contentResolver.openInputStream(attachment.uri)
                ?: throw IllegalArgumentException("Nie udało się odczytać ${attachment.displayName}")
            inputStream.use { input ->
                BufferedOutputStream(connection.outputStream).use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var uploadedBytes = 0L
                    // Stream the attachment in chunks, reporting progress after each one.
                    while (true) {
                        val bytesRead = input.read(buffer)
                        if (bytesRead == -1) {
                            break
                        }
                        output.write(buffer, 0, bytesRead)
                        uploadedBytes += bytesRead.toLong()
                        onProgress(uploadedBytes, attachment.sizeBytes)
                    }
                    output.flush()
                }
            }

            val response = parseResponseObject(
                connection = connection,
                defaultErrorMessage = "Nie udało się wysłać zdjęcia protokołu"
            )
            return WaterMeterProtocolUploadedPhoto(
                status = response.optString("status"),
                photoId = response.optString("photoId"),
                sizeBytes = response.optLong("sizeBytes"),
                sha256 = response.optString("sha256"),
                mimeType = response.optString("mimeType"),
                photoType = response.optString("photoType"),
                photoTypeSequence = response.optInt("photoTypeSequence"),
                photoStage = response.optString("photoStage"),
                photoStageSequence = response.optInt("photoStageSequence"),
                photoCount = response.optInt("photoCount")
            )
        } finally {
            connection.disconnect()
        }
    }

    fun requestWaterMeterVisionDraft(
        requesterLogin: String,
        requesterRole: String,
        payload: WaterMeterVisionDraftRequest
    ): WaterMeterVisionDraftResponse {
        val url = URL("$baseUrl/api/water-meter-protocol/vision-draft")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 60000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-User-Login", requesterLogin)
            setRequestProperty("X-User-Role", normalizeApiRole(requesterRole))
        }

        try {
            val requestBody = buildWaterMeterVisionDraftRequestJson(payload).toString()
            connection.outputStream.use { output ->
                output.write(requestBody.toByteArray(StandardCharsets.UTF_8))
            }

            return parseWaterMeterVisionDraftResponse(
                parseResponseObject(
                    connection = connection,
                    defaultErrorMessage = "Analiza OCR jest niedostępna"
                )
            )
        } finally {
            connection.disconnect()
        }
    }

    fun getWaterMeterVisionReview(
        requesterLogin: String,
        requesterRole: String,
        protocolId: String,
        visionDraftId: String
    ): WaterMeterVisionReviewResponse {
        val encodedProtocolId = URLEncoder.encode(protocolId, StandardCharsets.UTF_8.name())
        val encodedDraftId = URLEncoder.encode(visionDraftId, StandardCharsets.UTF_8.name())
        val url = URL("$baseUrl/api/water-meter-protocol/review?protocolId=$encodedProtocolId&visionDraftId=$encodedDraftId")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15000
            readTimeout = 60000
            setRequestProperty("Cache-Control", "no-store")
            setRequestProperty("X-User-Login", requesterLogin)
            setRequestProperty("X-User-Role", normalizeApiRole(requesterRole))
        }

        try {
            return parseWaterMeterVisionReviewResponse(
                parseResponseObject(
                    connection = connection,
                    defaultErrorMessage = "Nie udało się pobrać prywatnej analizy zdjęć"
                )
            )
        } finally {
            connection.disconnect()
        }
    }

    fun saveWaterMeterVisionReviewAnnotation(
        requesterLogin: String,
        requesterRole: String,
        payload: WaterMeterVisionReviewAnnotationRequest
    ): WaterMeterVisionReviewAnnotationResponse {
        val url = URL("$baseUrl/api/water-meter-protocol/review/annotation")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 60000
            doOutput = true
            setRequestProperty("Cache-Control", "no-store")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-User-Login", requesterLogin)
            setRequestProperty("X-User-Role", normalizeApiRole(requesterRole))
        }

        try {
            connection.outputStream.use { output ->
                val requestBody = buildWaterMeterVisionReviewAnnotationJson(payload).toString()
                output.write(requestBody.toByteArray(StandardCharsets.UTF_8))
            }

            return parseWaterMeterVisionReviewAnnotationResponse(
                parseResponseObject(
                    connection = connection,
                    defaultErrorMessage = "Nie udało się zapisać adnotacji review"
                )
            )
        } finally {
            connection.disconnect()
        }
    }

    fun finalizeWaterMeterVisionReview(
        requesterLogin: String,
        requesterRole: String,
        protocolId: String,
        visionDraftId: String,
        annotationIds: List<String>,
        idempotencyKey: String
    ): WaterMeterVisionReviewFinalizeResponse {
        val url = URL("$baseUrl/api/water-meter-protocol/review/finalize-review")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 60000
            doOutput = true
            setRequestProperty("Cache-Control", "no-store")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-User-Login", requesterLogin)
            setRequestProperty("X-User-Role", normalizeApiRole(requesterRole))
        }

        try {
            val requestBody = buildWaterMeterVisionReviewFinalizeJson(
                protocolId = protocolId,
                visionDraftId = visionDraftId,
                annotationIds = annotationIds,
                idempotencyKey = idempotencyKey
            ).toString()
            connection.outputStream.use { output ->
                output.write(requestBody.toByteArray(StandardCharsets.UTF_8))
            }

            return parseWaterMeterVisionReviewFinalizeResponse(
                parseResponseObject(
                    connection = connection,
                    defaultErrorMessage = "Nie udało się zakończyć review analizy"
                )
            )
        } finally {
            connection.disconnect()
        }
    }

    fun createOrderAudioDraft(
        requesterLogin: String,
        requesterRole: String,
        idempotencyKey: String
    ): OrderAudioDraftResponse {
        val url = URL("$baseUrl/api/order-audio-draft/create")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 30000
            doOutput = true
            applyOrderAudioDraftAuth(
                connection = this,
                requesterLogin = requesterLogin,
                requesterRole = requesterRole
            )
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }

        try {
            connection.outputStream.use { output ->
                val requestBody = buildOrderAudioDraftCreateJson(idempotencyKey).toString()
                output.write(requestBody.toByteArray(StandardCharsets.UTF_8))
            }

            return parseOrderAudioDraftResponse(
                parseResponseObject(
                    connection = connection,
                    defaultErrorMessage = "Nie udało się utworzyć szkicu nagrania"
                )
            )
        } finally {
            connection.disconnect()
        }
    }
}
