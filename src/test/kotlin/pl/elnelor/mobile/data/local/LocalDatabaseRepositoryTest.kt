package pl.elnelor.mobile.data.local

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pl.elnelor.mobile.data.BackendRepository

@RunWith(RobolectricTestRunner::class)
class LocalDatabaseRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    private var failWith500 = false
    private val listed = JSONArray()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/order-item") { exchange ->
            val (status, body) = when {
                failWith500 -> 500 to """{"error":"Serwer przeciazony"}"""
                exchange.requestMethod == "GET" -> 200 to JSONObject().put("items", listed).toString()
                else -> {
                    val order = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                    listed.put(order)
                    200 to """{"status":"ok","orderId":"${order.getString("orderId")}","fileName":"o.json","acceptedAt":"2026-01-02T10:00:00Z"}"""
                }
            }
            val bytes = body.toByteArray(Charsets.UTF_8)
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val backend = BackendRepository("http://127.0.0.1:${server.address.port}")
    private val repository = LocalDatabaseRepository(context)

    @After
    fun stop() = server.stop(0)

    private fun createOrder() = runBlocking {
        repository.createManualAdminOrder(
            address = "Polna 3/4", scope = "Cieknacy kran", description = "Kran w kuchni", note = "",
            reportedBy = "Anna Nowak", contactPhone = "600100200", priority = "normalny",
            assignedTechnicianName = "", reporterMode = "WSPOLNOTA", plannedPrice = "", plannedDate = "",
            createdByName = "Jan", createdByRole = "ADMIN",
        )
    }

    private fun pendingAction(): List<String> =
        SystemRegistryDatabaseHelper(context).readableDatabase
            .rawQuery("SELECT action_type, sync_status, last_error FROM pending_sync_actions", null).use {
                it.moveToFirst()
                listOf(it.getString(0), it.getString(1), it.getString(2).orEmpty())
            }

    @Test
    fun orderCreatedWithoutBackendIsListedAndQueued() {
        val result = createOrder()
        assertEquals(listOf(result.orderId), repository.getOpenOrders().map { it.systemId })
        assertEquals(listOf("CREATE_ORDER", "PENDING", ""), pendingAction())
    }

    @Test
    fun flushSendsQueuedOrderAndMarksItConfirmed() {
        val result = createOrder()
        runBlocking { repository.flushPendingSyncActions(backend) }
        assertEquals(result.orderId, listed.getJSONObject(0).getString("orderId"))
        assertEquals("CONFIRMED", pendingAction()[1])
    }

    @Test
    fun flushKeepsServerErrorWhenServerFails() {
        failWith500 = true
        createOrder()
        runBlocking { repository.flushPendingSyncActions(backend) }
        assertEquals(listOf("CREATE_ORDER", "FAILED", "Serwer przeciazony"), pendingAction())
    }

    @Test
    fun refreshImportsTheOrdersTheServerLists() {
        listed.put(JSONObject().put("orderId", "srv-1").put("address", "Lipowa 7").put("scope", "Wymiana zamka")
            .put("assignedTechnicianName", "Adam Przykladowy"))
        runBlocking { repository.refreshOpenOrdersFromRemote(backend, force = true) }
        val order = repository.getOpenOrders().single()
        assertEquals(listOf("srv-1", "Lipowa 7", "Wymiana zamka"), listOf(order.systemId, order.address, order.orderTitle))
        assertEquals(setOf("srv-1"), repository.getAssignedOpenOrderIdsForTechnician("Adam Przykladowy"))
    }

    @Test
    fun failedRefreshEndsTheSyncWithTheServerError() {
        failWith500 = true
        runCatching { runBlocking { repository.refreshOpenOrdersFromRemote(backend, force = true) } }
        val status = repository.syncStatus.value
        assertEquals(false to "Serwer przeciazony", status.isSyncing to status.lastError)
    }
}
