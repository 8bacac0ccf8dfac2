package pl.elnelor.mobile.data

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import org.json.JSONObject
import pl.elnelor.mobile.BuildConfig

// The screens the recorder may run on, as the ui's IME geometry check names them.
internal val TEST_SESSION_SCREEN_ALLOWLIST = setOf("TEST_RECORDER", "TEST_CASE", "TEST_RESULT", "SAFE_APP_SURFACE")

internal val TEST_SESSION_EVENT_ALLOWLIST = setOf("IME_OPENED", "IME_CLOSED", "IME_INSETS_CHANGED", "CONTROL_OBSCURED", "SAFE_CLICK")

internal val TEST_SESSION_OUTCOME_ALLOWLIST = setOf("SUCCESS", "FAILED")

// The recorder's own controls, whose covering (by the keyboard) is reported as CONTROL_OBSCURED.
internal val TEST_SESSION_CONTROL_ALLOWLIST = setOf("TEST_RECORDER_INDICATOR", "TEST_RECORDER_TIMER", "TEST_RECORDER_COUNTERS")

// Screenshots are redacted PNGs only (the export format is REDACTED_JSONL_PNG_MANIFEST).
internal val TEST_SESSION_ALLOWED_MIME = setOf("image/png")

private val PNG_MAGIC = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)

internal fun hasExpectedMagic(mimeType: String, bytes: ByteArray): Boolean =
    mimeType == "image/png" && bytes.size >= PNG_MAGIC.size && bytes.copyOf(PNG_MAGIC.size).contentEquals(PNG_MAGIC)

/**
 * Only a separate test server: https, or plain http on this device's loopback when the employee
 * debug bridge (adb reverse) is allowed; never the app's own server, and no user info, query or
 * fragment.
 */
internal fun isIsolatedTestBaseUrl(baseUrl: String, allowEmployeeTestDebugBridge: Boolean): Boolean =
    runCatching {
        val uri = URI(baseUrl)
        val loopback = uri.host in setOf("127.0.0.1", "localhost")
        (uri.scheme == "https" || (allowEmployeeTestDebugBridge && uri.scheme == "http" && loopback)) &&
            !uri.host.isNullOrBlank() &&
            uri.userInfo == null && uri.query == null && uri.fragment == null &&
            !uri.authority.equals(URI(BuildConfig.BASE_URL).authority, ignoreCase = true)
    }.getOrDefault(false)

/**
 * Keys sorted and no whitespace, so the same content always gives the same bytes and hash.
 */
internal fun canonicalJson(value: Any?): String = when (value) {
    null -> "null"
    is Map<*, *> -> value.entries.sortedBy { it.key.toString() }
        .joinToString(",", "{", "}") { JSONObject.quote(it.key.toString()) + ":" + canonicalJson(it.value) }
    is Iterable<*> -> value.joinToString(",", "[", "]") { canonicalJson(it) }
    is Number, is Boolean -> value.toString()
    else -> JSONObject.quote(value.toString())
}

internal fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

internal fun urlEncode(value: String): String = URLEncoder.encode(value, "UTF-8")

// A status without a body leaves errorStream null, which reads as "".
internal fun readFully(stream: InputStream?): String =
    stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()

internal fun multipartBody(boundary: String, fields: Map<String, String>, screenshot: TestSessionRedactedScreenshot): ByteArray {
    val body = ByteArrayOutputStream()
    fun write(text: String) = body.write(text.toByteArray(Charsets.UTF_8))
    fields.forEach { (name, value) ->
        write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n")
    }
    write("--$boundary\r\nContent-Disposition: form-data; name=\"screenshot\"; filename=\"${screenshot.fileName}\"\r\n")
    write("Content-Type: ${screenshot.mimeType}\r\n\r\n")
    body.write(screenshot.bytes)
    write("\r\n--$boundary--\r\n")
    return body.toByteArray()
}
