// Stands in for the backend's water-meter protocol calls (shared/map/data.md §2, /api/water-meter-protocol/*): drafts, photos,
// finalizing with a one-page PDF written from the protocol's own fields, status, history and the review of vision drafts.
// It does not classify photos: a photo's type is the stage the app sent.
// /vision-draft is a plain stand-in for the photo-reading model, which cannot be had here. It reads no image: its candidates are
// the field=value texts a photo file of the batch carries (a JPEG comment or PNG text chunk such as "oldMeterSerial=ZW-1234"),
// and for a field no photo names, the value the protocol already holds. Its analysis names the model "standin-text-scan".
package standin

import java.text.Normalizer
import org.json.JSONArray
import org.json.JSONObject

private const val PREFIX = "/api/water-meter-protocol"
private val FIELDS = listOf("oldMeterSerial", "oldMeterProductionDate", "oldWaterType", "oldSealNumber", "newMeterSerial", "newWaterType", "newSealNumber")
private val PROTOCOL_FIELDS = listOf("buildingId", "protocolDate", "address", "apartment") + FIELDS
private val REQUIRED_FIELDS = listOf("protocolDate", "address", "apartment", "oldMeterSerial", "newMeterSerial")
private val PHOTO_TEXT = Regex("(${FIELDS.joinToString("|")})=([A-Za-z0-9./-]+)")
private val APPROVING = setOf("ACCEPTED", "CORRECTED")

private class Photo(val json: JSONObject, val bytes: ByteArray) {
    val id: String get() = json.getString("photoId")
}

private class VisionDraft(val protocolId: String, val version: String, val candidates: JSONObject, val photos: List<Photo>, val hash: String) {
    val annotations = LinkedHashMap<String, JSONObject>()
    var finalized = false
}

private fun JSONArray?.strings(): List<String> = (0 until (this?.length() ?: 0)).map { this!!.optString(it) }

