package pl.elnelor.mobile.ui

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.elnelor.mobile.MainActivity
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.start.AppScreen
import pl.elnelor.mobile.start.StandIn

/** Creating an order through MainActivity and ElnelorApp against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class CreateOrderTest {
    @Before
    fun seededServer() = StandIn.server.reset()

    private fun serverOrder(address: String) =
        BackendRepository(System.getProperty("elnelor.baseUrl")!!).getOpenOrders().filter { it.requestData.address == address }

    @Test
    fun theFormRefusesAMissingAddressThenTheOrderReachesTheServerAndTheDialogCloses() = AppScreen.run(MainActivity::class.java) {
        login("marta.admin", "Admin-2024")
        tap("Dodaj zgłoszenie")
        idle()
        type("Kto zgłasza", "Jan Lokator")
        type("Opis / zakres prac", "Cieknie kran w kuchni")
        tap("Zapisz zgłoszenie")
        idle()
        assertTrue(shows("Uzupełnij: ulica, numer budynku"))
        assertTrue(serverOrder("Polna 3/4").isEmpty())

        type("Ulica", "Polna")
        type("Nr budynku", "3")
        type("Numer lokalu", "4")
        tap("Zapisz zgłoszenie")
        idle()
        assertTrue(shows("Zlecenie zapisane i potwierdzone przez serwer."))
        assertEquals("Cieknie kran w kuchni", serverOrder("Polna 3/4").single().requestData.issueDescription)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        idle()
        assertFalse(shows("Zapisz zgłoszenie"))
        assertEquals(null, FormDraftStore(activity).loadCreateOrder())
        // The list keeps its first row in view; back on the tab it starts from the newest order.
        tap("Wykonane")
        idle()
        tap("Zlecenia otwarte")
        idle()
        assertTrue(shows("Polna 3/4"))
    }

    @Test
    fun aTextSharedToTheAppOpensTheFilledFormAfterLogin() = AppScreen.run(MainActivity::class.java, AppScreen.startIntent("Zalane piwnice, ul. Lipowa 7/2, tel. 600 100 200")) {
        login("adam.przykladowy", "Technik-2024")
        assertTrue(shows("[Lipowa]") && shows("[7]") && shows("[2]") && shows("[600 100 200]"))
    }

    @Test
    fun theBuildingPickerOffersTheServersBuildingsBeforeBudynkiIsOpenedAndAPickFillsStreetAndNumber() = AppScreen.run(MainActivity::class.java) {
        login("adam.przykladowy", "Technik-2024")
        tap("Dodaj zgłoszenie")
        idle()
        type("Ulica", "Lesna")
        assertTrue(shows("Zarzad Lesna"))
        tap("ul. Lesna 7")
        tap("Zmień budynek")
        assertTrue(shows("[ul. Lesna]") && shows("[7]"))
    }
}
