package pl.elnelor.mobile.data

import android.content.Context
import java.io.BufferedOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray

class BackendRepository(private val baseUrl: String) {
    // Maps local role names to the role names used by the API.
    private fun normalizeApiRole(role: String): String {
        return when (role.trim().uppercase()) {
            "ROZLICZENIA", "ACCOUNTING" -> "ACCOUNTING"
            "TECHNICZNY", "TECHNICIAN" -> "TECHNICIAN"
            "BIURO", "OFFICE" -> "OFFICE"
            "ZARZADCA", "ADMIN_MANAGER" -> "ADMIN_MANAGER"
            "ADMINISTRATOR GLOWNY", "ADMIN" -> "ADMIN"
            "OCZEKUJACA", "PENDING" -> "PENDING"
            "PODGLAD", "READ_ONLY" -> "READ_ONLY"
            else -> role.trim().uppercase()
        }
    }

    fun changePassword(payload: ChangePasswordPayload): AuthenticatedUserResponse {
        val url = URL("$baseUrl/api/auth-change-password")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10000
            readTimeout = 10000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        val json = """
            {
              "login": "${escapeJson(payload.login)}",
              "currentPassword": "${escapeJson(payload.currentPassword)}",
              "newPassword": "${escapeJson(payload.newPassword)}",
              "contactFullName": "${escapeJson(payload.contactFullName)}",
              "contactPhone": "${escapeJson(payload.contactPhone)}",
              "contactBackupPhone": "${escapeJson(payload.contactBackupPhone)}",
              "contactEmail": "${escapeJson(payload.contactEmail)}",
              "managerCompanyId": "${escapeJson(payload.managerCompanyId)}",
              "managerCompanyName": "${escapeJson(payload.managerCompanyName)}"
            }
        """.trimIndent()
        connection.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
        return try {
            parseResponseObject(
                connection = connection,
                defaultErrorMessage = "Nie udało się zmienić hasła",
            ).let { root ->
                AuthenticatedUserResponse(
                    login = root.optString("login"),
                    displayName = root.optString("displayName"),
                    role = root.optString("role"),
                    mustChangePassword = root.optBoolean("mustChangePassword", false),
                    sessionToken = root.optString("sessionToken", ""),
                )
            }
        } finally {
            connection.disconnect()
        }
    }

    fun saveUserActivity(payload: UserActivityPayload): String {
        val url = URL("$baseUrl/api/user-activity")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10000
            readTimeout = 10000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        val json = """
            {
              "userLogin": "${escapeJson(payload.userLogin)}",
              "userName": "${escapeJson(payload.userName)}",
              "userRole": "${escapeJson(payload.userRole)}",
              "screenName": "${escapeJson(payload.screenName)}",
              "actionName": "${escapeJson(payload.actionName)}",
              "targetRef": "${escapeJson(payload.targetRef)}",
              "details": "${escapeJson(payload.details)}",
              "resultText": "${escapeJson(payload.resultText)}",
              "appVersion": "${escapeJson(payload.appVersion)}",
              "appVersionCode": "${payload.appVersionCode}"
            }
        """.trimIndent()
        connection.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
        return try {
            parseResponseObject(
                connection = connection,
                defaultErrorMessage = "Nie udało się zapisać aktywności użytkownika",
            ).optString("path", "")
        } finally {
            connection.disconnect()
        }
    }