fun StandInServer.installWaterMeterRoutes() {
    val protocols = LinkedHashMap<String, JSONObject>()
    val photos = HashMap<String, MutableList<Photo>>()
    val drafts = LinkedHashMap<String, VisionDraft>()
    // The first answer to an idempotency key; the key given again gets it back as DEDUPED.
    val answers = HashMap<String, JSONObject>()

    fun once(key: String, make: () -> StandInServer.Reply): StandInServer.Reply {
        answers[key]?.let { return ok(JSONObject(it.toString()).put("status", "DEDUPED")) }
        return make().also { if (it.status == 200) answers[key] = JSONObject(it.body) }
    }

    fun photoUrl(protocolId: String, photoId: String) = "api/water-meter-protocol/photo?protocolId=$protocolId&photoId=$photoId"

    fun finalize(protocol: JSONObject, body: JSONObject): StandInServer.Reply {
        val missing = REQUIRED_FIELDS.filter { body.optString(it).isBlank() }
        if (missing.isNotEmpty()) return error(400, "Brak pól protokołu: ${missing.joinToString(", ")}")
        PROTOCOL_FIELDS.forEach { protocol.put(it, body.optString(it).trim()) }
        val id = protocol.getString("protocolId")
        protocol.put("status", "FINALIZED")
            .put("pdfPreviewUrl", "api/water-meter-protocol/pdf?protocolId=$id")
            .put("pdfDownloadUrl", "api/water-meter-protocol/pdf?protocolId=$id&download=1")
        return ok(JSONObject().put("status", "SAVED").put("protocolId", id).put("protocolStatus", "FINALIZED")
            .put("pdfPreviewUrl", protocol.getString("pdfPreviewUrl")).put("pdfDownloadUrl", protocol.getString("pdfDownloadUrl")))
    }

    fun newProtocol(request: StandInServer.Request): JSONObject {
        val id = "wmp-${protocols.size + 1}"
        return JSONObject().put("protocolId", id).put("createdBy", request.login()).put("status", "DRAFT")
            .also { protocols[id] = it }
    }

    route("POST", "$PREFIX/create-draft") { request ->
        val body = request.json()
        if (body.optString("idempotencyKey").isBlank()) return@route error(400, "Brak klucza idempotencji")
        once("draft:${body.optString("idempotencyKey")}") {
            val protocol = newProtocol(request).put("testDraft", body.optBoolean("testDraft"))
            ok(JSONObject().put("status", "SAVED").put("protocolId", protocol.getString("protocolId")).put("protocolStatus", "DRAFT")
                .put("draftStage", "PHOTOS").put("pdfReady", false))
        }
    }
    route("POST", "$PREFIX/create") { request ->
        val body = request.json()
        once("create:${body.optString("idempotencyKey")}") {
            // A protocol is kept only once its fields are complete.
            if (REQUIRED_FIELDS.any { body.optString(it).isBlank() }) finalize(JSONObject(), body) else finalize(newProtocol(request), body)
        }
    }
    route("POST", "$PREFIX/finalize") { request ->
        val body = request.json()
        val protocol = protocols[body.optString("protocolId")]
            ?: return@route error(404, "Nie ma protokołu ${body.optString("protocolId")}")
        once("finalize:${body.optString("idempotencyKey")}") { finalize(protocol, body) }
    }
    route("GET", "$PREFIX/status") { request ->
        val id = request.query["protocolId"].orEmpty()
        val protocol = protocols[id] ?: return@route error(404, "Nie ma protokołu $id")
        ok(JSONObject(protocol.toString()).put("photos", JSONArray(photos[id].orEmpty().map { photo ->
            JSONObject(photo.json.toString()).put("downloadUrl", photoUrl(id, photo.id))
        })))
    }
    route("GET", "$PREFIX/history") {
        list(protocols.values.filter { it.optString("status") == "FINALIZED" }.reversed()
            .map { JSONObject().put("protocolId", it.getString("protocolId")) })
    }
    route("POST", "$PREFIX/upload-photo") { request ->
        val id = request.query["protocolId"].orEmpty()
        if (id !in protocols) return@route error(404, "Nie ma protokołu $id")
        if (request.bytes.isEmpty()) return@route error(400, "Puste zdjęcie")
        once("photo:${request.query["idempotencyKey"].orEmpty()}") {
            val list = photos.getOrPut(id) { mutableListOf() }
            val stage = request.query["photoStage"].orEmpty().ifBlank { "GENERAL" }
            val sequence = list.count { it.json.getString("photoStage") == stage } + 1
            val photoId = "$id-photo-${list.size + 1}"
            val json = JSONObject().put("photoId", photoId).put("originalName", request.query["fileName"].orEmpty())
                .put("storedName", "$photoId-${request.query["fileName"].orEmpty()}")
                .put("mimeType", request.headers["content-type"].orEmpty().ifBlank { "image/jpeg" })
                .put("sizeBytes", request.bytes.size.toLong()).put("sha256", sha256(request.bytes))
                .put("photoType", stage).put("photoTypeSequence", sequence).put("photoStage", stage).put("photoStageSequence", sequence)
            list += Photo(json, request.bytes)
            ok(JSONObject(json.toString()).put("status", "SAVED").put("photoCount", list.size))
        }
    }
    route("GET", "$PREFIX/photo") { request ->
        val photo = photos[request.query["protocolId"]].orEmpty().firstOrNull { it.id == request.query["photoId"] }
            ?: return@route error(404, "Nie ma takiego zdjęcia")
        StandInServer.Reply(200, "", photo.json.getString("mimeType"), photo.bytes)
    }
    route("GET", "$PREFIX/pdf") { request ->
        val protocol = protocols[request.query["protocolId"]]?.takeIf { it.optString("status") == "FINALIZED" }
            ?: return@route error(404, "PDF powstaje przy zatwierdzeniu protokołu")
        StandInServer.Reply(200, "", "application/pdf", protocolPdf(protocol))
    }
    route("POST", "$PREFIX/vision-draft") { request ->
        val body = request.json()
        val id = body.optString("protocolId")
        val protocol = protocols[id] ?: return@route error(404, "Nie ma protokołu $id")
        val photoIds = body.optJSONArray("photoIds").strings()
        val batch = photos[id].orEmpty().filter { it.id in photoIds }
        if (batch.isEmpty() || batch.size != photoIds.distinct().size) return@route error(400, "Nieznane zdjęcia protokołu")
        once("vision:${body.optString("idempotencyKey")}") {
            val draftId = "vd-${drafts.size + 1}"
            val candidates = readCandidates(protocol, batch)
            drafts[draftId] = VisionDraft(id, body.optString("version"), candidates, batch, sha256(candidates.toString().toByteArray()))
            ok(JSONObject().put("status", "SAVED").put("visionDraftId", draftId).put("draftStatus", "NEEDS_REVIEW").put("candidates", candidates))
        }
    }
    route("GET", "$PREFIX/review") { request ->
        val draftId = request.query["visionDraftId"].orEmpty()
        val draft = drafts[draftId]?.takeIf { it.protocolId == request.query["protocolId"] }
            ?: return@route error(404, "Nie ma szkicu analizy $draftId")
        ok(JSONObject().put("protocolId", draft.protocolId).put("visionDraftId", draftId).put("visionDraftHash", draft.hash)
            .put("analysis", JSONObject().put("model", "standin-text-scan").put("version", draft.version)
                .put("promptVersion", "standin-text-scan-v1").put("candidates", draft.candidates))
            .put("photoAccess", JSONArray(draft.photos.mapIndexed { index, photo ->
                JSONObject().put("photoId", photo.id).put("sha256", photo.json.getString("sha256"))
                    .put("photoType", photo.json.getString("photoType")).put("photoStage", photo.json.getString("photoStage"))
                    .put("photoSequence", index + 1).put("url", photoUrl(draft.protocolId, photo.id)).put("requiresAuthenticatedSession", true)
            }))
            .put("annotations", JSONArray(draft.annotations.values.map { JSONObject(it.toString()) })))
    }
    route("POST", "$PREFIX/review/annotation") { request ->
        val body = request.json()
        val draftId = body.optString("visionDraftId")
        val draft = drafts[draftId]?.takeIf { it.protocolId == body.optString("protocolId") }
            ?: return@route error(404, "Nie ma szkicu analizy $draftId")
        when {
            draft.finalized -> error(409, "Review tego szkicu jest zakończony")
            body.optString("visionDraftHash") != draft.hash -> error(409, "Szkic analizy jest inny niż w review")
            draft.photos.none { it.id == body.optString("photoId") } -> error(400, "Zdjęcie nie należy do szkicu")
            body.optString("fieldName") !in FIELDS -> error(400, "Nieznane pole ${body.optString("fieldName")}")
            body.optString("decision") !in APPROVING + setOf("UNREADABLE", "REJECTED") -> error(400, "Nieznana decyzja")
            else -> once("annotation:${body.optString("idempotencyKey")}") {
                val annotationId = "$draftId-annotation-${draft.annotations.size + 1}"
                draft.annotations[annotationId] = JSONObject().put("annotationId", annotationId).put("fieldName", body.getString("fieldName"))
                    .put("userValue", body.optString("userValue")).put("decision", body.getString("decision"))
                    .put("photoId", body.getString("photoId")).put("rectangle", body.optJSONObject("rectangle"))
                    .put("rectangles", body.optJSONArray("rectangles"))
                ok(JSONObject().put("status", "SAVED").put("annotationId", annotationId).put("reviewStatus", "IN_REVIEW")
                    .put("protocolMutation", false).put("autoLearning", false))
            }
        }
    }
    route("POST", "$PREFIX/review/finalize-review") { request ->
        val body = request.json()
        val draftId = body.optString("visionDraftId")
        val draft = drafts[draftId]?.takeIf { it.protocolId == body.optString("protocolId") }
            ?: return@route error(404, "Nie ma szkicu analizy $draftId")
        val annotationIds = body.optJSONArray("annotationIds").strings()
        once("finalize-review:${body.optString("idempotencyKey")}") {
            if (annotationIds.isEmpty() || annotationIds.any { it !in draft.annotations }) return@once error(400, "Nieznane adnotacje review")
            draft.finalized = true
            // The last accepted or corrected value of each field is approved; the protocol itself stays as the app sends it.
            val approved = annotationIds.map { draft.annotations.getValue(it) }.filter { it.getString("decision") in APPROVING }
                .associateBy { it.getString("fieldName") }.values
            ok(JSONObject().put("status", "SAVED").put("finalizationId", "$draftId-final")
                .put("approvedProposals", JSONArray(approved.map {
                    JSONObject().put("fieldName", it.getString("fieldName")).put("value", it.getString("userValue").trim())
                        .put("annotationId", it.getString("annotationId"))
                }))
                .put("protocolMutation", false).put("autoLearning", false))
        }
    }
}

