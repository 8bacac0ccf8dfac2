package pl.elnelor.mobile.ui

import android.os.Looper
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runDesktopComposeUiTest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.elnelor.mobile.BuildConfig
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.auth.UserRole
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.BuildingIssueNotePayload
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.OrderExecutionData
import pl.elnelor.mobile.data.OrderIdentifiers
import pl.elnelor.mobile.data.OrderLifecycleData
import pl.elnelor.mobile.data.OrderMaterialData
import pl.elnelor.mobile.data.OrderRequestData
import pl.elnelor.mobile.data.OrderResponsibility
import pl.elnelor.mobile.data.OrderTimeData
import pl.elnelor.mobile.data.OrderValuationData
import pl.elnelor.mobile.data.local.LocalDatabaseRepository
import pl.elnelor.mobile.start.StandIn

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class BuildingsTest {
    init {
        StandIn.server // listening, and BuildConfig.BASE_URL pointing at it, before anything reads it
    }

    private val app = RuntimeEnvironment.getApplication()
    private val backend = BackendRepository(BuildConfig.BASE_URL)
    private val local = LocalDatabaseRepository(app)
    private val scope = CoroutineScope(SupervisorJob())
    private val admin = DemoUser("marta.admin", "", "Marta Administratorka", UserRole.ADMIN)
    private val technician = DemoUser("adam.przykladowy", "", "Adam Przykladowy", UserRole.TECHNICIAN)

    /** Runs Android's main looper and Compose until text shows (or, with shown false, is gone). */
    private fun ComposeUiTest.awaitText(text: String, shown: Boolean = true) = waitUntil(timeoutMillis = 15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == shown
    }

    private fun ComposeUiTest.tap(text: String) = onAllNodesWithText(text)[0].performClick()

    private fun ComposeUiTest.type(label: String, text: String) = onAllNodesWithText(label)[0].performTextInput(text)

    private fun buildingsScreen(block: ComposeUiTest.() -> Unit) {
        val buildings = BuildingsViewModel(app)
        buildings.preloadSessionDictionary(force = true)
        runDesktopComposeUiTest(480, 1600) {
            setContent {
                BuildingsScreenBody(
                    buildings.uiState.collectAsState().value, emptyList(), emptyList(), state(null), state(""),
                    state(BuildingContactsState()), state(BuildingAssetsState()), state(false),
                    backend, local, admin, scope
                ) {}
            }
            block()
        }
    }

    private fun <T> state(value: T) = mutableStateOf(value)

    @Test
    fun theListOpensABuildingWithItsDetailsAndUnitPhones() = buildingsScreen {
        awaitText("Różana 12")
        local.saveBuildingContactsForAddress("Długa 5", "3", "600 700 800", "Marta", "Administrator glowny")
        tap("Długa 5")
        awaitText("Lokal 3: 600 700 800")
        awaitText("Zarządca: Wspólnota Długa 5")
        awaitText("Nazwa: Kamienica pod Lwem")
    }

    @Test
    fun assetsAreFetchedForTheBuildingAndSearchedForAPhone() = buildingsScreen {
        awaitText("Różana 12")
        tap("Długa 5")
        tap("Urządzenia i kontakty")
        awaitText("Wodomierz główny • Piwnica, pomieszczenie 2")
        tap("Wyszukaj telefon")
        type("Lokal, telefon lub nazwa", "22 555")
        tap("Szukaj")
        awaitText("Serwis Termo: 22 555 10 10 (Urządzenia i kontakty)")
    }

    @Test
    fun anOrdersBuildingNoteAndUnitPhoneAreReadAddedAndSaved() {
        val order = OpenOrderItem(
            OrderIdentifiers("S-1", "ZL-1", "", "", ""), OrderResponsibility(), OrderRequestData(address = "Długa 5/3"),
            OrderExecutionData(), OrderValuationData(), OrderMaterialData(), OrderTimeData(), OrderLifecycleData()
        )
        val notes = mutableStateOf(BuildingIssueNotesState())
        val contacts = mutableStateOf(BuildingContactsState())
        val shown = mutableStateOf(false)
        val drafts = FormDraftStore(app)
        runDesktopComposeUiTest(480, 2400) {
            setContent {
                BuildingIssueNotesBody(
                    order, technician, notes, contacts, shown, state(BuildingInfoTab.INNE), state(false),
                    backend, local, drafts, scope
                ) {}
            }
            openBuildingIssueNotes(order, backend, local, drafts, notes, contacts, shown, scope)
            awaitText("Brak zapisanych uwag dla tego budynku.")
            tap("Kontakty")
            type("Numer lokalu", "7")
            type("Telefon (kilka numerów w osobnych liniach)", "601 601 601")
            tap("Zapisz telefon")
            awaitText("Lokal 7: 601 601 601")
            type("Treść uwagi do budynku", "Przecieka pion w piwnicy")
            tap("Zapisz uwagę")
            awaitText("Uwaga zapisana i przekazana do zatwierdzenia administratora.")
        }
        val saved = backend.getBuildingIssueNotes("Długa 5/3").single()
        assertEquals("Przecieka pion w piwnicy" to "PENDING", saved.noteText to saved.approvalStatus)
        assertEquals(false, shown.value)
    }

    @Test
    fun anEmptyNoteIsRefusedBeforeAnythingIsSent() {
        val order = OpenOrderItem(
            OrderIdentifiers("S-2", "ZL-2", "", "", ""), OrderResponsibility(), OrderRequestData(address = "Polna 1"),
            OrderExecutionData(), OrderValuationData(), OrderMaterialData(), OrderTimeData(), OrderLifecycleData()
        )
        val notes = mutableStateOf(BuildingIssueNotesState(noteText = "  "))
        val save = scope.launch(Dispatchers.IO) {
            saveBuildingIssueNote(notes.value, technician, backend, order, FormDraftStore(app), notes, mutableStateOf(true))
        }
        while (save.isActive) shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Wpisz treść uwagi do budynku", notes.value.errorMessage)
        assertEquals(emptyList<Any>(), backend.getBuildingIssueNotes("Polna 1"))
    }

    @Test
    fun theAdminApprovesAPendingNoteAndItLeavesTheReview() {
        backend.saveBuildingIssueNote(
            BuildingIssueNotePayload("ZL-9", "Różana 12", "ELEKTRYKA", "Iskrzy gniazdko na klatce", "Adam Przykladowy", "TECHNICIAN", "1", "NEW_NOTE", "")
        )
        val review = mutableStateOf(BuildingIssueReviewState(isLoading = true))
        val selected = mutableStateOf<String?>(null)
        runDesktopComposeUiTest(480, 1600) {
            setContent {
                BuildingInfoReviewBody(
                    review.value, selected, { review.value = review.value.copy(comment = it) },
                    { note, action -> scope.launch(Dispatchers.IO) { submitBuildingIssueNoteDecision(backend, note, action, admin, review) } }
                ) { scope.launch(Dispatchers.IO) { refreshBuildingIssueNotes(backend, review) } }
            }
            scope.launch(Dispatchers.IO) { loadBuildingIssueNotes(backend, review) }
            awaitText("Do zatwierdzenia: 1")
            tap("Różana 12")
            awaitText("Elektryka • Oczekuje na zatwierdzenie")
            type("Komentarz do decyzji", "Zgłoszone do elektryka")
            tap("Zatwierdź")
            awaitText("Decyzja zapisana: Zatwierdzona")
            awaitText("Różana 12", shown = false)
        }
        assertEquals(listOf("Iskrzy gniazdko na klatce"), backend.getBuildingIssueNotes("Różana 12", "APPROVED").map { it.noteText })
    }
}