    fun uploadReviewAttachment(
        context: Context,
        orderId: String,
        submittedBy: String,
        submittedRole: String,
        attachment: SelectedReviewAttachment,
        fileNameOverride: String? = null,
        onProgress: (uploadedBytes: Long, totalBytes: Long) -> Unit = { _, _ -> },
    ): UploadedReviewAttachment {
        val safeFileName = fileNameOverride?.trim().takeUnless { it.isNullOrBlank() }
            ?: attachment.displayName.ifBlank { "attachment.bin" }
        val encodedOrderId = URLEncoder.encode(orderId, "UTF-8")
        val encodedSubmittedBy = URLEncoder.encode(submittedBy, "UTF-8")
        val encodedSubmittedRole = URLEncoder.encode(submittedRole, "UTF-8")
        val encodedFileName = URLEncoder.encode(safeFileName, "UTF-8")
        val url = URL(
            "$baseUrl/api/review-attachment?orderId=$encodedOrderId&submittedBy=$encodedSubmittedBy&submittedRole=$encodedSubmittedRole&fileName=$encodedFileName",
        )
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 120000
            doOutput = true
            setRequestProperty("Content-Type", attachment.mimeType?.takeIf { it.isNotBlank() } ?: "application/octet-stream")
            when {
                attachment.sizeBytes >= 0 -> setFixedLengthStreamingMode(attachment.sizeBytes)
                else -> setChunkedStreamingMode(16 * 1024)
            }
        }
        return try {
            context.contentResolver.openInputStream(attachment.uri)?.use { input ->
                BufferedOutputStream(connection.outputStream).use { output ->
                    val buffer = ByteArray(8 * 1024)
                    var sentBytes = 0L
                    val totalBytes = attachment.sizeBytes.coerceAtLeast(0L)
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        sentBytes += read
                        onProgress(sentBytes, totalBytes)
                    }
                    output.flush()
                }
            } ?: throw IllegalArgumentException("Nie udało się otworzyć załącznika: ${attachment.displayName}")

            parseResponseObject(
                connection = connection,
                defaultErrorMessage = "Nie udało się wysłać załącznika",
            ).let { root ->
                UploadedReviewAttachment(
                    originalName = root.optString("originalName", safeFileName),
                    storedName = root.optString("storedName", safeFileName),
                    relativePath = root.optString("relativePath", ""),
                    downloadUrl = root.optString("downloadUrl", ""),
                    sizeBytes = root.optLong("sizeBytes", attachment.sizeBytes),
                )
            }
        } finally {
            connection.disconnect()
        }
    }

    fun saveTechnicianNote(payload: TechnicianNotePayload): String {
        val url = URL("$baseUrl/api/review-item")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10000
            readTimeout = 10000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        val json = """
            {
              "orderId": "${escapeJson(payload.orderId)}",
              "address": "${escapeJson(payload.address)}",
              "submittedBy": "${escapeJson(payload.submittedBy)}",
              "submittedRole": "${escapeJson(payload.submittedRole)}",
              "workingTime": "${escapeJson(payload.workingTime)}",
              "material": "${escapeJson(payload.material)}",
              "findings": "${escapeJson(payload.findings)}",
              "workDone": "${escapeJson(payload.workDone)}",
              "cashCollected": "${escapeJson(payload.cashCollected)}",
              "invoiceData": "${escapeJson(payload.invoiceData)}",
              "photosInfo": "${escapeJson(payload.photosInfo)}"
            }
        """.trimIndent()
        connection.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
        return try {
            parseResponseObject(
                connection = connection,
                defaultErrorMessage = "Nie udało się zapisać notatki",
            ).optString("path", "")
        } finally {
            connection.disconnect()
        }
    }

    fun getFiles(): List<FileItem> {
        val url = URL("$baseUrl/api/files")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 10000
        }
        return try {
            val files = parseResponseObject(
                connection = connection,
                defaultErrorMessage = "Nie udało się pobrać listy plików",
            ).optJSONArray("files") ?: JSONArray()
            buildList {
                for (index in 0 until files.length()) {
                    val item = files.getJSONObject(index)
                    add(
                        FileItem(
                            name = item.optString("name"),
                            size = item.optLong("size"),
                            lastWriteTime = item.optString("lastWriteTime"),
                            url = item.optString("url"),
                        ),
                    )
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    fun getBuildings(): List<BuildingItem> {
        val url = URL("$baseUrl/api/buildings")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 10000
            setRequestProperty("X-User-Role", "TECHNICIAN")
            setRequestProperty("Authorization", "Bearer role:TECHNICIAN")
        }
        return try {
            parseBuildingsJson(
                root = parseResponseObject(
                    connection = connection,
                    defaultErrorMessage = "Nie udało się pobrać listy budynków",
                ),
            )
        } finally {
            connection.disconnect()
        }
    }

}
