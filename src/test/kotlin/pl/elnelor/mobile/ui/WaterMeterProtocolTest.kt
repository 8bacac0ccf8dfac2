package pl.elnelor.mobile.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.elnelor.mobile.MainActivity
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.WaterMeterOcrSuggestion
import pl.elnelor.mobile.data.WaterMeterProtocolRecord
import pl.elnelor.mobile.data.WaterMeterReviewDecision
import pl.elnelor.mobile.data.WaterMeterReviewPoint
import pl.elnelor.mobile.data.WaterMeterVisionReviewEditorState
import pl.elnelor.mobile.data.WaterMeterVisionReviewResponse
import pl.elnelor.mobile.data.reviewRectangleFromPoints
import pl.elnelor.mobile.start.AppScreen
import pl.elnelor.mobile.start.StandIn
import standin.StandInServer

/** The water-meter jobs through the functions their buttons call, on a stand-in server of their own. */
@RunWith(RobolectricTestRunner::class)
class WaterMeterProtocolTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = StandInServer()
    private val backend = BackendRepository(server.start())
    private val scope = CoroutineScope(Dispatchers.Main)
    private val login = "adam.przykladowy"
    private val role = "TECHNICIAN"
    private val saving = mutableStateOf(false)
    private val protocolId = mutableStateOf("")
    private val address = mutableStateOf("")
    private val buildingId = mutableStateOf("b-1")
    private val unit = mutableStateOf("")
    private val date = mutableStateOf("2026-12-17")
    private val fields = List(7) { mutableStateOf("") }
    private val oldSerial = fields[0]
    private val oldSeal = fields[3]
    private val newSerial = fields[4]
    private val draftKey = mutableStateOf("draft-key-1")
    private val finalizeKey = mutableStateOf("finalize-key-1")
    private val applied = mutableStateOf(emptyList<WaterMeterOcrSuggestion>())
    private val suggestions = mutableStateOf(emptyList<WaterMeterOcrSuggestion>())
    private val conflicts = mutableStateOf(emptyList<WaterMeterOcrSuggestion>())
    private val slots = mutableStateOf(emptyList<WaterMeterPhotoSlot>())
    private val sentUris = mutableStateOf(emptySet<String>())
    private val sentIds = mutableStateOf(emptyMap<String, String>())
    private val progress = mutableStateOf(0f)
    private val status = mutableStateOf<String?>(null)
    private val error = mutableStateOf<String?>(null)
    private val visionStatus = mutableStateOf<String?>(null)
    private val results = mutableStateOf(emptyList<String>())
    private val drafts = mutableStateOf(emptyList<String>())
    private val history = mutableStateOf(emptyList<WaterMeterProtocolRecord>())

    @After
    fun stop() = server.stop()

    /** Serves the main looper, where the buttons' coroutines run, until done. */
    private fun serveUntil(done: () -> Boolean) {
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** A photo file that carries text, as the stand-in's analysis reads it. */
    private fun photo(name: String, text: String): WaterMeterPhotoSlot {
        val file = File(context.cacheDir, name).apply { writeBytes(byteArrayOf(-1, -40) + text.toByteArray()) }
        return WaterMeterPhotoSlot(name, name, selectedProtocolPhoto(context, Uri.fromFile(file)))
    }

    private fun sendPhotos() {
        WaterMeterProtocolPrimaryAction(scope, slots, error, saving, progress, results, suggestions, conflicts, visionStatus, status, protocolId,
            backend, login, role, draftKey, sentUris, context, sentIds, drafts, fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], fields[6], applied)()
        serveUntil { !saving.value }
    }

    private fun finalize() {
        WaterMeterProtocolFinalizeAction(scope, protocolId, error, address, buildingId, unit, date, oldSerial, fields[1], oldSeal, newSerial, fields[6],
            saving, progress, status, context, backend, login, role, finalizeKey, fields[2], fields[5], history, draftKey, sentUris, sentIds)()
        serveUntil { !saving.value }
    }

    @Test
    fun aTypedValueStaysBesideItsPhotosConflictAndAProtocolWithoutItsUnitIsRefused() {
        newSerial.value = "NW-999"
        slots.value = listOf(photo("stary.jpg", "oldMeterSerial=ZW-100;oldSealNumber=S-1"), photo("nowy.jpg", "newMeterSerial=NW-200;oldSealNumber=S-2"))
        sendPhotos()
        assertEquals(listOf("ZW-100", "S-1, S-2", "NW-999"), listOf(oldSerial.value, oldSeal.value, newSerial.value))
        // A value typed by hand stays; the photo's other value is shown as a conflict.
        assertEquals(listOf("newMeterSerial"), conflicts.value.map { it.field })
        address.value = "ul. Wodna 1"
        finalize()
        assertEquals("Brak pól protokołu: apartment", error.value)
        assertEquals(2, backend.getWaterMeterProtocol(login, role, protocolId.value).photos.size)
    }

    @Test
    fun reviewKeepsAnAnnotationOnADrawnRectangleAndFinalizesWithTheCorrectedValue() {
        slots.value = listOf(photo("nowy.jpg", "newMeterSerial=NW-200"))
        sendPhotos()
        val draftId = mutableStateOf(drafts.value.single())
        val loaded = job { loadWaterMeterVisionReview(backend, login, role, protocolId.value, draftId) }
        val review = mutableStateOf<WaterMeterVisionReviewResponse?>(loaded)
        val photo = loaded.photos.single()
        val editor = mutableStateOf(WaterMeterVisionReviewEditorState(photo.photoId, "newMeterSerial", WaterMeterReviewDecision.CORRECTED, "NW-201",
            reviewRectangleFromPoints(WaterMeterReviewPoint(0.1f, 0.1f), WaterMeterReviewPoint(0.5f, 0.3f))))
        val message = mutableStateOf<String?>(null)
        val loading = mutableStateOf(false)
        job { submitReview(backend, login, role, loaded, photo, loaded.analysis.suggestions.single(), loaded.analysis, "annotation-key-1", editor,
            scope, draftId, protocolId.value, message, saving, loading, error, review) }
        serveUntil { !loading.value }
        val annotation = review.value!!.annotations.single()
        assertEquals("NW-201" to WaterMeterReviewDecision.CORRECTED, annotation.userValue to annotation.decision)
        assertEquals(photo.photoId, editor.value.selectedPhotoId)

        val proposals = mutableStateOf<String?>(null)
        job { finalizeReview(backend, login, role, review.value!!, listOf(annotation.annotationId), "finalize-review-1", saving, proposals, message, error) }
        assertEquals("Nowy wodomierz: numer seryjny: NW-201", proposals.value)
        // A finalized review takes no more annotations.
        job { submitReview(backend, login, role, loaded, photo, null, loaded.analysis, "annotation-key-2", editor.apply {
            value = value.copy(userValue = "NW-202", rectangle = annotation.rectangle) }, scope, draftId, protocolId.value, message, saving, loading, error, review) }
        assertEquals("Review tego szkicu jest zakończony", error.value)
    }

    @Test
    fun anOpenOrderOpensTheProtocolThatAPickedPhotoFillsUntilItIsFinalized() {
        StandIn.server.reset()
        AppScreen.run(MainActivity::class.java) {
            // The protocol's items below the screen are composed once the lazy list scrolls to them.
            fun scrollDown() {
                nodes().filter { SemanticsActions.ScrollBy in it.config }.forEach { it.config[SemanticsActions.ScrollBy].action!!(0f, 3000f) }
                idle()
            }
            login(login, "Technik-2024")
            tap("Z/1001 · ul. Polna 3")
            idle()
            tap("Protokół wymiany wodomierza")
            idle()
            type("Adres budynku", "Długa 5")
            type("Numer lokalu", "7")
            scrollDown()
            tap("Dodaj zdjęcia")
            val picker = shadowOf(activity).nextStartedActivityForResult
            val file = File(activity.cacheDir, "licznik.jpg").apply { writeBytes("oldMeterSerial=ZW-1;newMeterSerial=NW-2".toByteArray()) }
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            idle()
            tap("Wyślij zdjęcia i odczytaj dane")
            idle()
            // The review's rows wrap on the phone's width: a drawn rectangle's confirm and each decision come on screen.
            scrollTo("Sprawdź analizę zdjęć")
            tap("Sprawdź analizę zdjęć")
            idle()
            scrollTo("Rysuj zaznaczenie")
            tap("Rysuj zaznaczenie")
            drag(60f, 450f, 200f, 550f)
            idle()
            scrollTo("Zatwierdź")
            tap("Zatwierdź")
            idle()
            scrollTo("Odrzucone")
            assertTrue(shows("Zaznaczenia: 1 / 50"))
            tapLast("Zamknij")
            scrollDown()
            tap("Zatwierdź protokół i utwórz PDF")
            idle()
            scrollDown()
            assertTrue(shows("Długa 5, lok. 7") && shows("Stary ZW-1 → nowy NW-2"))
            val pdf = File(activity.cacheDir, "protocol_files/protokol-wmp-1.pdf").readText(Charsets.US_ASCII)
            assertTrue(pdf.startsWith("%PDF-1.4") && "Adres: Dluga 5, lokal 7" in pdf && "nr NW-2" in pdf && pdf.endsWith("%%EOF\n"))
        }
    }
}
