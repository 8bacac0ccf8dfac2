// Stands in for the server's order intake: POST /api/order-intake-ai/draft and /api/order-audio-draft/*
// (shared/map/data.md §2). No model can be had here, so this is a plain stand-in that derives every field
// from what it was sent, never a fixed answer: from a text, the address after "ul."/"al."/"os."/"pl." (a simple
// rule), a phone number, the sender named in the building context and the text itself as the description;
// from an uploaded recording, its size, length and hash. Audio drafts are kept until deleted.
package standin

import org.json.JSONArray
import org.json.JSONObject

fun StandInServer.installOrderIntakeRoutes() {
    route("POST", "/api/order-intake-ai/draft") { request ->
        val body = request.json()
        val text = body.optString("sourceText").trim()
        val address = Regex("""(?:ul|al|os|pl)\.\s*([^\d,;\n]+?)\s+(\d+[A-Za-z]?)(?:\s*/\s*(\d+[A-Za-z]?))?\b""").find(text)
        val phone = Regex("""(?:\+48[\s-]?)?\d{3}[\s-]?\d{3}[\s-]?\d{3}""").find(text)?.value.orEmpty()
        val sender = Regex("""Nadawca: *(.*)""").find(body.optString("buildingContext"))?.groupValues?.get(1).orEmpty().trim()
        val fields = JSONObject()
            .put("street", address?.groupValues?.get(1).orEmpty().trim())
            .put("buildingNumber", address?.groupValues?.get(2).orEmpty())
            .put("localNumber", address?.groupValues?.get(3).orEmpty())
            .put("address", address?.value?.substringAfter('.')?.trim().orEmpty())
            .put("scope", text.substringBefore('.').take(80).trim())
            .put("description", text)
            .put("reportedBy", sender)
            .put("contactPhone", phone.ifBlank { sender.filter { it.isDigit() || it == '+' } })
        val missing = listOf("address", "contactPhone", "reportedBy").filter { fields.optString(it).isBlank() }
        ok(fields.put("missingFields", missing.joinToString(", "))
            .put("warnings", "Szkic z prostej reguły (${body.optString("sourceType")}), bez modelu AI."))
    }

    class AudioDraft(val id: String, var audio: ByteArray = ByteArray(0), var seconds: Long = 0, var status: String = "CREATED")
    val drafts = LinkedHashMap<String, AudioDraft>()
    val draftIdsByKey = HashMap<String, String>()
    fun transcript(draft: AudioDraft) = "Nagranie ${draft.seconds} s, ${draft.audio.size} B (bez rozpoznawania mowy)"
    fun reply(draft: AudioDraft, status: String, candidates: JSONObject = JSONObject()) = ok(JSONObject()
        .put("status", status).put("draftId", draft.id).put("draftStatus", draft.status)
        .put("audioSha256", sha256(draft.audio)).put("rawTranscript", if (draft.status == "PROCESSED") transcript(draft) else "")
        .put("candidates", candidates).put("playbackUrl", "").put("playbackToken", ""))
    fun draftOf(request: StandInServer.Request, id: String = request.query["draftId"].orEmpty()) =
        drafts[id] ?: throw IllegalArgumentException("Nieznany szkic nagrania $id")

    route("POST", "/api/order-audio-draft/create") { request ->
        val key = request.json().optString("idempotencyKey")
        val known = draftIdsByKey[key]?.let(drafts::get)
        if (known != null) {
            reply(known, "DEDUPED")
        } else {
            val draft = AudioDraft("audio-${drafts.size + 1}-${key.take(8)}")
            drafts[draft.id] = draft
            draftIdsByKey[key] = draft.id
            reply(draft, "SAVED")
        }
    }
    route("POST", "/api/order-audio-draft/upload") { request ->
        val draft = draftOf(request)
        draft.audio = request.bytes
        draft.seconds = request.query["durationSeconds"]?.toLongOrNull() ?: 0
        draft.status = "UPLOADED"
        reply(draft, "UPLOADED")
    }
    route("POST", "/api/order-audio-draft/process") { request ->
        val draft = draftOf(request, request.json().optString("draftId"))
        require(draft.audio.isNotEmpty()) { "Szkic nie ma nagrania" }
        draft.status = "PROCESSED"
        val evidence = JSONArray().put(JSONObject().put("transcriptSha256", sha256(transcript(draft).toByteArray())).put("source", "audio"))
        reply(draft, "OK", JSONObject().put("description", JSONObject()
            .put("value", "Zgłoszenie głosowe: ${draft.seconds} s nagrania (${draft.audio.size} B)")
            .put("confidence", minOf(1.0, draft.seconds / 60.0))
            .put("reason", transcript(draft))
            .put("evidence", evidence)))
    }
    route("GET", "/api/order-audio-draft/status") { request -> reply(draftOf(request), "OK") }
    route("DELETE", "/api/order-audio-draft/delete") { request ->
        val draft = draftOf(request)
        drafts.remove(draft.id)
        draft.status = "DELETED"
        reply(draft, "DELETED")
    }
}
