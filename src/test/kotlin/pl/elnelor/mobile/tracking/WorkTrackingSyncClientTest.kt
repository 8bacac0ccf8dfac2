package pl.elnelor.mobile.tracking

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WorkTrackingSyncClientTest {
    @Test
    fun queuedEventsAreSentAndClearedOnlyOnceTheServerSavesThem() {
        val replies = ArrayDeque(listOf("""{"status":"queued"}""", """{"status":"saved"}"""))
        val batches = mutableListOf<JSONObject>()
        val context = RuntimeEnvironment.getApplication()
        val store = WorkTrackingStore(context)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/mobile/tracking/events/batch") { exchange ->
                batches += JSONObject(exchange.requestBody.readBytes().decodeToString())
                val body = replies.removeFirst().toByteArray()
                // A point recorded while the batch is on its way is not in it.
                if (replies.isEmpty()) store.appendPoint(TrackingPoint(2_000L, 52.24, 21.02, 8f, "gps", 79))
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        System.setProperty("elnelor.baseUrl", "http://127.0.0.1:${server.address.port}")
        try {
            store.appendPoint(TrackingPoint(1_000L, 52.23, 21.01, 8f, "gps", 80))
            val client = WorkTrackingSyncClient(context)

            assertFalse(runBlocking { client.syncPending() }.success)
            assertEquals(2, store.pendingCount())
            assertTrue(runBlocking { client.syncPending() }.success)
            assertEquals(1, store.pendingCount())
            assertTrue("52.24" in store.pendingEventsJsonArray())

            val events = batches.last().getJSONArray("events")
            assertEquals(2, batches.last().getInt("eventCount"))
            assertEquals("work_start", events.getJSONObject(0).getString("eventType"))
            assertEquals(52.23, events.getJSONObject(1).getDouble("lat"), 0.0)
        } finally {
            server.stop(0)
        }
    }
}
