/*
 * Writes diagnostics as single-line records to a log file in app storage, each record being a
 * timestamp, type, source, name and details joined by '|'. Every public log method funnels into
 * appendLine, which returns at once unless isEnabled is true. Otherwise, under a shared lock, it
 * creates the folder, rotates an oversized file and appends. Reading and clearing take the same
 * lock, so they do not interleave with a write from this instance.
 */
package pl.elnelor.mobile.diagnostics

import android.content.Context
import android.os.Build
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import pl.elnelor.mobile.BuildConfig

class AppDiagnosticsLogger(context: Context) {
    /**
     * Falls back to internal storage when getExternalFilesDir returns null because external app
     * storage is unavailable.
     */
    private val diagnosticsDir = File(context.getExternalFilesDir(null) ?: context.filesDir, "diagnostics")
    private val diagnosticsFile = File(diagnosticsDir, "app_diagnostics.log")
    /**
     * Guards every read, write, rotation and truncation of the log file; it belongs to this
     * instance, so two logger instances do not exclude each other.
     */
    private val lock = Any()

    init {
        // Runs after the property initializers above, which appendLine and buildEnvironmentSummary
        // depend on. The multi-line summary is flattened with ' | ', which sanitize then turns
        // into ' / '.
        if (isEnabled) {
            logAppEvent("APP", "logger_init", buildEnvironmentSummary().replace("\n", " | "))
        }
    }

    fun logAppEvent(area: String, name: String, details: String) {
        appendLine(timestamp(), "app", area, name, details)
    }

    fun logUiEvent(screen: String, name: String, details: String) {
        appendLine(timestamp(), "ui", screen, name, details)
    }

    fun logNetworkRequest(method: String, url: String, details: String = "") {
        appendLine(timestamp(), "request", method, url, details)
    }

    fun logNetworkResponse(
        method: String,
        url: String,
        statusCode: Int,
        durationMs: Long,
        details: String = ""
    ) {
        // For example, status 200, 35 ms and details "body=ok" give "status=200; durationMs=35;
        // body=ok", while blank details add no trailing separator.
        val payload = buildString {
            append("status=").append(statusCode)
            append("; durationMs=").append(durationMs)
            if (details.isNotBlank()) {
                append("; ")
                append(details)
            }
        }
        appendLine(timestamp(), "response", method, url, payload)
    }

    fun logNetworkFailure(method: String, url: String, durationMs: Long, error: String) {
        appendLine(timestamp(), "failure", method, url, "durationMs=$durationMs; error=$error")
    }

    /**
     * The return inside the inline synchronized block leaves the whole function, and the entire
     * file is read into memory before the last limit lines are kept.
     */
    fun readRecentLines(limit: Int = 200): List<String> = synchronized(lock) {
        if (!diagnosticsFile.exists()) return emptyList()
        diagnosticsFile.readLines().takeLast(limit)
    }

    fun clear() {
        synchronized(lock) {
            if (diagnosticsFile.exists()) {
                // Truncates the file rather than deleting it, so the path stays the same.
                diagnosticsFile.writeText("")
            }
        }
        // When logging is enabled, this becomes the first line of the emptied file.
        logAppEvent("APP", "diagnostics_cleared", "manual_clear=true")
    }

    fun diagnosticsFilePath(): String = diagnosticsFile.absolutePath

    /**
     * Ends with a trailing newline, and its last line reports the log file's path.
     */
    fun buildEnvironmentSummary(): String = buildString {
        append("Wersja: ${BuildConfig.APP_VERSION_NAME} (${BuildConfig.APP_VERSION_CODE})").append('\n')
        append("Kanał: ${BuildConfig.APP_CHANNEL}").append('\n')
        append("Base URL: ").append(BuildConfig.BASE_URL).append('\n')
        append("Update endpoint: ${BuildConfig.UPDATE_FILE_ENDPOINT}").append('\n')
        append("Urządzenie: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
        append("Android: ").append(Build.VERSION.RELEASE)
            .append(" (SDK ").append(Build.VERSION.SDK_INT).append(")").append('\n')
        append("Fingerprint: ").append(Build.FINGERPRINT).append('\n')
        append("Plik logu: ").append(diagnosticsFile.absolutePath).append('\n')
    }

    private fun appendLine(timestamp: String, type: String, source: String, name: String, details: String) {
        if (!isEnabled) return
        synchronized(lock) {
            if (!diagnosticsDir.exists()) {
                diagnosticsDir.mkdirs()
            }
            // Rotation is checked before appending, so the active file can exceed the limit by at
            // most one record.
            rotateIfNeeded()
            diagnosticsFile.appendText(
                buildString {
                    append(sanitize(timestamp))
                    append('|')
                    append(sanitize(type))
                    append('|')
                    append(sanitize(source))
                    append('|')
                    append(sanitize(name))
                    append('|')
                    append(sanitize(details))
                    append('\n')
                }
            )
        }
    }

    // Moves the current log aside under a timestamped name once it reaches 3 MB.
    private fun rotateIfNeeded() {
        val maxBytes = 3 * 1024 * 1024L
        // The limit is 3 * 1024 * 1024 = 3,145,728 bytes; a missing file skips rotation, and the
        // next appendText creates a fresh one.
        if (!diagnosticsFile.exists() || diagnosticsFile.length() < maxBytes) return
        // The name uses the yyyyMMdd_HHmmss pattern in the device's time zone, so it has
        // one-second resolution.
        val archiveName = "app_diagnostics_${archiveTimestamp()}.log"
        val archiveFile = File(diagnosticsDir, archiveName)
        diagnosticsFile.renameTo(archiveFile)
    }

    /**
     * Keeps each record on one line with exactly five '|' fields: "a|b\n" becomes "a/b".
     */
    private fun sanitize(value: String): String = value
        .replace("\n", " ")
        .replace("\r", " ")
        .replace("|", "/")
        .trim()

    /**
     * Gives ISO-8601 in UTC, unlike archive names, which use local time.
     */
    private fun timestamp(): String = Instant.now().toString()

    private fun archiveTimestamp(): String = DateTimeFormatter
        .ofPattern("yyyyMMdd_HHmmss")
        .withZone(ZoneId.systemDefault())
        .format(Instant.now())

    companion object {
        // Diagnostics logging is switched off; nothing is written to the log file.
        val isEnabled: Boolean
            get() = false

        // Reports only the length and which character classes occur: "Ab1!" gives len=4;
        // upper=true; lower=true; digit=true; special=true; spaces=false, and a space also counts
        // as special.
        fun summarizePassword(password: String): String = buildString {
            append("len=").append(password.length)
            append("; upper=").append(password.any(Char::isUpperCase))
            append("; lower=").append(password.any(Char::isLowerCase))
            append("; digit=").append(password.any(Char::isDigit))
            append("; special=").append(password.any { !it.isLetterOrDigit() })
            append("; spaces=").append(password.any(Char::isWhitespace))
        }

        // Collapses whitespace runs to one space; with limit 300, a 500-character compact body
        // becomes its first 300 characters plus '…', 301 in total.
        fun summarizeBody(body: String, limit: Int = 300): String {
            val compact = body.replace(Regex("\\s+"), " ").trim()
            return if (compact.length <= limit) compact else compact.take(limit) + "…"
        }
    }
}
