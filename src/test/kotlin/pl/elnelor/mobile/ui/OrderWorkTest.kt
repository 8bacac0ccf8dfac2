package pl.elnelor.mobile.ui

import android.app.AlarmManager
import android.database.DatabaseUtils
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pl.elnelor.mobile.BuildConfig
import pl.elnelor.mobile.MainActivity
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.auth.UserRole
import pl.elnelor.mobile.data.BackendRepository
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
import pl.elnelor.mobile.data.local.SystemRegistryDatabaseHelper
import pl.elnelor.mobile.notifications.ReminderAlarmActivity
import pl.elnelor.mobile.start.AppScreen
import pl.elnelor.mobile.start.StandIn
import standin.orderWork

@RunWith(RobolectricTestRunner::class)
class OrderWorkTest {
    // The app's stand-in, as it was seeded; BuildConfig.BASE_URL, which the view models read, is its address.
    private val server = StandIn.server.apply { reset() }
    private val context = RuntimeEnvironment.getApplication()
    private val backend = BackendRepository(BuildConfig.BASE_URL)
    private val admin = DemoUser("marta.admin", "", "Marta Administratorka", UserRole.ADMIN)
    private val technician = DemoUser("adam.przykladowy", "", "Adam Przykladowy", UserRole.TECHNICIAN)
    private val local = LocalDatabaseRepository(context)
    private val screen = mutableStateOf(HomeScreen.OPEN_ORDERS)
    private val buildings = BuildingsViewModel(context)
    private val openOrders = OpenOrdersViewModel(context)
    private val completed = CompletedOrdersViewModel(context)
    private val reviews = ReviewItemsViewModel(context)

