package pl.elnelor.mobile.data

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

class BackendRepository(private val baseUrl: String) {

fun refreshParkingSessionCapability(sessionToken: String): ParkingSessionCapabilityResponse {
        val endpoint = "$baseUrl/api/parking/session-capability"
        val startedAt = diagnosticsStart("POST", endpoint, "parkingCapabilityRefresh=true")
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 10_000
        connection.readTimeout = 20_000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("Authorization", "Bearer $sessionToken")
        return try {
            connection.outputStream.use { stream -> stream.write("{}".toByteArray(Charsets.UTF_8)) }
            val json = parseParkingResponseObject(connection, "Nie udało się odświeżyć uprawnienia Parking", true)
            // The access token is left out of the logged body.
            diagnosticsResponse("POST", endpoint, startedAt, connection.responseCode, JSONObject().put("canUseParkingBarrier", json.optBoolean("canUseParkingBarrier", false)).put("expiresInSeconds", json.optLong("expiresInSeconds", 0L)).toString(), "parkingCapabilityRefresh=true")
            ParkingSessionCapabilityResponse(
                canUseParkingBarrier = json.optBoolean("canUseParkingBarrier", false),
                parkingBarrierAccessToken = json.optString("parkingBarrierAccessToken", ""),
                expiresInSeconds = json.optLong("expiresInSeconds", 0L),
            )
        } catch (error: Throwable) {
            diagnosticsFailure("POST", endpoint, startedAt, error, "parkingCapabilityRefresh=true")
            throw error
        } finally {
            connection.disconnect()
        }
    }

    fun sendParkingBarrierMailCommand(
        requesterLogin: String,
        requesterRole: String,
        parkingBarrierAccessToken: String,
        command: ParkingBarrierMailCommand,
    ): ParkingBarrierMailCommandResponse {
        val endpoint = "$baseUrl/api/parking/mail-command"

        val payloadSummary = "parkingBarrier=true; confirmed=${command.confirmedByRequester}"
        val startedAt = diagnosticsStart("POST", endpoint, payloadSummary)
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 10_000
        connection.readTimeout = 30_000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("X-User-Login", requesterLogin)
        connection.setRequestProperty("X-User-Role", requesterRole)
        connection.setRequestProperty("Authorization", "Bearer $parkingBarrierAccessToken")
        return try {
            connection.outputStream.use { stream -> stream.write(buildParkingBarrierMailCommandJson(command).toString().toByteArray(Charsets.UTF_8)) }
            val json = parseParkingResponseObject(connection, "", false)
            diagnosticsResponse("POST", endpoint, startedAt, connection.responseCode, json.toString(), "parkingBarrier=true")
            parseParkingBarrierMailCommandResponse(json)
        } catch (error: Throwable) {
            diagnosticsFailure("POST", endpoint, startedAt, error)
            throw error
        } finally {
            connection.disconnect()
        }
    }

    fun sendMailCommandDetailed(payload: MailCommandRequest): MailCommandResponse {
        val endpoint = "$baseUrl/api/mail/send-document"
        val payloadSummary = "orderId=${payload.orderId}; recipient=${payload.recipientEmail}; documentType=${payload.documentType}"
        val startedAt = diagnosticsStart("POST", endpoint, payloadSummary)
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 10_000
        connection.readTimeout = 30_000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("X-User-Login", payload.requesterLogin)
        connection.setRequestProperty("X-User-Role", payload.requesterRole)
        connection.setRequestProperty("Authorization", "Bearer role:${payload.requesterRole}")

        val body = buildMailCommandRequestJson(payload).toString()
        return try {
            connection.outputStream.use { outputStream ->
                outputStream.write(body.toByteArray(Charsets.UTF_8))
            }
            val response = parseResponseObject(connection, "")
            diagnosticsResponse("POST", endpoint, startedAt, connection.responseCode, response.toString(), payloadSummary)
            val status = response.optString("status", "")
            MailCommandResponse(
                status = status,
                recipientEmail = response.optString("recipientEmail", ""),
                orderId = response.optString("orderId", ""),
                approvalId = response.optString("approvalId", ""),
                sendIdempotencyKey = response.optString("sendIdempotencyKey", ""),
                mailLogId = response.optString("mailLogId", ""),
                error = response.optString("error", ""),
                previewUrl = response.optString("previewUrl", ""),
                attachmentFileName = response.optString("attachmentFileName", ""),
                attachmentContentType = response.optString("attachmentContentType", ""),
                attachmentSha256 = response.optString("attachmentSha256", ""),
                attachmentSizeBytes = response.optLong("sizeBytes", 0L),
                sentOnlyToRequesterCopy = response.optBoolean("", false),
            )
        } catch (error: Throwable) {
            diagnosticsFailure("POST", endpoint, startedAt, error, payloadSummary)
            throw error
        } finally {
            connection.disconnect()
        }
    }

