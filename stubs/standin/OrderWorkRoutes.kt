// Stands in for the backend's calls of the work on an order (shared/map/data.md §2): the technician's review items and
// their attachments (/api/review-item, /api/review-attachment), the tenant-approval SMS (/api/tenant-approval), an
// order's mail timeline (/api/order-correspondence-timeline) with the approval of a draft (/api/offer-ai/approval), the
// mail command with its PDF preview (/api/mail/send-document, /api/mail/document-preview-file) and feedback notes
// (/api/feedback-item). It keeps what it is sent and answers from it; seed.json's "correspondence" holds mail drafts.
// A PDF it serves is a one-page PDF that it writes from the document's own text.
package standin

import java.text.Normalizer
import java.time.Instant
import java.util.UUID
import java.util.WeakHashMap
import org.json.JSONArray
import org.json.JSONObject

/** What the work on an order has sent to the stand-in server. */
class OrderWorkStore {
    val reviewItems = ArrayList<JSONObject>()
    val attachments = LinkedHashMap<String, ByteArray>()
    val tenantApprovals = ArrayList<JSONObject>()
    /** Per order id, its mails in the order they came: drafts, approved and sent ones. */
    val correspondence = LinkedHashMap<String, MutableList<JSONObject>>()
    val previews = HashMap<String, Pair<String, ByteArray>>()
    val feedbackItems = ArrayList<JSONObject>()
}

private val orderWorkStores = WeakHashMap<StandInServer, OrderWorkStore>()

val StandInServer.orderWork: OrderWorkStore
    get() = synchronized(orderWorkStores) { orderWorkStores.getOrPut(this) { OrderWorkStore() } }

private fun mailHash(subject: String, body: String, document: String) = sha256("$subject\n$body\n$document".toByteArray(Charsets.UTF_8))

