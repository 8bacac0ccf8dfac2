package pl.elnelor.mobile.ui

import android.content.ContentValues
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.auth.UserRole
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.CreateOrderAudioIntakeState
import pl.elnelor.mobile.data.CreateOrderAudioPhase
import pl.elnelor.mobile.data.CreateOrderAudioSuggestionDecision
import pl.elnelor.mobile.data.local.LocalDatabaseRepository
import pl.elnelor.mobile.start.SmsInbox
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class OrderIntakeTest {
    private val server = StandInServer()
    private val backend = BackendRepository(server.start())
    private val context = RuntimeEnvironment.getApplication()
    private val user = DemoUser("adam.przykladowy", "", "Adam Przykladowy", UserRole.TECHNICIAN)

    @After
    fun stop() = server.stop()

    @Test
    fun aPickedSmsIsReadNewestFirstAndItsDraftFillsTheForm() = runBlocking<Unit> {
        val inbox = Robolectric.setupContentProvider(SmsInbox::class.java, "sms")
        inbox.insert(Uri.parse("content://sms/inbox"), ContentValues().apply { put("address", "+48 500 600 700"); put("body", "stare"); put("date", 1000L) })
        inbox.insert(Uri.parse("content://sms/inbox"), ContentValues().apply { put("address", "+48 501 222 333"); put("body", "Cieknie kran, ul. Polna 3/4."); put("date", 2000L) })

        val sms = openSmsPickerAfterPermission(context).first()
        assertEquals("+48 501 222 333" to 2000L, sms.sender to sms.dateMillis)

        val draft = startOrderIntakeFromSharedText(sms.body, sms.sender, backend, user, "SMS", sms.body, LocalDatabaseRepository(context))
        val form = applyOrderIntakeAiDraft(CreateOrderState(), draft)
        assertEquals(listOf("Polna", "3", "4", "+48501222333", "Cieknie kran, ul. Polna 3/4."),
            listOf(form.street, form.buildingNumber, form.localNumber, form.contactPhone, form.acceptedScope))
    }

    @Test
    fun aRecordingIsUploadedProcessedAppliedAndItsDraftDeleted() = runBlocking<Unit> {
        val file = File.createTempFile("order", ".m4a").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        val audioState = mutableStateOf(CreateOrderAudioIntakeState(CreateOrderAudioPhase.SENDING, localFilePath = file.path,
            createIdempotencyKey = "c1", uploadIdempotencyKey = "u1", processIdempotencyKey = "p1"))

        val processed = createOrderAudioRecognition(backend, user, audioState.value, file, 12, this, audioState)
        val form = autofillCreateOrderAudioSuggestions(CreateOrderState(), processed.candidates)
        assertEquals("Zgłoszenie głosowe: 12 s nagrania (3000 B)", form.state.acceptedScope)
        assertEquals(CreateOrderAudioSuggestionDecision.ACCEPTED, form.suggestions.single().decision)

        deleteCreateOrderAudioDraft(backend, user, audioState.value.copy(draftId = processed.draftId))
        assertThrows(Exception::class.java) { backend.getOrderAudioDraftStatus(user.login, user.role.name, processed.draftId) }
    }
}
