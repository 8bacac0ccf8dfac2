package pl.elnelor.mobile.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.semantics.SemanticsProperties
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.elnelor.mobile.BuildConfig
import pl.elnelor.mobile.MainActivity
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.OrderStatus
import pl.elnelor.mobile.start.AppScreen
import pl.elnelor.mobile.start.StandIn
import standin.orderWork
import standin.seededReviewItems

/** The review queue, the AI approvals and the bug-team chat, through MainActivity and ElnelorApp on the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ApprovalsAndChatTest {
    private fun app(block: AppScreen.() -> Unit) = AppScreen.run(MainActivity::class.java, null, block)

    /** A pending review item of ul. Lesna 7 (srv-1002) with the given fields, opened by the admin in Do zatwierdzenia. */
    private fun lesnaReview(fields: JSONObject, block: AppScreen.() -> Unit) {
        StandIn.server.orderWork.reviewItems += fields.put("fileName", "review-item-lesna.json").put("status", "OCZEKUJE")
            .put("orderId", "srv-1002").put("address", "ul. Lesna 7").put("savedAt", "2026-01-07T10:00:00Z")
        app {
            login("marta.admin", "Admin-2024")
            tap("Do zatwierdzenia")
            idle()
            tap("ul. Lesna 7")
            idle()
            block()
        }
    }

    private fun reviewItem(fileName: String) =
        (StandIn.server.seededReviewItems + StandIn.server.orderWork.reviewItems).first { it.getString("fileName") == fileName }

    @Before
    fun seededServer() = StandIn.server.reset()

    @Test
    fun aReviewGroupGetsAFollowUpOrderAndIsApprovedWholeClosingItsOrder() = app {
        login("marta.admin", "Admin-2024")
        tap("Do zatwierdzenia")
        idle()
        tap("ul. Polna 3")
        idle()
        assertTrue(shows("Co zrobiono: Wymieniono wkladke"))
        tap("Upoważnienie dla warsatatu")
        idle()
        tap("Zatwierdź całość")
        idle()
        val decided = reviewItem("review-item-seed-1.json")
        assertEquals(listOf("ZATWIERDZONE", "Marta Administratorka"), listOf("status", "decidedBy").map(decided::getString))
        assertTrue(shows("Brak opisów do zatwierdzenia"))
        assertTrue(BackendRepository(BuildConfig.BASE_URL).getOpenOrders().any { it.orderTitle == "Naprawa: Wymiana zamka" })
        assertEquals(OrderStatus.ZAMKNIETE, BackendRepository(BuildConfig.BASE_URL).getCompletedOrders().single { it.systemId == "srv-0990" }.lifecycle.status)
    }

    @Test
    fun aFinalApprovalWithoutTheWorkIsRefusedBeforeTheServerHearsOfItAndAnItemIsRejectedOrDropped() {
        lesnaReview(JSONObject().put("submittedBy", "Adam Przykladowy").put("findings", "Spalony bezpiecznik")) {
            tap("Zatwierdź całość")
            idle()
            assertTrue(shows("Brak wymaganych danych do zamknięcia"))
            assertEquals("OCZEKUJE", reviewItem("review-item-lesna.json").getString("status"))
            tap("Odrzuć")
            idle()
            assertEquals("ODRZUCONE", reviewItem("review-item-lesna.json").getString("status"))
            tap("ul. Polna 3")
            idle()
            tap("Usuń z kolejki")
            idle()
            assertTrue(shows("Brak opisów do zatwierdzenia"))
            assertEquals("OCZEKUJE", reviewItem("review-item-seed-1.json").getString("status"))
        }
    }

    @Test
    fun anAiDraftIsEditedSavedApprovedAndSent() = app {
        login("marta.admin", "Admin-2024")
        tap("Zatwierdź AI")
        idle()
        assertTrue(shows("[Oferta naprawy kranu - ul. Polna 3]"))
        assertTrue(nodes().any { "Wyślij" in labels(it) && SemanticsProperties.Disabled in it.config })
        type("Temat", "Oferta wymiany glowicy")
        tap("Zapisz wersję")
        idle()
        val mail = StandIn.server.orderWork.correspondence.getValue("srv-1001").single()
        assertEquals(listOf("2", "Oferta wymiany glowicy"), listOf("version", "subject").map(mail::getString))
        type("Treść maila", "Przesyłamy ofertę")
        tap("Zatwierdź")
        idle()
        assertEquals(listOf("APPROVED_NOT_SENT", "Przesyłamy ofertę"), listOf("status", "bodyText").map(mail::getString))
        assertTrue(shows("[Przesyłamy ofertę]"))
        val approvedDocument = mail.getString("documentPreviewText")
        type("Dokument", "999 zl")
        tap("Wyślij")
        idle()
        assertTrue(shows("Treść zmieniła się od zatwierdzenia") && mail.getString("status") == "APPROVED_NOT_SENT")
        type("Dokument", approvedDocument)
        tap("Wyślij")
        idle()
        assertEquals(listOf("SENT", "marta.admin"), listOf("status", "sentBy").map(mail::getString))
    }

    @Test
    fun theFieldTesterUploadsAScreenshotAndTheChatSendsAndListsMessages() = app {
        login("adam.przykladowy", "Technik-2024")
        tap("Techniczny (tester)")
        idle()
        tap("Dodaj screenshot z galerii (upload)")
        idle()
        val screenshot = File(activity.cacheDir, "ekran.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(screenshot)))
        idle()
        val upload = StandIn.server.orderWork.feedbackItems.single()
        assertEquals("ekran.png", upload.getString("attachmentName"))
        assertEquals(listOf<Byte>(1, 2, 3), Base64.decode(upload.getString("attachmentBase64"), Base64.DEFAULT).toList())
        assertTrue(shows("Printscreen: ekran.png"))
        type("Wiadomość do bug-zespołu", "Mapa się nie ładuje")
        tap("Wyślij")
        idle()
        assertTrue(shows("Wiadomość wysłana") && shows("Mapa się nie ładuje"))
        assertEquals("Mapa się nie ładuje", StandIn.server.orderWork.feedbackItems.last().getString("noteText"))
    }

    @Test
    fun theReviewItemsActionPanelOpensItsFiles() {
        lesnaReview(JSONObject().put("photosInfo", "Zdjęcie 1: review-attachments/lesna-bezpiecznik.jpg")) {
            tap("Opisy srv-1002")
            tap("Otwórz plik 1")
            idle()
            assertEquals("${BuildConfig.BASE_URL}/review-attachments/lesna-bezpiecznik.jpg", shadowOf(activity).nextStartedActivity.dataString)
        }
    }
}
