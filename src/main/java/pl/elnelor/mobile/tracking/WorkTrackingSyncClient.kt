/*
 * Uploads the locally queued tracking events to the server as one JSON POST batch and reports the
 * outcome as a SyncResult. syncPending reads the pending count first, returns early when it is
 * zero, and otherwise builds a payload from the store's device, session and worker fields plus the
 * events fetched for that count. Each attempt writes the endpoint, HTTP code, status and a
 * truncated body to the store's diagnostics. Events are cleared only on a 2xx response whose JSON
 * status is "saved"; any other response or caught error leaves the queue in place.
 */
package pl.elnelor.mobile.tracking

import android.content.Context
import android.provider.Settings
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import pl.elnelor.mobile.BuildConfig

class WorkTrackingSyncClient(context: Context) {
    private val appContext = context.applicationContext
    private val store = WorkTrackingStore(appContext)

    /**
     * Runs on the IO dispatcher. Errors during the write and read are caught and turned into a
     * failed SyncResult, but errors while building the payload or opening the connection reach the
     * caller.
     */
    suspend fun syncPending(): SyncResult = withContext(Dispatchers.IO) {
        val eventCount = store.pendingCount()
        // An empty queue counts as success, and no request is sent.
        if (eventCount == 0) {
            store.appendDiagnostic("Synchronizacja pominieta: brak danych w lokalnej kolejce")
            return@withContext SyncResult(true, "Brak danych do synchronizacji")
        }
        val payload = JSONObject()
            .put("deviceId", deviceId())
            .put("sessionId", store.activeSessionId().orEmpty())
            .put("userLogin", store.workerLogin())
            .put("userName", store.workerName())
            .put("userRole", store.workerRole())
            .put("eventCount", eventCount)
            .put("events", JSONArray(store.pendingEventsJsonArray(eventCount)))
            .toString()

        // trimEnd keeps a BASE_URL ending in "/" from producing a double slash before "api".
        val endpoint = "${BuildConfig.BASE_URL.trimEnd('/')}/api/mobile/tracking/events/batch"
        store.appendDiagnostic("Synchronizacja GPS: endpoint=$endpoint, zdarzenia=$eventCount")
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 15_000
        connection.readTimeout = 20_000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("X-Device-Id", deviceId())
        return@withContext try {
            connection.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }

            val responseCode = connection.responseCode
            val responseBody = if (responseCode in 200..299) {
                connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } else {
                // Non-2xx bodies come from errorStream, which may be null; that case gives an
                // empty body.
                connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            }
            // A body that is not JSON or has no status field yields "", so clearing happens only
            // with an explicit status.
            val responseStatus = runCatching { JSONObject(responseBody).optString("status", "") }.getOrDefault("")
            store.appendDiagnostic(
                "Odpowiedz sync GPS: HTTP $responseCode, status=${responseStatus.ifBlank { "brak" }}, tresc=${responseBody.take(240)}"
            )

            // The sent events leave the local queue only when the server confirms the batch with status "saved".
            if (responseCode in 200..299 && responseStatus.equals("saved", ignoreCase = true)) {
                // The same eventCount used to build the batch is passed here.
                store.clearPendingEvents(eventCount)
                SyncResult(true, "Wyslano $eventCount zdarzen")
            } else if (responseCode in 200..299) {
                SyncResult(false, "Serwer nie potwierdzil GPS statusem saved. Kolejka zostaje lokalnie.")
            } else {
                SyncResult(false, "Blad sync $responseCode: $responseBody")
            }
        } catch (error: Throwable) {
            store.appendDiagnostic("Blad sync GPS: ${error.message ?: error.javaClass.simpleName}")
            SyncResult(false, "Blad sync: ${error.message ?: error.javaClass.simpleName}")
        } finally {
            // Runs after success and after a caught error alike.
            connection.disconnect()
        }
    }

    /**
     * Falls back to a fixed string when ANDROID_ID is null. It is read both for the payload and
     * for the X-Device-Id header.
     */
    private fun deviceId(): String =
        Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "unknown-device"
}
