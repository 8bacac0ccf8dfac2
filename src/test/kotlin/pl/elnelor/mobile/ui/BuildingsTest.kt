package pl.elnelor.mobile.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pl.elnelor.mobile.BuildConfig
import pl.elnelor.mobile.MainActivity
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.auth.UserRole
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.BuildingIssueNotePayload
import pl.elnelor.mobile.data.local.LocalDatabaseRepository
import pl.elnelor.mobile.start.AppScreen
import pl.elnelor.mobile.start.StandIn

/** The building jobs: through ElnelorApp where a screen shows them, else through what an order's button calls. */
@RunWith(RobolectricTestRunner::class)
class BuildingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val polna = "Z/1001 · ul. Polna 3"
    private val technician = DemoUser("adam.przykladowy", "", "Adam Przykladowy", UserRole.TECHNICIAN)
    private lateinit var backend: BackendRepository

    @Before
    fun seededServer() {
        StandIn.server.reset()
        // The buildings refresh reads review items too; their route comes with the review issue.
        StandIn.server.route("GET", "/api/review-items") { StandIn.server.ok(JSONObject().put("items", JSONArray())) }
        backend = BackendRepository(BuildConfig.BASE_URL)
    }

    private fun adminOn(screen: String, block: AppScreen.() -> Unit) = AppScreen.run(MainActivity::class.java) {
        login("marta.admin", "Admin-2024")
        tap(screen)
        idle()
        block()
    }

    @Test
    fun theListOpensABuildingWithItsDetailsUnitPhonesAndOrders() {
        adminOn("Budynki") {
            expect("ul. Akacjowa 12", "ul. Lesna 7")
            type("Szukaj budynku", "polna")
            assertEquals(listOf("ul. Polna 3"), texts().filter { it.startsWith("ul. ") })
            LocalDatabaseRepository(app).saveBuildingContactsForAddress("ul. Polna 3", "3", "600 700 800", "Marta", "Administrator glowny")
            tap("ul. Polna 3")
            idle()
            expect("Zarządca: Zarzad Polna", "Nazwa: Kamienica pod Lwem")
            scroll()
            expect("Lokal 3: 600 700 800", "Zlecenia otwarte: 1")
            scroll(up = true)
            tap("Historia zleceń")
            idle()
            scroll()
            expect("Otwarte: ", "Otwórz zlecenie")
        }
    }

    @Test
    fun anOrdersBuildingAssetsShowAndItsDetailsSearchAPhone() = AppScreen.run(MainActivity::class.java) {
        login("marta.admin", "Admin-2024")
        tap(polna)
        idle()
        scrollTo("Building assets")
        tap("Building assets")
        idle()
        expect("Urządzenia i kontakty: ul. Polna 3", "Wodomierz główny • Piwnica, pomieszczenie 2 • piwnica • klucz u gospodarza • Jan Gospodarz 600 100 200")
        tap("Zamknij")
        tap("Building details")
        idle()
        expect("Nazwa: Kamienica pod Lwem")
        tap("Wyszukaj telefon")
        idle()
        type("Lokal, telefon lub nazwa", "22 555")
        tap("Szukaj")
        idle()
        expect("Serwis Termo: 22 555 10 10 (Urządzenia i kontakty)")
        assertTrue(!shows("Jan Gospodarz: 600 100 200"))
    }

    @Test
    fun anOrdersBuildingNotesAndUnitPhonesAreReadAddedAndSaved() {
        AppScreen.run(MainActivity::class.java) {
            login("adam.przykladowy", "Technik-2024")
            tap(polna)
            idle()
            tap("Issue notes")
            idle()
            expect("Uwagi do budynku: ul. Polna 3", "Brak zapisanych uwag dla tego budynku.")
            tap("Kontakty")
            type("Numer lokalu", "7")
            type("Telefon (kilka numerów w osobnych liniach)", "601 601 601")
            tap("Zapisz telefon")
            idle()
            expect("Lokal 7: 601 601 601", "Dodano 1 numer(y) dla lokalu 7")
            scroll()
            type("Treść uwagi do budynku", "Przecieka pion w piwnicy")
            tap("Zapisz uwagę")
            idle()
            tap("Issue notes")
            idle()
            expect("Oczekuje na zatwierdzenie", "Przecieka pion w piwnicy")
        }
        val saved = backend.getBuildingIssueNotes("ul. Polna 3").single()
        assertEquals(listOf("Przecieka pion w piwnicy", "PENDING", "Adam Przykladowy"), listOf(saved.noteText, saved.approvalStatus, saved.submittedBy))
    }

    @Test
    fun anEmptyNoteIsRefusedBeforeAnythingIsSent() {
        val local = LocalDatabaseRepository(app)
        val order = job { local.refreshOpenOrdersFromRemote(backend, force = true); local.getOpenOrders().single { it.systemId == "srv-1002" } }
        val notes = mutableStateOf(BuildingIssueNotesState(noteText = "  "))
        job { saveBuildingIssueNote(notes.value, technician, backend, order, FormDraftStore(app), notes, mutableStateOf(true)) }
        assertEquals("Wpisz treść uwagi do budynku", notes.value.errorMessage)
        assertTrue(backend.getBuildingIssueNotes(order.address).isEmpty())
    }

    @Test
    fun theAdminApprovesAPendingNoteAndItLeavesTheReview() {
        backend.saveBuildingIssueNote(
            BuildingIssueNotePayload("Z/1002", "ul. Lesna 7", "ELEKTRYKA", "Iskrzy gniazdko na klatce", "Adam Przykladowy", "TECHNICIAN", "1", "NEW_NOTE", "")
        )
        adminOn("Informacje o budynku") {
            expect("Do zatwierdzenia: 1")
            tap("ul. Lesna 7")
            idle()
            expect("Elektryka • Oczekuje na zatwierdzenie")
            scroll()
            type("Komentarz do decyzji", "Zgłoszone do elektryka")
            tap("Zatwierdź")
            idle()
            expect("Decyzja zapisana: Zatwierdzona", "Brak uwag do zatwierdzenia.")
        }
        val approved = backend.getBuildingIssueNotes("ul. Lesna 7", "APPROVED").single()
        assertEquals("Iskrzy gniazdko na klatce", approved.noteText)
    }

    private fun AppScreen.expect(vararg wanted: String) = assertTrue(texts().toString(), wanted.all(::shows))

    /** Scrolls the screen's list to its end (or, up, to its start), so the items there are composed. */
    private fun AppScreen.scroll(up: Boolean = false) {
        nodes().last { SemanticsProperties.VerticalScrollAxisRange in it.config }.config[SemanticsActions.ScrollBy].action!!
            .invoke(0f, if (up) -5000f else 5000f)
        idle()
    }
}
