package pl.elnelor.mobile.data

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONArray

class BackendRepository(private val baseUrl: String) {
    fun uploadOrderAudioDraft(
        requesterLogin: String,
        requesterRole: String,
        draftId: String,
        audioFile: File,
        durationSeconds: Long,
        idempotencyKey: String,
        onProgress: (sentBytes: Long, totalBytes: Long) -> Unit
    ): OrderAudioDraftResponse {
        if (!audioFile.isFile) throw IllegalArgumentException("Brak pliku nagrania.")
        // Recording must be non-empty and at most 25 MiB.
        if (audioFile.length() !in 1L..26_214_400L) {
            throw IllegalArgumentException("")
        }
        if (durationSeconds !in 1L..900L) {
            throw IllegalArgumentException("Czas nagrania jest poza dozwolonym zakresem.")
        }
        val query = listOf(
            "draftId" to draftId,
            "fileName" to audioFile.name,
            "durationSeconds" to durationSeconds.toString(),
            "idempotencyKey" to idempotencyKey
        ).joinToString("&") { (key, value) ->
            "${key}=${URLEncoder.encode(value, StandardCharsets.UTF_8.name())}"
        }
        val connection = (URL("$baseUrl/api/order-audio-draft/upload?$query").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 180000
            doOutput = true
            setFixedLengthStreamingMode(audioFile.length())
            setRequestProperty("Content-Type", "audio/mp4")
            setRequestProperty("Idempotency-Key", idempotencyKey)
            applyOrderAudioDraftAuth(requesterLogin, requesterRole)
        }
        return try {
            var uploadedBytes = 0L
            FileInputStream(audioFile).use { input ->
                BufferedOutputStream(connection.outputStream).use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        uploadedBytes += read
                        onProgress(uploadedBytes, audioFile.length())
                    }
                    output.flush()
                }
            }
            parseOrderAudioDraftResponse(parseResponseObject(connection, ""))
        } finally {
            connection.disconnect()
        }
    }

    fun processOrderAudioDraft(
        requesterLogin: String,
        requesterRole: String,
        draftId: String,
        idempotencyKey: String
    ): OrderAudioDraftResponse {
        val connection = (URL("$baseUrl/api/order-audio-draft/process").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 180000
            doOutput = true
            applyOrderAudioDraftAuth(requesterLogin, requesterRole)
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        return try {
            connection.outputStream.use { output ->
                output.write(buildOrderAudioDraftProcessJson(draftId, idempotencyKey).toString().toByteArray(StandardCharsets.UTF_8))
            }
            parseOrderAudioDraftResponse(parseResponseObject(connection, ""))
        } finally {
            connection.disconnect()
        }
    }

    @Throws(IOException::class)
    fun getOrderAudioDraftStatus(
        requesterLogin: String,
        requesterRole: String,
        draftId: String
    ): OrderAudioDraftResponse {
        val encodedDraftId = URLEncoder.encode(draftId, StandardCharsets.UTF_8.name())
        val connection = (URL("$baseUrl/api/order-audio-draft/status?draftId=$encodedDraftId").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15000
            readTimeout = 30000
            applyOrderAudioDraftAuth(requesterLogin, requesterRole)
        }
        return try {
            parseOrderAudioDraftResponse(parseResponseObject(connection, "Nie udało się pobrać statusu nagrania"))
        } finally {
            connection.disconnect()
        }
    }

    fun deleteOrderAudioDraft(
        requesterLogin: String,
        requesterRole: String,
        draftId: String
    ): OrderAudioDraftResponse {
        val encodedDraftId = URLEncoder.encode(draftId, StandardCharsets.UTF_8.name())
        val connection = (URL("$baseUrl/api/order-audio-draft/delete?draftId=$encodedDraftId").openConnection() as HttpURLConnection).apply {
            requestMethod = "DELETE"
            connectTimeout = 15000
            readTimeout = 30000
            applyOrderAudioDraftAuth(requesterLogin, requesterRole)
        }
        return try {
            parseOrderAudioDraftResponse(parseResponseObject(connection, ""))
        } finally {
            connection.disconnect()
        }
    }

    private fun HttpURLConnection.applyOrderAudioDraftAuth(requesterLogin: String, requesterRole: String) {
        setRequestProperty("X-User-Login", requesterLogin)
        setRequestProperty("X-User-Role", normalizeApiRole(requesterRole))
    }

    fun getWaterMeterProtocolHistory(requesterLogin: String, requesterRole: String): List<WaterMeterProtocolRecord> {
        val connection = (URL(baseUrl + "/api/water-meter-protocol/history").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 30000
            setRequestProperty("X-User-Login", requesterLogin)
            setRequestProperty("X-User-Role", normalizeApiRole(requesterRole))
        }
        return try {
            val payload = parseResponseObject(connection, "Nie udało się pobrać historii protokołów")
            val items = payload.optJSONArray("items") ?: JSONArray()
            buildList {
                for (i in 0 until items.length()) {
                    val item = items.optJSONObject(i) ?: continue
                    val id = item.optString("protocolId", "")
                    if (id.isNotBlank()) add(getWaterMeterProtocol(requesterLogin, requesterRole, id))
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    fun downloadWaterMeterProtocolFile(requesterLogin: String, requesterRole: String, relativeOrAbsoluteUrl: String): WaterMeterProtocolFile {
        val target = if (relativeOrAbsoluteUrl.startsWith("http://") || relativeOrAbsoluteUrl.startsWith("https://")) {
            relativeOrAbsoluteUrl
        } else {
            baseUrl + "/" + relativeOrAbsoluteUrl
        }
        val connection = (URL(target).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15000
            readTimeout = 120000
            setRequestProperty("X-User-Login", requesterLogin)
            setRequestProperty("X-User-Role", normalizeApiRole(requesterRole))
        }
        return try {
            val status = connection.responseCode
            if (status !in 200..299) {
                val message = readResponseBody(connection)
                throw IOException(normalizeServerErrorMessage(status, message, ""))
            }
            WaterMeterProtocolFile(
                bytes = connection.inputStream.use { it.readBytes() },
                contentType = connection.contentType?.substringBefore(';')?.trim().orEmpty()
            )
        } finally {
            connection.disconnect()
        }
    }

}
