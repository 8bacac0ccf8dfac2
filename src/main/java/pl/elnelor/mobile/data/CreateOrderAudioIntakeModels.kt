/*
 * Builds the request JSON for creating and processing an audio draft, and turns the server's draft
 * response into one suggestion per form field. Parsing rejects any status outside the accepted set
 * and any blank draft id. Candidates with blank values are dropped. The two extension checks then
 * decide whether a suggestion may fill an empty field on its own or must wait for the user's
 * choice.
 */
package pl.elnelor.mobile.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * 15 × 60 = 900 seconds, and 25 × 1024 × 1024 = 26,214,400 bytes.
 */
const val ORDER_AUDIO_DRAFT_MAX_DURATION_SECONDS = 15L * 60L
const val ORDER_AUDIO_DRAFT_MAX_BYTES = 25L * 1024L * 1024L

fun buildOrderAudioDraftCreateJson(idempotencyKey: String): JSONObject =
    JSONObject().put("idempotencyKey", idempotencyKey)

fun buildOrderAudioDraftProcessJson(draftId: String, idempotencyKey: String): JSONObject =
    JSONObject()
        .put("draftId", draftId)
        .put("idempotencyKey", idempotencyKey)

fun parseOrderAudioDraftResponse(root: JSONObject): OrderAudioDraftResponse {
    val status = root.optString("status").trim()
    // A missing status key reads as an empty string, so it fails here, and require throws
    // IllegalArgumentException with the Polish message.
    require(status in setOf("SAVED", "DEDUPED", "UPLOADED", "OK", "DELETED")) {
        "Nieprawidłowy status szkicu audio: $status"
    }

    val draftId = root.optString("draftId").trim()
    require(draftId.isNotBlank()) { "Brak draftId w odpowiedzi szkicu audio." }

    // A missing candidates object becomes an empty one, giving an empty suggestion list rather
    // than an error.
    val candidates = root.optJSONObject("candidates") ?: JSONObject()
    return OrderAudioDraftResponse(
        status = status,
        draftId = draftId,
        draftStatus = root.optString("draftStatus").trim(),
        audioSha256 = root.optString("audioSha256").trim(),
        rawTranscript = root.optString("rawTranscript").trim(),
        candidates = CreateOrderAudioField.entries.mapNotNull { field ->
            val candidate = candidates.optJSONObject(field.wireName) ?: return@mapNotNull null
            val value = candidate.optString("value").trim()
            if (value.isBlank()) return@mapNotNull null
            val evidenceArray = candidate.optJSONArray("evidence") ?: JSONArray()
            // The id joins the draft id and the wire name, so it is unique within one draft.
            // Confidence is 0.0 when it is absent.
            CreateOrderAudioSuggestion(
                id = "$draftId:${field.wireName}",
                field = field,
                value = value,
                confidence = candidate.optDouble("confidence", 0.0),
                evidence = (0 until evidenceArray.length()).mapNotNull { index ->
                    val evidence = evidenceArray.optJSONObject(index) ?: return@mapNotNull null
                    // Entries that are not objects are skipped. Every evidence entry of one
                    // candidate takes the same excerpt, from the candidate's reason.
                    CreateOrderAudioEvidence(
                        sourceId = evidence.optString("transcriptSha256").trim(),
                        label = evidence.optString("source").trim(),
                        excerpt = candidate.optString("reason").trim()
                    )
                }
            )
        },
        playbackUrl = root.optString("playbackUrl").trim(),
        playbackToken = root.optString("playbackToken").trim()
    )
}

/**
 * True only while the suggestion is still pending; a field holding only spaces counts as empty.
 */
fun CreateOrderAudioSuggestion.shouldAutofill(existingValue: String): Boolean =
    decision == CreateOrderAudioSuggestionDecision.PENDING &&
        value.isNotBlank() &&
        existingValue.isBlank()

/**
 * Values are compared after trimming, so " ABC" against "ABC" needs no decision. This check and
 * shouldAutofill never both return true.
 */
fun CreateOrderAudioSuggestion.requiresExplicitDecision(existingValue: String): Boolean =
    decision == CreateOrderAudioSuggestionDecision.PENDING &&
        value.isNotBlank() &&
        existingValue.isNotBlank() &&
        existingValue.trim() != value.trim()
