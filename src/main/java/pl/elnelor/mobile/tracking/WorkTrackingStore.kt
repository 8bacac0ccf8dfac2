/*
 * Keeps work-tracking state in private SharedPreferences: the enabled flag, session id, active
 * order and worker identity. Events go to a JSON-lines queue file. Session and order changes
 * append lifecycle events, and appendPoint appends checkpoints. A sync caller reads a batch with
 * pendingEventsJsonArray, sends it, then calls clearPendingEvents with that batch size, which
 * removes only those leading lines. A separate plain-text diagnostics log records each step for
 * on-device inspection.
 */
package pl.elnelor.mobile.tracking

import android.content.Context
import java.io.File
import java.util.UUID
import org.json.JSONObject

class WorkTrackingStore(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("work_tracking", Context.MODE_PRIVATE)
    private val queueFile = File(appContext.filesDir, "work-tracking-events.jsonl")
    private val diagnosticsFile = File(appContext.filesDir, "work-tracking-diagnostics.log")

    fun isTrackingEnabled(): Boolean = prefs.getBoolean(KEY_ENABLED, false)

    fun activeSessionId(): String? = prefs.getString(KEY_SESSION_ID, null)

    /**
     * Returns an empty string when no order is set, so callers test for blank rather than null.
     */
    fun activeOrderId(): String = prefs.getString(KEY_ORDER_ID, "").orEmpty()

    fun setWorkerIdentity(
        login: String,
        displayName: String,
        role: String,
    ) {
        prefs.edit()
            .putString(KEY_USER_LOGIN, login.trim())
            .putString(KEY_USER_NAME, displayName.trim())
            .putString(KEY_USER_ROLE, role.trim())
            .apply()
    }

    fun workerLogin(): String = prefs.getString(KEY_USER_LOGIN, "").orEmpty()

    fun workerName(): String = prefs.getString(KEY_USER_NAME, "").orEmpty()

    fun workerRole(): String = prefs.getString(KEY_USER_ROLE, "").orEmpty()

    /**
     * Comparison uses the trimmed id, so setting " A1 " while "A1" is active writes no events and
     * no diagnostic.
     */
    fun setActiveOrderId(orderId: String) {
        val normalizedOrderId = orderId.trim()
        val previousOrderId = activeOrderId()
        if (previousOrderId == normalizedOrderId) {
            return
        }

        // The order_end event is written before the preference changes, so it carries the outgoing
        // order id.
        if (previousOrderId.isNotBlank()) {
            appendLifecycleEvent(eventType = "order_end", orderId = previousOrderId)
        }

        // apply() updates the in-memory preferences at once, so the activeOrderId() call inside
        // the following order_start event already sees the new value.
        prefs.edit().putString(KEY_ORDER_ID, normalizedOrderId).apply()
        appendDiagnostic("Zmieniono aktywne zlecenie: ${normalizedOrderId.ifBlank { "brak" }}")

        if (normalizedOrderId.isNotBlank()) {
            appendLifecycleEvent(eventType = "order_start", orderId = normalizedOrderId)
        }
    }

    /**
     * Idempotent: when an id exists it is returned unchanged, and the enabled flag is not touched.
     */
    fun ensureSessionStarted(): String {
        val existing = activeSessionId()
        if (existing != null) {
            return existing
        }

        val sessionId = UUID.randomUUID().toString()
        // The session id is stored before work_start is appended, because appendLifecycleEvent
        // reads the session id from preferences to tag the event.
        prefs.edit()
            .putBoolean(KEY_ENABLED, true)
            .putString(KEY_SESSION_ID, sessionId)
            .apply()
        appendDiagnostic("Start sesji pracy: $sessionId")
        appendLifecycleEvent(eventType = "work_start", orderId = null)
        return sessionId
    }

    /**
     * Events are appended before the session id is removed, so order_end and work_end still carry
     * it. With no active session, work_end is written without a sessionId field.
     */
    fun finishSession() {
        val orderId = activeOrderId().takeIf { it.isNotBlank() }
        if (orderId != null) {
            appendLifecycleEvent(eventType = "order_end", orderId = orderId)
        }

        appendLifecycleEvent(eventType = "work_end", orderId = null)
        prefs.edit()
            .putBoolean(KEY_ENABLED, false)
            .remove(KEY_SESSION_ID)
            .remove(KEY_ORDER_ID)
            .apply()
        appendDiagnostic("Koniec sesji pracy")
    }

    fun appendPoint(point: TrackingPoint) {
        // With no session, this starts one implicitly, so a work_start event lands in the queue
        // just before this checkpoint.
        val sessionId = activeSessionId() ?: ensureSessionStarted()
        val orderId = activeOrderId().takeIf { it.isNotBlank() }
        val json =
            JSONObject()
                .put("eventType", "checkpoint")
                .put("sessionId", sessionId)
                .put("timestampMillis", point.timestampMillis)
                .put("lat", point.latitude)
                .put("lng", point.longitude)
                .put("accuracy", point.accuracyMeters)
                .put("provider", point.provider)
        if (orderId != null) {
            json.put("orderId", orderId)
        }
        // A null battery level leaves out the batteryLevel key instead of writing null.
        point.batteryPercent?.let { json.put("batteryLevel", it) }
        synchronized(queueLock) { queueFile.appendText("${json}\n") }
        // pendingCount rereads the whole queue file, so every point costs a full file scan.
        appendDiagnostic(
            "Zapisano punkt GPS: " +
                "lat=${point.latitude}, lng=${point.longitude}, " +
                "dokladnosc=${point.accuracyMeters}m, provider=${point.provider}, kolejka=${pendingCount()}",
        )
    }

    /**
     * Blank lines are skipped here, just as in pendingEventsJsonArray and clearPendingEvents, so
     * all three count the same events.
     */
    fun pendingCount(): Int {
        if (!queueFile.exists()) {
            return 0
        }
        return queueFile.useLines { lines -> lines.count { it.isNotBlank() } }
    }

    /**
     * Each queued line is already a JSON object, so joining with commas forms an array without
     * reparsing. For example, lines {"a":1} and {"b":2} give [{"a":1},{"b":2}].
     */
    fun pendingEventsJsonArray(maxEvents: Int = Int.MAX_VALUE): String {
        if (!queueFile.exists()) {
            return "[]"
        }

        val events =
            queueFile
                .readLines()
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .take(maxEvents)
        return events.joinToString(prefix = "[", postfix = "]", separator = ",")
    }

    /**
     * Rewrites the file with a newline after each kept line. A negative sentCount makes drop throw
     * IllegalArgumentException. A count at or above the queue size empties the file.
     */
    fun clearPendingEvents(sentCount: Int) {
        synchronized(queueLock) {
            if (queueFile.exists()) {
                // Only the first sentCount events, the ones sent, leave the file; events appended while the batch was
                // in flight stay queued for the next sync.
                queueFile.writeText(queueFile.readLines().filter { it.isNotBlank() }.drop(sentCount).joinToString("") { "$it\n" })
            }
        }
        appendDiagnostic("Wyczyszczono lokalna kolejke GPS po potwierdzeniu serwera")
    }

    fun appendDiagnostic(message: String) {
        val line = "${System.currentTimeMillis()} | $message\n"
        diagnosticsFile.appendText(line)
    }

    /**
     * takeLast keeps the newest entries. A log that exists but has only blank lines returns the
     * same placeholder text as a missing file.
     */
    fun recentDiagnostics(maxLines: Int = 40): String {
        if (!diagnosticsFile.exists()) {
            return "Brak wpisow diagnostycznych GPS."
        }

        val lines =
            diagnosticsFile
                .readLines()
                .filter { it.isNotBlank() }
                .takeLast(maxLines)
        return if (lines.isEmpty()) {
            "Brak wpisow diagnostycznych GPS."
        } else {
            lines.joinToString(separator = "\n")
        }
    }

    /**
     * After clearing, the log holds exactly one entry, the one recording the clear.
     */
    fun clearDiagnostics() {
        if (diagnosticsFile.exists()) {
            diagnosticsFile.writeText("")
        }
        appendDiagnostic("Wyczyszczono dziennik diagnostyczny")
    }

    /**
     * Lifecycle events carry no coordinates. The sessionId comes from preferences at call time, so
     * callers must order this call against session changes.
     */
    private fun appendLifecycleEvent(
        eventType: String,
        orderId: String?,
    ) {
        val json =
            JSONObject()
                .put("eventType", eventType)
                .put("timestampMillis", System.currentTimeMillis())
        activeSessionId()?.let { json.put("sessionId", it) }
        orderId?.let { json.put("orderId", it) }
        synchronized(queueLock) { queueFile.appendText("${json}\n") }
    }

    companion object {
        /** One lock for the queue file, shared by every store: the tracking service and the sync client each have one. */
        private val queueLock = Any()
        private const val KEY_ENABLED = "enabled"
        private const val KEY_SESSION_ID = "session_id"
        private const val KEY_ORDER_ID = "order_id"
        private const val KEY_USER_LOGIN = "user_login"
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_USER_ROLE = "user_role"
    }
}
