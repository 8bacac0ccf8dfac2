/*
 * Formats touch, effect and flow events as single-line records of the form
 * timestamp|type|screen|name|value and hands each one to appendLine. The three public log methods
 * differ only in how they pack their arguments into the name and value fields, and traceFilePath
 * reports where the trace file sits inside the trace directory.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class TouchTraceLogger(context: Context) {

    /**
     * getExternalFilesDir can return null, for example when shared storage is unavailable, so
     * internal app storage is used as a fallback.
     */
    private val traceDir: File = File(context.getExternalFilesDir(null) ?: context.filesDir, "trace")
    private val traceFile: File = File(traceDir, "touch_effect_trace.txt")
    private val lock = Any()

    fun logTouch(screen: String, phase: String, x: Float, y: Float) {
        // toInt truncates toward zero, so 12.9 is logged as 12 and -0.5 as 0.
        appendLine(buildCompactLine("touch", screen, "phase=$phase", "x=${x.toInt()},y=${y.toInt()}"))
    }

    fun logEffect(screen: String, name: String, value: String) {
        appendLine(buildCompactLine("effect", screen, name, value))
    }

    fun logFlow(screen: String, what: String, withWhat: String, why: String, result: String) {
        appendLine(buildCompactLine("flow", screen, "co=$what;z-czym=$withWhat", "po-co=$why;efekt=$result"))
    }

    fun traceFilePath(): String = traceFile.absolutePath

    private fun appendLine(line: String) {
        // Intentionally a no-op: lines are not written to the trace file.
    }

    private fun rotateIfNeeded() {
        if (!traceFile.exists()) return
        if (traceFile.length() < MAX_FILE_SIZE_BYTES) return
        val rotated = File(traceDir, "touch_effect_trace_${fileTimestamp()}.txt")
        traceFile.renameTo(rotated)
    }

    private fun buildCompactLine(type: String, screen: String, name: String, value: String): String {
        return "${timestamp()}|$type|$screen|${sanitize(name)}|${sanitize(value)}"
    }

    private fun sanitize(value: String): String {
        // Keeps each record on one line with exactly five pipe-separated fields; "a|b\n" becomes
        // "a/b".
        return value.replace("\n", " ").replace("\r", " ").replace("|", "/").trim()
    }

    /**
     * ISO-8601 in UTC, unlike fileTimestamp, which formats in the device's default zone.
     */
    private fun timestamp(): String = Instant.now().toString()

    private fun fileTimestamp(): String {
        val formatter = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss").withZone(ZoneId.systemDefault())
        return formatter.format(Instant.now())
    }

    private companion object {
        const val MAX_FILE_SIZE_BYTES = 5_242_880L
    }
}