    /** Runs block on the main dispatcher, turning Android's main looper and its clock until the block and its children end. */
    private fun <T> onMain(block: suspend CoroutineScope.() -> T): T {
        val result = CoroutineScope(Dispatchers.Main).async(block = block)
        val deadline = System.currentTimeMillis() + 20_000
        while (!result.isCompleted && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
        return runBlocking { result.await() }
    }

    private fun localOrder(systemId: String) = onMain {
        withContext(Dispatchers.IO) { local.refreshOpenOrdersFromRemote(backend, force = true) }
        local.getOpenOrders().single { it.systemId == systemId }
    }

    private fun <T> state(value: T) = mutableStateOf(value)

    private fun source(orderId: String) = AdminNextStepSource(orderId, "", "Polna 3", "", "", "", "", "", "", "", "", "B-1")

    private fun offer(recipient: String) = AdminNextStepSubmission(
        "Wyślij ofertę", "", false, "", "", "", "", "", "", "",
        offerRecipientEmail = recipient, offerSubject = "Oferta wymiany pionu", offerDocumentText = "Wymiana pionu: 1200 zł netto",
    )

    @Test
    fun aStandaloneOfferIsMailedAndItsDialogClosesWhileAServerRefusalKeepsItOpen() {
        val saving = mutableStateOf(true)
        val message = mutableStateOf<String?>(null)
        val dialog = mutableStateOf(true)
        val error = mutableStateOf<String?>(null)

        onMain { sendStandaloneOffer(backend, source("Z-9"), offer("zarzad@example.pl"), admin, context, saving, message, dialog, error) }
        val mail = server.orderWork.correspondence.getValue("Z-9").single()
        assertEquals("SENT", mail.getString("status"))
        assertEquals("Wymiana pionu: 1200 zł netto", mail.getString("documentPreviewText"))
        assertFalse(saving.value)
        assertFalse(dialog.value)
        assertNull(error.value)

        saving.value = true
        dialog.value = true
        onMain { sendStandaloneOffer(backend, source(""), offer("zarzad@example.pl"), admin, context, saving, message, dialog, error) }
        assertEquals("Brak zlecenia lub odbiorcy", error.value)
        assertFalse(saving.value)
        assertTrue(dialog.value)
    }

    @Test
    fun theTenantSmsIsDraftedFromTheOrderEditedAndHandedToTheSmsAppWithTheServersLink() {
        val order = OpenOrderItem(
            OrderIdentifiers("S-5", "Z-5", "B-1", "M-1", "R-1"), OrderResponsibility(),
            OrderRequestData(address = "Polna 3", localNumber = "4", orderTitle = "Cieknący pion", contactPhone = "600100200"),
            OrderExecutionData(), OrderValuationData(plannedNetPrice = "1200"), OrderMaterialData(), OrderTimeData(), OrderLifecycleData(),
        )
        val draft = mutableStateOf<TenantApprovalSmsDraft?>(order.buildTenantApprovalSmsDraft())

        onMain { sendTenantApprovalSms(context, backend, admin, draft.value!!.copy(deviations = "Możliwa wymiana zaworu"), draft) }
        val approval = server.orderWork.tenantApprovals.single()
        assertEquals(listOf("Z-5", "Cieknący pion", "1200", "Możliwa wymiana zaworu"), listOf("orderId", "scope", "cost", "deviations").map(approval::getString))
        val sms = shadowOf(context).nextStartedActivity
        assertEquals("smsto:600100200", sms.dataString)
        assertTrue(sms.getStringExtra("sms_body")!!.contains(BuildConfig.BASE_URL + approval.getJSONObject("approval").getString("approvalPath")))
        assertNull(draft.value)
    }

    @Test
    fun aMailDraftOfTheTimelineIsApprovedAndThenSentOnce() {
        server.orderWork.correspondence["Z-7"] = mutableListOf(
            JSONObject().put("orderId", "Z-7").put("type", "OFFER").put("sendDocumentType", "OFFER").put("status", "NEEDS_APPROVAL")
                .put("approvalKey", "offer-Z-7").put("subject", "Oferta").put("bodyText", "Dzień dobry")
                .put("documentPreviewText", "Wymiana pionu").put("recipients", JSONArray().put("zarzad@example.pl")),
        )
        val target = mutableStateOf<OrderCorrespondenceTarget?>(OrderCorrespondenceTarget("Z-7", "Polna 3"))
        val state = mutableStateOf(OrderCorrespondenceTimelineUiState())

        onMain { refreshOrderCorrespondence(this, target, state, backend, admin) }
        val draft = state.value.items.single()
        assertTrue(correspondenceApprovalAllowed(draft))
        assertFalse(correspondenceSendAllowed(draft))

        onMain { approveCorrespondence(draft, this, target, state, backend, admin) }
        val approved = state.value.items.single()
        assertEquals("APPROVED_NOT_SENT", approved.status)
        assertEquals("marta.admin", approved.approvedBy)
        assertTrue(correspondenceSendAllowed(approved))

        onMain { sendCorrespondenceGuarded(approved, this, target, state, backend, admin) }
        val sent = state.value.items.single()
        assertEquals("SENT", sent.status)
        assertTrue(sent.immutableSent)
        assertEquals("", state.value.error)

        onMain { sendCorrespondenceGuarded(approved.copy(documentHash = "changed"), this, target, state, backend, admin) }
        assertEquals("Korespondencja nie jest zatwierdzona do wysyłki", state.value.error)
        assertEquals("", state.value.busyItemKey)
    }

    private fun View.button(text: String): Button? =
        if (this is Button && this.text == text) this else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).button(text) } }

    @Test
    fun aMeetingReminderIsSavedOnTheOrderRingsAtItsTimeSnoozesFiveMinutesAndIsConfirmed() {
        val order = localOrder("srv-1001")
        val at = System.currentTimeMillis() + 3_600_000L
        onMain { saveMeetingReminder(local, order, "2026-02-01 10:00", "Klucze u sąsiada", backend, technician, at, context, buildings, openOrders, completed, reviews, screen) }
        assertEquals("Zapisano i zaplanowano przypomnienie", ShadowToast.getTextOfLatestToast())
        assertEquals("Klucze u sąsiada", local.getOpenOrderById(order.id)!!.reminder)
        assertEquals("Klucze u sąsiada", backend.getOpenOrders().single { it.systemId == "srv-1001" }.reminder)

        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        val alarm = alarms.nextScheduledAlarm!!
        assertEquals(at, alarm.triggerAtTime)
        val ring = shadowOf(alarm.operation).savedIntent
        val snoozed = Robolectric.buildActivity(ReminderAlarmActivity::class.java, ring).setup().get()
        snoozed.window.decorView.button("Odloz 5 min")!!.performClick()
        val again = alarms.scheduledAlarms.maxBy { it.triggerAtTime }
        assertTrue(again.triggerAtTime - System.currentTimeMillis() in 290_000L..300_000L)
        assertEquals(order.id, shadowOf(again.operation).savedIntent.getStringExtra("orderId"))

        val confirmed = Robolectric.buildActivity(ReminderAlarmActivity::class.java, ring).setup().get()
        confirmed.window.decorView.button("Potwierdzam")!!.performClick()
        assertTrue(alarms.scheduledAlarms.none { it.triggerAtTime == at })
        assertTrue(confirmed.isFinishing)
    }

    @Test
    fun theNextStepIsSavedHereAndOnTheServerWhileAStepMissingItsDetailIsRefusedBeforeEither() {
        val order = localOrder("srv-1002")
        val observation = AdminNextStepSubmission("Zamknij", "", true, "", "Obserwacja", "", "4", "", "", "")
        onMain { saveNextStep(local, order, observation, admin, backend, order.adminNextStepSource(), context, buildings, openOrders, completed, reviews, screen) }
        assertEquals("Wpisz, kiedy umówiono obserwację", ShadowToast.getTextOfLatestToast())
        assertFalse(backend.getOpenOrders().single { it.systemId == "srv-1002" }.lifecycle.workflowHistoryJson.contains("SET_NEXT_STEP"))

        val close = AdminNextStepSubmission("Zamknij", "Naprawione przy okazji", true, "", "", "", "", "", "", "")
        onMain { saveNextStep(local, order, close, admin, backend, order.adminNextStepSource(), context, buildings, openOrders, completed, reviews, screen) }
        assertEquals("Zapisano: co dalej", ShadowToast.getTextOfLatestToast())
        val closed = backend.getCompletedOrders().single { it.systemId == "srv-1002" }
        assertTrue(closed.lifecycle.workflowHistoryJson.contains("Zamknij: Naprawione przy okazji"))
        assertTrue(local.getOpenOrders().none { it.systemId == "srv-1002" })
    }

    @Test
    fun aStepNamedWithPolishLettersAsksForItsDetailAndLeavesItsFollowUpOrder() {
        val order = localOrder("srv-1002")
        val waiting = AdminNextStepSubmission(AdminNextStepOption.WAIT_APPROVAL.stepValue, "", true, "", "", "", "", "", "Wymiana pionu", "")
        onMain { saveNextStep(local, order, waiting, admin, backend, order.adminNextStepSource(), context, buildings, openOrders, completed, reviews, screen) }
        assertEquals("Wpisz, od kogo czekamy na akceptację", ShadowToast.getTextOfLatestToast())

        onMain { saveNextStep(local, order, waiting.copy(waitingFor = "Zarząd"), admin, backend, order.adminNextStepSource(), context, buildings, openOrders, completed, reviews, screen) }
        assertEquals("Zapisano: co dalej", ShadowToast.getTextOfLatestToast())
        val followUp = DatabaseUtils.stringForQuery(SystemRegistryDatabaseHelper(context).readableDatabase,
            "SELECT title FROM orders WHERE parent_order_id = ?", arrayOf("srv-1002"))
        assertTrue(followUp.startsWith("Czekamy na akceptację") && followUp.endsWith("[z: czekamy na akceptację]"))
    }

    @Test
    fun aCompletedOrdersNextStepIsSavedHereAndOnTheServer() {
        val order = onMain {
            withContext(Dispatchers.IO) { local.refreshCompletedOrdersFromRemote(backend, force = true) }
            local.getCompletedOrders().single { it.systemId == "srv-0990" }
        }
        val step = AdminNextStepSubmission("Inna decyzja", "Gwarancja do marca", false, "", "", "", "", "", "", "")
        onMain { saveAdminNextStepAndNotify(local, order, step, admin, backend, order.adminNextStepSource(), context, buildings, openOrders, completed, reviews, screen) }
        assertEquals("Zapisano: co dalej", ShadowToast.getTextOfLatestToast())
        assertTrue(backend.getCompletedOrders().single().lifecycle.workflowHistoryJson.contains("Inna decyzja: Gwarancja do marca"))
        val notes = DatabaseUtils.stringForQuery(SystemRegistryDatabaseHelper(context).readableDatabase, "SELECT group_concat(note_text) FROM order_notes", null)
        assertTrue(notes.contains("Co dalej: Inna decyzja\nKomentarz: Gwarancja do marca"))
    }

    @Test
    fun theTechniciansProtocolSendsAPhotoKeepsAVisitNoteAndClosesTheOrder() {
        val order = localOrder("srv-1001")
        val photo = File(context.cacheDir, "kran.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        val note = state(TechnicianNoteState(TechnicianSaveMode.VISIT_NOTE, findings = "Cieknie głowica",
            selectedAttachments = listOf(selectedReviewAttachment(context, Uri.fromFile(photo)))))
        onMain { saveTechnicianVisitNote(context, backend, local, order, technician, note) }
        assertEquals("Zapisano notatkę z wizyty", note.value.saveMessage)
        val uploaded = note.value.uploadedAttachments.single()
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), server.orderWork.attachments.getValue(uploaded.storedName))
        assertTrue(server.orderWork.feedbackItems.single().getString("noteText").startsWith("Cieknie głowica\nkran.jpg"))
        assertTrue(local.getOpenOrderById(order.id)!!.notes.contains("Cieknie głowica"))

        note.value = note.value.copy(saveMode = TechnicianSaveMode.CLOSE_ORDER, workingTime = "2h", material = "głowica", workDone = "Wymieniono głowicę")
        val selectedId = state<String?>(order.id)
        val selected = state<pl.elnelor.mobile.data.OpenOrderItem?>(order)
        onMain {
            saveTechnicianNote(note.value, context, backend, order, technician, note, false, local, false, TouchTraceLogger(context), FormDraftStore(context),
                this, false, true, buildings, openOrders, completed, reviews, state(emptyList()), state(null), state(""), state(false), selectedId,
                selected, state(null), state(null), state(null), state(null), state(false), state(false), state(BuildingContactsState()),
                state(BuildingIssueNotesState()), state(BuildingAssetsState()), state(BuildingIssueReviewState()), screen, state(FeedbackChatState()))
        }
        assertEquals("Zatwierdzono czasowo i wysłano do weryfikacji: review-items/review-item-1.json", note.value.saveMessage)
        assertEquals("Wymieniono głowicę", server.orderWork.reviewItems.single().getString("workDone"))
        assertEquals("COMPLETED", backend.getCompletedOrders().single { it.systemId == "srv-1001" }.workflowStatusCode)
        assertTrue(local.getOpenOrders().none { it.systemId == "srv-1001" })
        assertNull(selected.value)
    }

    @Test
    fun aFeedbackNoteIsSavedWithWhatIsOnScreenAndAnEmptyOneStaysInTheDialog() {
        val context = state(FeedbackContextState("Zlecenie Z/1001", buildOrderFeedbackContextRef("srv-1001")))
        val dialog = state(true)
        val feedback = state(FeedbackNoteState(noteText = "Przycisk Start nie reaguje"))
        onMain { feedbackSaveCoroutine(backend, technician, feedback.value, context, FormDraftStore(this@OrderWorkTest.context), this@OrderWorkTest.context, dialog, feedback) }
        val saved = server.orderWork.feedbackItems.single()
        assertEquals(listOf("order:srv-1001", "Przycisk Start nie reaguje"), listOf(saved.getString("contextRef"), saved.getString("noteText")))
        assertFalse(dialog.value)
        assertEquals(FeedbackNoteState(), feedback.value)

        dialog.value = true
        onMain { feedbackSaveCoroutine(backend, technician, FeedbackNoteState(), context, FormDraftStore(this@OrderWorkTest.context), this@OrderWorkTest.context, dialog, feedback) }
        assertEquals("Pusta uwaga", feedback.value.error)
        assertTrue(dialog.value)
    }

    @Test
    fun anOpenOrdersDetailsReachItsCorrespondenceItsFeedbackNoteAndTheProtocol() {
        val mails = server.orderWork.correspondence.getValue("srv-1001")
        AppScreen.run(MainActivity::class.java) {
            login("marta.admin", "Admin-2024")
            tap("Z/1001 · ul. Polna 3")
            idle()
            scrollTo("Correspondence")
            tap("Correspondence")
            idle()
            tap("Oferta naprawy kranu - ul. Polna 3")
            idle()
            tapLast("Zatwierdź")
            assertEquals("APPROVED_NOT_SENT", mails.single().getString("status"))
            tapLast("Wyślij")
            assertEquals("SENT", mails.single().getString("status"))
            assertTrue(shows("Wysłane wiadomości są tylko archiwizowane."))
            tapLast("Zamknij")
            tapLast("Zamknij")

            tap("Send feedback")
            idle()
            type("Treść uwagi", "Brak numeru lokalu na liście")
            tap("Zapisz uwagę")
            idle()
            assertEquals("order:Z/1001", server.orderWork.feedbackItems.single().getString("contextRef"))

            scrollTo("▶ Protokół (klient)")
            tap("▶ Protokół (klient)")
            idle()
            scrollTo("Zgoda SMS klienta")
            assertTrue(shows("Notatka z wizyty") && shows("Zgoda SMS klienta"))

            // A protocol left unsent stays with its order and does not fill the next order's form.
            tap("Notatka z wizyty")
            type("Ustalenia", "Cieknie zawór")
            tap("Zlecenia otwarte")
            idle()
            tap("Z/1002 · ul. Lesna 7")
            idle()
            scrollTo("▶ Protokół (klient)")
            tap("▶ Protokół (klient)")
            idle()
            scrollTo("Zgoda SMS klienta")
            assertFalse(shows("Cieknie zawór"))
        }
    }
}