/** Installs the routes on a store of their own, empty but for the seed's drafts (again on each reset). */
fun StandInServer.installOrderWorkRoutes(seed: JSONObject) {
    val store = OrderWorkStore().also { synchronized(orderWorkStores) { orderWorkStores[this] = it } }
    seed.optJSONArray("correspondence")?.let { drafts ->
        for (index in 0 until drafts.length()) {
            val draft = JSONObject(drafts.getJSONObject(index).toString())
            store.correspondence.getOrPut(draft.getString("orderId")) { ArrayList() } += draft
        }
    }

    route("POST", "/api/review-attachment") { request ->
        val fileName = request.query["fileName"].orEmpty().substringAfterLast('/')
        when {
            request.query["orderId"].isNullOrBlank() || fileName.isBlank() -> error(400, "Brak zlecenia lub nazwy pliku")
            request.bytes.isEmpty() -> error(400, "Pusty plik")
            else -> {
                val storedName = "${store.attachments.size + 1}-$fileName"
                store.attachments[storedName] = request.bytes
                ok(JSONObject().put("originalName", fileName).put("storedName", storedName)
                    .put("relativePath", "review-attachments/${request.query["orderId"]}/$storedName")
                    .put("downloadUrl", "/api/review-attachment-file?name=$storedName").put("sizeBytes", request.bytes.size.toLong()))
            }
        }
    }
    route("GET", "/api/review-attachment-file") { request ->
        val bytes = store.attachments[request.query["name"].orEmpty()]
        if (bytes == null) error(404, "Nie ma takiego pliku") else StandInServer.Reply(200, "", "application/octet-stream", bytes)
    }
    route("POST", "/api/review-item") { request ->
        val item = request.json()
        if (item.optString("orderId").isBlank()) {
            error(400, "Brak identyfikatora zlecenia")
        } else {
            val fileName = "review-item-${store.reviewItems.size + 1}.json"
            store.reviewItems += item.put("fileName", fileName).put("type", "TECHNICIAN_NOTE").put("status", "OCZEKUJE")
                .put("savedAt", Instant.now().toString())
            ok(JSONObject().put("path", "review-items/$fileName"))
        }
    }
    route("POST", "/api/tenant-approval") { request ->
        val body = request.json()
        if (body.optString("orderId").isBlank() || body.optString("phone").isBlank()) {
            error(400, "Brak zlecenia lub telefonu")
        } else {
            val token = UUID.randomUUID().toString()
            val content = listOf("address", "local", "scope", "preliminary", "cost", "basis", "deviations", "agreement")
                .joinToString("\n") { body.optString(it) }
            val approval = JSONObject().put("token", token).put("otpCode", "%06d".format((token.hashCode() and 0x7fffffff) % 1_000_000))
                .put("approvalPath", "/zgoda/$token").put("contentHash", sha256(content.toByteArray(Charsets.UTF_8)))
            store.tenantApprovals += JSONObject(body.toString()).put("approval", approval).put("status", "OCZEKUJE_NA_KLIENTA")
            ok(approval)
        }
    }
    route("GET", "/api/order-correspondence-timeline") { request ->
        val orderId = request.query["orderId"].orEmpty()
        val items = JSONArray()
        store.correspondence[orderId].orEmpty().forEach { mail ->
            val status = mail.optString("status")
            val action = { allowed: Boolean, requires: List<String> ->
                JSONObject().put("allowed", allowed).put("url", "/api/mail/send-document").put("method", "POST").put("requires", JSONArray(requires))
            }
            items.put(JSONObject(mail.toString())
                .put("previewPdfAvailable", mail.optString("documentPreviewText").isNotBlank() || mail.optString("bodyText").isNotBlank())
                .put("manualSendAllowed", status == "APPROVED_NOT_SENT")
                .put("immutableSent", status == "SENT")
                .put("actions", JSONObject()
                    .put("approve", action(status == "NEEDS_APPROVAL", emptyList()).put("url", "/api/offer-ai/approval"))
                    .put("preview", action(status != "SENT", emptyList()))
                    .put("send", action(status == "APPROVED_NOT_SENT", listOf("approvalId", "documentHash")))))
        }
        ok(JSONObject().put("schema", "order-correspondence-timeline-v1").put("items", items))
    }
    route("POST", "/api/offer-ai/approval") { request ->
        val body = request.json()
        val mail = store.correspondence[body.optString("orderId")].orEmpty().firstOrNull { it.optString("approvalKey") == body.optString("approvalKey") }
        when {
            mail == null -> error(404, "Nie ma takiego szkicu")
            mail.optString("status") != "NEEDS_APPROVAL" -> error(409, "Szkic nie czeka na zatwierdzenie")
            else -> {
                val document = body.optString("offerDocumentText").ifBlank { body.optString("reportDocumentText") }
                mail.put("subject", body.optString("subject")).put("bodyText", body.optString("bodyText")).put("documentPreviewText", document)
                    .put("status", "APPROVED_NOT_SENT").put("approvalId", "approval-${UUID.randomUUID()}")
                    .put("documentHash", mailHash(body.optString("subject"), body.optString("bodyText"), document))
                    .put("approvedBy", request.login()).put("approvedAt", Instant.now().toString())
                ok(JSONObject().put("status", "APPROVED").put("approvalId", mail.getString("approvalId")).put("offerDraftId", "")
                    .put("draftId", mail.optString("approvalKey")).put("documentType", mail.optString("sendDocumentType"))
                    .put("approvedAt", mail.getString("approvedAt")).put("approvedBy", request.login())
                    .put("documentHash", mail.getString("documentHash")).put("approvalIdempotencyKey", mail.getString("approvalId")))
            }
        }
    }
    route("POST", "/api/mail/send-document") { request ->
        val body = request.json()
        val orderId = body.optString("orderId")
        val document = body.optString("offerDocumentText").ifBlank { body.optString("reportDocumentText") }
        val reply = JSONObject().put("recipientEmail", body.optString("recipientEmail")).put("orderId", orderId)
            .put("approvalId", body.optString("approvalId")).put("sendIdempotencyKey", body.optString("sendIdempotencyKey")).put("error", "")
        val approved = store.correspondence[orderId].orEmpty().firstOrNull {
            body.optString("approvalId").isNotBlank() && it.optString("approvalId") == body.optString("approvalId")
        }
        when {
            orderId.isBlank() || body.optString("recipientEmail").isBlank() -> error(400, "Brak zlecenia lub odbiorcy")
            body.optBoolean("previewOnly", false) -> {
                val fileName = "${body.optString("documentType").ifBlank { "dokument" }.lowercase()}-$orderId.pdf"
                val pdf = textPdf(listOf(body.optString("subject"), "", body.optString("bodyText"), "", document))
                val id = UUID.randomUUID().toString()
                store.previews[id] = fileName to pdf
                ok(reply.put("status", "PREVIEW_READY").put("previewUrl", "/api/mail/document-preview-file?id=$id")
                    .put("attachmentFileName", fileName).put("attachmentContentType", "application/pdf")
                    .put("attachmentSha256", sha256(pdf)).put("sizeBytes", pdf.size.toLong()))
            }
            body.optString("approvalId").isNotBlank() && approved == null -> error(404, "Nie ma zatwierdzenia ${body.optString("approvalId")}")
            approved != null && approved.optString("status") == "SENT" &&
                approved.optString("sendIdempotencyKey") == body.optString("sendIdempotencyKey") ->
                ok(reply.put("status", "DEDUPED").put("mailLogId", approved.optString("mailLogId")))
            approved != null && approved.optString("status") != "APPROVED_NOT_SENT" -> error(409, "Korespondencja nie jest zatwierdzona do wysyłki")
            approved != null && approved.optString("documentHash") != mailHash(body.optString("subject"), body.optString("bodyText"), document) ->
                error(409, "Treść zmieniła się od zatwierdzenia")
            else -> {
                val mail = approved ?: JSONObject().put("type", body.optString("documentType")).put("sendDocumentType", body.optString("documentType"))
                    .put("approvalKey", "mail-${UUID.randomUUID()}").put("subject", body.optString("subject")).put("bodyText", body.optString("bodyText"))
                    .put("documentPreviewText", document).put("recipientName", body.optString("recipientName"))
                    .put("recipients", JSONArray().put(body.optString("recipientEmail"))).put("version", "1")
                    .also { store.correspondence.getOrPut(orderId) { ArrayList() } += it }
                val mailLogId = "mail-log-${store.correspondence.values.sumOf { it.size }}-${UUID.randomUUID().toString().take(8)}"
                mail.put("status", "SENT").put("mailLogId", mailLogId).put("sentAt", Instant.now().toString()).put("sentBy", request.login())
                    .put("sendIdempotencyKey", body.optString("sendIdempotencyKey"))
                ok(reply.put("status", "SENT").put("mailLogId", mailLogId))
            }
        }
    }
    route("GET", "/api/mail/document-preview-file") { request ->
        val preview = store.previews[request.query["id"].orEmpty()]
        if (preview == null) {
            error(404, "Podgląd wygasł")
        } else {
            StandInServer.Reply(200, "", "application/pdf", preview.second, mapOf("Content-Disposition" to "inline; filename=${preview.first}"))
        }
    }
    route("POST", "/api/feedback-item") { request ->
        val note = request.json()
        if (note.optString("noteText").isBlank() && note.optString("attachmentBase64").isBlank()) {
            error(400, "Pusta uwaga")
        } else {
            store.feedbackItems += note.put("fileName", "feedback-${store.feedbackItems.size + 1}.json").put("savedAt", Instant.now().toString())
            ok(JSONObject().put("path", "feedback/${note.getString("fileName")}"))
        }
    }
}

