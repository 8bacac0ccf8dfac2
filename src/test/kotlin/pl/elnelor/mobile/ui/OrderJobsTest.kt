package pl.elnelor.mobile.ui

import androidx.compose.runtime.mutableStateOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.auth.UserRole
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.local.LocalDatabaseRepository
import standin.StandInServer

/** The order jobs through the functions their buttons call, each on a stand-in server of its own. */
@RunWith(RobolectricTestRunner::class)
class OrderJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = StandInServer()
    private val backend = BackendRepository(server.start())
    private val local = LocalDatabaseRepository(context)
    private val admin = DemoUser("marta.admin", "", "Marta Administratorka", UserRole.ADMIN)
    private val openOrders = OpenOrdersViewModel(context)

    @After
    fun stop() = server.stop()

    private fun localOpen(id: String) = job {
        local.refreshOpenOrdersFromRemote(backend, force = true)
        local.getOpenOrders().single { it.systemId == id }
    }

    @Test
    fun deleteOpenOrderRemovesItOnTheServerAndHereButOnlyForAnAdmin() {
        val order = localOpen("srv-1002")
        val selected = mutableStateOf<String?>(order.id)
        val technician = admin.copy(role = UserRole.TECHNICIAN)

        job { deleteOpenOrder(local, backend, order, technician, context, openOrders, selected, mutableStateOf(order), mutableStateOf(false), mutableStateOf(false), mutableStateOf(BuildingIssueNotesState())) }
        assertEquals("Brak uprawnień do usunięcia zlecenia", ShadowToast.getTextOfLatestToast())
        assertTrue(backend.getOpenOrders().any { it.systemId == "srv-1002" })

        job { deleteOpenOrder(local, backend, order, admin, context, openOrders, selected, mutableStateOf(order), mutableStateOf(false), mutableStateOf(false), mutableStateOf(BuildingIssueNotesState())) }
        assertNull(selected.value)
        assertTrue(backend.getOpenOrders().none { it.systemId == "srv-1002" })
        assertTrue(local.getOpenOrders().none { it.systemId == "srv-1002" })
        // A second delete of an order the server no longer holds still clears it here.
        selected.value = order.id
        job { deleteOpenOrder(local, backend, order, admin, context, openOrders, selected, mutableStateOf(order), mutableStateOf(false), mutableStateOf(false), mutableStateOf(BuildingIssueNotesState())) }
        assertNull(selected.value)
    }

    @Test
    fun deleteCompletedOrderRemovesIt() {
        val order = job {
            local.refreshCompletedOrdersFromRemote(backend, force = true)
            local.getCompletedOrders().single { it.systemId == "srv-0990" }
        }
        val selected = mutableStateOf<String?>(order.id)
        job { deleteCompletedOrder(local, order, admin, backend, CompletedOrdersViewModel(context), context, selected, mutableStateOf(order)) }
        assertNull(selected.value)
        assertTrue(backend.getCompletedOrders().isEmpty())
        assertTrue(local.getCompletedOrders().isEmpty())
    }

    @Test
    fun resendToManagerSendsTheWorkflowChange() {
        val order = localOpen("srv-1003")
        job { resendOrderToManager(backend, order, admin, context, openOrders) }
        assertEquals("Ponowiono wysyłkę do zarządcy", ShadowToast.getTextOfLatestToast())
        val sent = backend.getCompletedOrders().single { it.systemId == "srv-1003" }
        assertEquals("FORWARDED_TO_MANAGER", sent.workflowStatusCode)
        assertEquals("Przekazane do zarzadcy", sent.status)
        assertTrue(sent.lifecycle.workflowHistoryJson.contains("forward_to_manager"))
    }

    @Test
    fun addingAPhoneWritesItOnTheOrder() {
        val order = localOpen("srv-1001")
        val selected = mutableStateOf<pl.elnelor.mobile.data.OpenOrderItem?>(order)
        val contacts = mutableStateOf(BuildingContactsState())
        job { saveOpenOrderPhone(local, order, "600999888", openOrders, context, selected, contacts) }
        assertEquals("600999888", selected.value!!.contactPhone)
        assertEquals("Dodano numer do kontaktu zlecenia.", contacts.value.statusMessage)
        assertEquals("600999888", local.getOpenOrderById(order.id)!!.contactPhone)
    }
}
