package pl.elnelor.mobile.ui

import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.elnelor.mobile.BuildConfig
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
import standin.StandInServer
import standin.orderWork

@RunWith(RobolectricTestRunner::class)
class OrderWorkTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = StandInServer()
    private val backend = BackendRepository(server.start())
    private val admin = DemoUser("marta.admin", "", "Marta Administratorka", UserRole.ADMIN)

    @After
    fun stop() = server.stop()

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
}