/** A one-page PDF 1.4 showing the lines (wrapped at 90 characters, Helvetica, Latin letters without their marks). */
fun textPdf(lines: List<String>): ByteArray {
    val plain = lines.flatMap { line -> line.split('\n') }
        .map { Normalizer.normalize(it.replace('ł', 'l').replace('Ł', 'L'), Normalizer.Form.NFD).replace(Regex("[^\\x20-\\x7e]"), "") }
        .flatMap { if (it.isEmpty()) listOf("") else it.chunked(90) }
        .take(60)
    val stream = buildString {
        append("BT /F1 11 Tf 50 800 Td 13 TL\n")
        plain.forEach { append("(").append(it.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n") }
        append("ET")
    }
    return onePagePdf(stream)
}

/** A one-page PDF 1.4 (A4, Helvetica as /F1) whose page draws the content stream. */
fun onePagePdf(stream: String): ByteArray {
    val objects = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
        "<< /Length ${stream.length} >>\nstream\n$stream\nendstream",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
    )
    val pdf = StringBuilder("%PDF-1.4\n")
    val offsets = objects.mapIndexed { index, body ->
        pdf.length.also { pdf.append("${index + 1} 0 obj\n$body\nendobj\n") }
    }
    val xref = pdf.length
    pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { pdf.append("%010d 00000 n \n".format(it)) }
    pdf.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return pdf.toString().toByteArray(Charsets.US_ASCII)
}
