package pl.elnelor.mobile.auth

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.elnelor.mobile.data.BackendRepository

@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    @Test
    fun aServerLoginMapsThePolishRoleAndAnUnreachableServerSaysSo() = runBlocking {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/auth-login") { exchange ->
                val body = (if ("jan" in exchange.requestBody.readBytes().decodeToString())
                    """{"login":"jan","displayName":"Marek Wiatrowski","role":"Kierownik"}"""
                else """{"login":"anna","displayName":"Anna N","role":"Techniczny","sessionToken":"s1"}""").toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        val auth = AuthRepository(BackendRepository("http://127.0.0.1:${server.address.port}"))

        val user = auth.authenticateWithStatus(" Anna ", "haslo").user!!
        assertEquals(UserRole.TECHNICIAN, user.role)
        assertEquals("s1", user.sessionToken)
        // A role the app does not know leaves the user pending, whatever the display name says.
        assertEquals(UserRole.PENDING, auth.authenticateWithStatus("jan", "haslo").user!!.role)

        server.stop(0)
        assertEquals("Brak połączenia z serwerem. To konto nie jest dostępne lokalnie.", auth.authenticateWithStatus("anna", "haslo").error)
    }
}
