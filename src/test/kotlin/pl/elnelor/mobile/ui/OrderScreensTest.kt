package pl.elnelor.mobile.ui

import android.Manifest
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pl.elnelor.mobile.BuildConfig
import pl.elnelor.mobile.MainActivity
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.local.LocalDatabaseRepository
import pl.elnelor.mobile.start.AppScreen
import pl.elnelor.mobile.start.StandIn
import pl.elnelor.mobile.tracking.WorkTrackingService

/** The order screens through MainActivity and ElnelorApp against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class OrderScreensTest {
    private val context = RuntimeEnvironment.getApplication()
    private val backend = BackendRepository(StandIn.server.let { BuildConfig.BASE_URL })
    private val polna = "Z/1001 · ul. Polna 3"
    private val lesna = "Z/1002 · ul. Lesna 7"
    private val akacjowa = "Z/1003 · ul. Akacjowa 12"

    private fun app(block: AppScreen.() -> Unit) = AppScreen.run(MainActivity::class.java, null, block)

    @Before
    fun seededServer() = StandIn.server.reset()

    private fun AppScreen.open(login: String, password: String, order: String) {
        login(login, password)
        tap(order)
        idle()
    }

    /** The lists are not fetched again within two seconds of the last sync. */
    private fun AppScreen.laterTap(text: String) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        tap(text)
        idle()
    }

    private fun AppScreen.listed() = texts().filter { it.startsWith("Z/") }

    /** Scrolls the last vertical scroller (a dialog's, over the screen's) to its end and gives the node that shows the text. */
    private fun AppScreen.scrolledToEnd(text: String): SemanticsNode {
        nodes().last { SemanticsProperties.VerticalScrollAxisRange in it.config }.config[SemanticsActions.ScrollBy].action!!(0f, 10_000f)
        idle()
        return nodes().first { text in labels(it) }
    }

    private fun SemanticsNode.whole() = size.height > 0 && boundsInRoot.height.roundToInt() == size.height

    @Test
    fun listsShowTheServersOrdersInTheChosenSortAndOnlyMine() = app {
        login("adam.przykladowy", "Technik-2024")
        assertEquals(listOf(lesna, polna, akacjowa), listed())
        tap("Priorytet")
        idle()
        assertEquals(listOf(akacjowa, lesna, polna), listed())
        tap("Moje zlecenia")
        idle()
        assertEquals(emptyList<String>(), listed())
        laterTap("Wykonane")
        assertEquals(listOf("Z/0990 · ul. Polna 3"), listed())
    }

    @Test
    fun aNewOpenOrderOnTheServerRaisesTheNewOrderNotification() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        StandIn.server.mobileConfig.put("autoRefreshIntervalMs", 300)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        app {
            login("adam.przykladowy", "Technik-2024")
            assertTrue(notifications.allNotifications.none { it.extras.getString("android.title") == "Nowe zlecenie" })
            val post = URL("${BuildConfig.BASE_URL}/api/order-item").openConnection() as HttpURLConnection
            post.requestMethod = "POST"
            post.doOutput = true
            post.outputStream.use {
                it.write("""{"orderId":"srv-2001","externalOrderId":"Z/2001","address":"ul. Nowa 1","scope":"Brak wody","createdByName":"Biuro","statusCode":"OPEN","savedAt":"2026-01-07T10:00:00Z"}""".toByteArray())
            }
            assertEquals(200, post.responseCode)
            repeat(40) { if (!shows("Z/2001")) idle().also { Thread.sleep(50) } }
            assertTrue(shows("Z/2001 · ul. Nowa 1"))
        }
        val alert = notifications.allNotifications.single { it.extras.getString("android.title") == "Nowe zlecenie" }
        assertEquals("Nowe zlecenie", alert.extras.getString("android.title"))
        assertEquals("ul. Nowa 1\nBrak wody", alert.extras.getCharSequence("android.bigText").toString())
    }

    @Test
    fun detailsShowTheActionsTheRoleMayUseAndTheDiagnosis() = app {
        open("adam.przykladowy", "Technik-2024", polna)
        assertTrue(shows("Kran w kuchni cieknie od rana") && shows("Start work") && shows("Zlecenie dla mnie"))
        assertTrue(shows("Cieknacy kran") && shows("lokal 4, kuchnia"))
        assertFalse(shows("Delete order") || shows("Edytuj / przypisz"))
        scrollTo("Pokaż pełną diagnozę")
        assertFalse(shows("Zgłoszenie"))
        tap("Pokaż pełną diagnozę")
        idle()
        assertTrue(shows("Zgłoszenie") && shows("Ukryj pełną diagnozę"))
        scrollTo("Dodaj numer do zlecenia")
        assertTrue(shows("[600100200]"))
        scrollTo("Back")
        tap("Back")
        idle()
        assertEquals(3, listed().size)
    }

    @Test
    fun startingWorkMakesTheOrderTheTechniciansTellsTheServerAndStartsTracking() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        app {
            open("adam.przykladowy", "Technik-2024", polna)
            tap("Start work")
            idle()
            assertEquals("Przyjęto zlecenie i przypisano do Ciebie", ShadowToast.getTextOfLatestToast())
            tap("Zgadzam się")
            idle()
            assertEquals(WorkTrackingService::class.java.name, shadowOf(context).nextStartedService.component!!.className)
            assertTrue(shows("Work in progress"))
            tap("Back")
            tap("Moje zlecenia")
            idle()
            assertEquals(listOf(polna), listed())
        }
        val taken = backend.getOpenOrders().single { it.systemId == "srv-1001" }
        assertEquals("Adam Przykladowy", taken.assignedTechnicianName)
        assertEquals("IN_PROGRESS", taken.workflowStatusCode)
    }

    @Test
    fun quickAssignGivesTheOrderToTheChosenTechnician() = app {
        open("marta.admin", "Admin-2024", lesna)
        scrollTo("▶ Szybkie przypisanie")
        tap("▶ Szybkie przypisanie")
        scrollTo("Techniczny 2")
        tap("Techniczny 2")
        idle()
        assertEquals("Przypisano do: Techniczny 2", ShadowToast.getTextOfLatestToast())
        assertEquals(setOf("srv-1002"), LocalDatabaseRepository(context).getAssignedOpenOrderIdsForTechnician("Techniczny 2"))
    }

    @Test
    fun theAdminsDialogSendsTheEditAndMarksAnOrderDone() = app {
        open("marta.admin", "Admin-2024", polna)
        tap("Edytuj / przypisz")
        type("Opis", "Kran i syfon")
        tapLast("Anuluj")
        scrollTo("Back")
        tap("Back")
        tap(akacjowa)
        idle()
        tap("Edytuj / przypisz")
        idle()
        assertTrue(shows("[Woda w piwnicy po opadach]") && !shows("[Kran i syfon]"))
        type("Opis", "Woda w piwnicy i w szybie windy")
        scrollTo("Zarządca")
        tap("Zarządca")
        laterTap("Zapisz przydział")
        assertEquals("Zapisano zmiany zlecenia na serwerze", ShadowToast.getTextOfLatestToast())
        val edited = backend.getOpenOrders().single { it.systemId == "srv-1003" }
        assertEquals("Woda w piwnicy i w szybie windy", edited.issueDescription)
        assertTrue(edited.lifecycle.workflowHistoryJson.contains("EDIT_ORDER_DETAILS"))
        // The reopened dialog starts from the order's settlement, so a second save keeps it.
        tap(akacjowa)
        idle()
        tap("Edytuj / przypisz")
        tap("Zapisz przydział")
        idle()
        assertEquals("ZARZADCA", backend.getOpenOrders().single { it.systemId == "srv-1003" }.settlementType)

        tap(lesna)
        idle()
        tap("Edytuj / przypisz")
        idle()
        tap("Brak")
        tapLast("Wykonane")
        tap("Zapisz przydział")
        idle()
        assertEquals("Zamknięto zlecenie Z/1002 na serwerze", ShadowToast.getTextOfLatestToast())
        assertTrue(backend.getCompletedOrders().any { it.systemId == "srv-1002" })
    }

    @Test
    fun completedOrderDetailsAreSavedOnThePhone() = app {
        login("marta.admin", "Admin-2024")
        laterTap("Wykonane")
        tap("Z/0990 · ul. Polna 3")
        idle()
        assertTrue(shows("[Wymieniono wkladke]") && shows("[1h]") && shows("[wkladka]"))
        type("Uwagi", "Klucze u administratora")
        tap("Zapisz uzupełnienie")
        idle()
        assertEquals("Zapisano uzupełnienie zlecenia", ShadowToast.getTextOfLatestToast())
        tap("Back")
        tap("Z/0990 · ul. Polna 3")
        idle()
        assertTrue(shows("[Klucze u administratora]"))
        assertEquals("Klucze u administratora", LocalDatabaseRepository(context).getCompletedOrderById("Z/0990")!!.notes)
    }

    @Test
    fun theEditDialogAndACompletedOrderScrollToTheirEndClearOfTheAddButton() = app {
        open("marta.admin", "Admin-2024", lesna)
        tap("Edytuj / przypisz")
        idle()
        assertTrue(scrolledToEnd("Brak").whole())
        tap("Anuluj")
        laterTap("Wykonane")
        tap("Z/0990 · ul. Polna 3")
        idle()
        val back = scrolledToEnd("Back")
        assertTrue(back.whole() && back.boundsInRoot.bottom <= nodes().first { "Dodaj zgłoszenie" in labels(it) }.boundsInRoot.top)
    }

    @Test
    fun geoportalOpensAtThePhonesPosition() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(context.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        app {
            open("adam.przykladowy", "Technik-2024", polna)
            tap("Geoportal")
            locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 52.23; longitude = 21.01; accuracy = 8f; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            idle()
            assertTrue(shows("Geoportal 2: 52.23, 21.01, dokladnosc 8 m."))
            assertEquals("21.01,52.23", shadowOf(context).nextStartedActivity.data!!.getQueryParameter("center"))
        }
    }
}