    fun downloadGuardedPdfPreview(
        previewUrl: String,
        requesterLogin: String,
        requesterRole: String,
        expectedSha256: String,
        expectedSizeBytes: Long,
    ): GuardedPdfPreview {
        val cleanPreviewUrl = previewUrl.trim()
        if (cleanPreviewUrl.startsWith("/api/mail/document-preview-file?").not()) {
            throw IllegalArgumentException("Serwer zwrócił nieprawidłowy adres podglądu PDF")
        }
        val endpoint = baseUrl.trimEnd(*charArrayOf()) + cleanPreviewUrl
        val diagnosticsPath = "$baseUrl/api/mail/document-preview-file"
        val startedAt = diagnosticsStart("GET", diagnosticsPath, "guardedPdf=true")
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 10_000
        connection.readTimeout = 30_000
        connection.setRequestProperty("X-User-Login", requesterLogin)
        connection.setRequestProperty("X-User-Role", requesterRole)
        connection.setRequestProperty("Authorization", "Bearer role:$requesterRole")
        return try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("Podgląd PDF odrzucony: HTTP ${connection.responseCode}")
            }
            val mediaType = connection.contentType?.substringBefore(';')?.trim().orEmpty()
            if (mediaType.equals("application/pdf", ignoreCase = true).not()) {
                throw IllegalArgumentException("Serwer nie zwrócił dokumentu PDF")
            }
            val bytes = connection.inputStream.use { stream ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(16_384)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    if (output.size() + read > 30 * 1024 * 1024) {
                        throw IllegalStateException("Podgląd PDF przekracza limit")
                    }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            if (bytes.size < PDF_MAGIC.size || bytes.copyOfRange(0, PDF_MAGIC.size).contentEquals(PDF_MAGIC).not()) {
                throw IllegalArgumentException("Serwer zwrócił dane inne niż PDF")
            }
            if (expectedSizeBytes > 0 && bytes.size.toLong() != expectedSizeBytes) {
                throw IllegalArgumentException("Nie zgadza się rozmiar podglądu PDF")
            }
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "".format(it.toInt() and 0xFF) }
            if (expectedSha256.isNotBlank() && digest.equals(expectedSha256, ignoreCase = true).not()) {
                throw IllegalArgumentException("")
            }
            diagnosticsResponse("GET", diagnosticsPath, startedAt, connection.responseCode, """{"pdf":true,"sizeBytes":${bytes.size}}""", "guardedPdf=true")
            GuardedPdfPreview(
                fileName = connection.getHeaderField("Content-Disposition")
                    ?.substringAfter("filename=", "podglad.pdf")
                    ?.trim(*charArrayOf())
                    ?: "podglad.pdf",
                bytes = bytes,
                sha256 = digest,
                sizeBytes = bytes.size,
            )
        } catch (error: Throwable) {
            diagnosticsFailure("GET", diagnosticsPath, startedAt, error, "guardedPdf=true")
            throw error
        } finally {
            connection.disconnect()
        }
    }

}