/** The candidates of one batch: texts its photo files carry, else the protocol's own values (shared/map/data.md §2, G). */
private fun readCandidates(protocol: JSONObject, batch: List<Photo>): JSONObject {
    val found = batch.flatMap { photo ->
        PHOTO_TEXT.findAll(String(photo.bytes, Charsets.ISO_8859_1)).map { Triple(it.groupValues[1], it.groupValues[2], photo) }.toList()
    }
    // Confidence is the share of the batch's photos that show the value.
    fun candidate(field: String, value: String, shownOn: List<Photo>?) = JSONObject().put("value", value)
        .put("confidence", shownOn?.let { it.size.toDouble() / batch.size } ?: 0.5)
        .put("rawText", if (shownOn != null) "$field=$value" else "")
        .put("reason", if (shownOn != null) "Tekst w pliku zdjęcia" else "Wartość zapisana w protokole")
        .put("evidence", JSONArray((shownOn ?: batch).map { photo ->
            JSONObject().put("photoId", photo.id).put("sha256", photo.json.getString("sha256"))
                .put("photoType", photo.json.getString("photoType")).put("photoTypeSequence", photo.json.getInt("photoTypeSequence"))
                .put("photoStage", photo.json.getString("photoStage")).put("photoStageSequence", photo.json.getInt("photoStageSequence"))
        }))
    val candidates = JSONObject()
    val seals = JSONArray()
    FIELDS.forEach { field ->
        val values = found.filter { it.first == field }.groupBy({ it.second }, { it.third })
        val stored = protocol.optString(field)
        when {
            field == "oldSealNumber" && values.isNotEmpty() -> values.forEach { (value, shownOn) -> seals.put(candidate(field, value, shownOn.distinct())) }
            field == "oldSealNumber" -> stored.split(',').map { it.trim() }.filter { it.isNotBlank() }.forEach { seals.put(candidate(field, it, null)) }
            values.isNotEmpty() -> values.maxBy { it.value.size }.let { (value, shownOn) -> candidates.put(field, candidate(field, value, shownOn.distinct())) }
            stored.isNotBlank() -> candidates.put(field, candidate(field, stored, null))
        }
    }
    return candidates.put("oldSealNumbers", seals)
}

