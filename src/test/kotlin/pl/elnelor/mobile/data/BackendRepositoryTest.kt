package pl.elnelor.mobile.data

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackendRepositoryTest {
    private var status = 200
    private var body = "{}"
    private var received = ""
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/auth-login") { exchange ->
            received = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val bytes = body.toByteArray(Charsets.UTF_8)
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val repository = BackendRepository("http://127.0.0.1:${server.address.port}")

    @After
    fun stop() = server.stop(0)

    private fun login() = repository.authenticateUser(AuthLoginPayload("jan", "tajne"))

    @Test
    fun goodAnswerIsParsed() {
        body = """{"login":"jan","displayName":"Jan K","role":"TECHNICIAN","sessionToken":"s1",
            "capabilities":{"canUseParkingBarrier":true,"parkingBarrierAccessToken":"p1"}}"""
        assertEquals(AuthenticatedUserResponse("jan", "Jan K", "TECHNICIAN", false, "s1", true, "p1"), login())
        assertEquals("tajne", org.json.JSONObject(received).getString("password"))
    }

    @Test
    fun errorAnswerSurfacesItsErrorField() {
        status = 401
        body = """{"error":"Nieprawidłowe hasło"}"""
        assertEquals("Nieprawidłowe hasło", assertThrows(IllegalStateException::class.java) { login() }.message)
    }

    @Test
    fun successAnswerThatIsNotAJsonObjectFails() {
        body = "[]"
        assertThrows(IllegalStateException::class.java) { login() }
    }
}