/** A one-page PDF 1.4 of the protocol's fields in Helvetica, whose base encoding lacks the Polish marks, so they are dropped. */
private fun protocolPdf(protocol: JSONObject): ByteArray {
    fun field(name: String) = protocol.optString(name)
    val lines = listOf(
        "Protokol wymiany wodomierza ${field("protocolId")}",
        "Data: ${field("protocolDate")}",
        "Adres: ${field("address")}, lokal ${field("apartment")} (budynek ${field("buildingId")})",
        "Stary wodomierz: nr ${field("oldMeterSerial")}, produkcja ${field("oldMeterProductionDate")}, woda ${field("oldWaterType")}",
        "Plomby starego: ${field("oldSealNumber")}",
        "Nowy wodomierz: nr ${field("newMeterSerial")}, woda ${field("newWaterType")}, plomba ${field("newSealNumber")}",
        "Sporzadzil: ${field("createdBy")}",
    )
    fun plain(text: String) = Normalizer.normalize(text.replace('ł', 'l').replace('Ł', 'L'), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}"), "").replace(Regex("[^\\x20-\\x7E]"), "?")
        .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
    val content = "BT /F1 12 Tf 16 TL 50 790 Td\n" + lines.joinToString("") { "(${plain(it)}) Tj T*\n" } + "ET"
    return onePagePdf(content)
}
