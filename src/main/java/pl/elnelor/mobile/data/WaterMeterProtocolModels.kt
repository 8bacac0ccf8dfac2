/*
 * Turns OCR suggestions for a water meter protocol into form edits and handles the JSON of the
 * draft request and response. The parser validates a server response and flattens its candidates
 * into WaterMeterOcrSuggestion objects with stable ids. The apply step then merges those
 * suggestions into the current form values and sorts them into applied and conflicting lists.
 * applyVisionValue shares the applied and conflicts lists with its caller and adds to them
 * directly.
 */
package pl.elnelor.mobile.data

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

const val WATER_METER_VISION_PROCESS_KEY = "water_meter_photo_extract"
const val WATER_METER_VISION_VERSION = "water-meter-vision-v1"

/**
 * Only empty fields are filled, and values already on the form are never overwritten. For example,
 * a blank oldMeterSerial and the suggestion " 123 " give "123" and an applied entry. An existing
 * "124" instead gives a conflict. Suggestions with an unrecognised field leave the values
 * unchanged and are neither applied nor conflicting.
 */
fun applyWaterMeterVisionSuggestions(
    current: WaterMeterVisionFormValues,
    suggestions: List<WaterMeterOcrSuggestion>
): WaterMeterVisionApplyResult {
    var next = current
    val applied = mutableListOf<WaterMeterOcrSuggestion>()
    val conflicts = mutableListOf<WaterMeterOcrSuggestion>()
    suggestions.filterNotNull().filter { it.value.trim().isNotBlank() }.forEach { suggestion ->
        val value = suggestion.value.trim()
        next = when (suggestion.field) {
            "oldMeterSerial" -> applyVisionValue(next, suggestion, next.oldMeterSerial, value, conflicts, applied) {
                next.copy(oldMeterSerial = value)
            }
            "newMeterSerial" -> applyVisionValue(next, suggestion, next.newMeterSerial, value, conflicts, applied) {
                next.copy(newMeterSerial = value)
            }
            "oldWaterType" -> applyVisionValue(next, suggestion, next.oldWaterType.uppercase(Locale.ROOT), value.uppercase(Locale.ROOT), conflicts, applied) {
                next.copy(oldWaterType = value.uppercase(Locale.ROOT))
            }
            "newWaterType" -> applyVisionValue(next, suggestion, next.newWaterType.uppercase(Locale.ROOT), value.uppercase(Locale.ROOT), conflicts, applied) {
                next.copy(newWaterType = value.uppercase(Locale.ROOT))
            }
            "oldMeterProductionDate" -> applyVisionValue(next, suggestion, next.oldMeterProductionDate, value, conflicts, applied) {
                next.copy(oldMeterProductionDate = value)
            }
            "newSealNumber" -> applyVisionValue(next, suggestion, next.newSealNumber, value, conflicts, applied) {
                next.copy(newSealNumber = value)
            }
            "oldSealNumber" -> {
                // Old seals accumulate into a comma-separated list instead of conflicting.
                val existing = next.oldSealNumbers.split(',').map { it.trim() }.filter { it.isNotBlank() }
                // A seal already in the list is skipped silently. Existing "A1, B2" plus "C3"
                // becomes "A1, B2, C3".
                if (existing.any { it == value }) {
                    next
                } else {
                    applied += suggestion
                    next.copy(oldSealNumbers = (existing + value).joinToString(", "))
                }
            }
            else -> next
        }
    }
    // visibleSuggestions repeats the same filtering as the loop, so it lists exactly the values that were
    // considered.
    return WaterMeterVisionApplyResult(
        values = next,
        visibleSuggestions = suggestions.filterNotNull().filter { it.value.trim().isNotBlank() },
        appliedSuggestions = applied,
        conflictSuggestions = conflicts
    )
}

/**
 * A blank existing value counts the suggestion as applied and returns update(). Otherwise current
 * is returned unchanged, and the suggestion is a conflict only if the trimmed existing value
 * differs from the already-trimmed value.
 */
private fun applyVisionValue(
    current: WaterMeterVisionFormValues,
    suggestion: WaterMeterOcrSuggestion,
    existing: String,
    value: String,
    conflicts: MutableList<WaterMeterOcrSuggestion>,
    applied: MutableList<WaterMeterOcrSuggestion>,
    update: () -> WaterMeterVisionFormValues
): WaterMeterVisionFormValues {
    if (existing.isBlank()) {
        applied += suggestion
        return update()
    }
    if (existing.trim() != value) conflicts += suggestion
    return current
}

/**
 * photoIds keep their list order in the JSON array.
 */
fun buildWaterMeterVisionDraftRequestJson(payload: WaterMeterVisionDraftRequest): JSONObject {
    return JSONObject().apply {
        put("protocolId", payload.protocolId)
        put("photoIds", JSONArray(payload.photoIds))
        put("processKey", payload.processKey)
        put("version", payload.version)
        put("idempotencyKey", payload.idempotencyKey)
    }
}

/**
 * Throws IllegalArgumentException unless status is SAVED or DEDUPED, visionDraftId is non-blank
 * and draftStatus is NEEDS_REVIEW. A missing candidates object yields an empty suggestion list.
 */
fun parseWaterMeterVisionDraftResponse(root: JSONObject): WaterMeterVisionDraftResponse {
    val status = root.optString("status")
        .takeIf { it == "SAVED" || it == "DEDUPED" }
        ?: throw IllegalArgumentException("Nieprawidłowy status szkicu OCR: ${root.optString("status")}")
    val visionDraftId = root.optString("visionDraftId").takeIf { it.isNotBlank() }
        ?: throw IllegalArgumentException("Brak visionDraftId w odpowiedzi OCR.")
    val draftStatus = root.optString("draftStatus")
        .takeIf { it == "NEEDS_REVIEW" }
        ?: throw IllegalArgumentException("Nieprawidłowy status szkicu OCR: ${root.optString("draftStatus")}")
    val candidates = root.optJSONObject("candidates") ?: JSONObject()
    val suggestions = buildList {
        addCandidate(candidates.optJSONObject("oldMeterSerial"), "oldMeterSerial", visionDraftId, 0)
        addCandidate(candidates.optJSONObject("oldMeterProductionDate"), "oldMeterProductionDate", visionDraftId, 0)
        addCandidate(candidates.optJSONObject("oldWaterType"), "oldWaterType", visionDraftId, 0)
        val sealArray = candidates.optJSONArray("oldSealNumbers") ?: JSONArray()
        // The array position becomes the id index, so seals get distinct ids such as
        // "d1:oldSealNumber:0" and "d1:oldSealNumber:1", while single fields always use index 0.
        for (index in 0 until sealArray.length()) {
            addCandidate(sealArray.optJSONObject(index), "oldSealNumber", visionDraftId, index)
        }
        addCandidate(candidates.optJSONObject("newMeterSerial"), "newMeterSerial", visionDraftId, 0)
        addCandidate(candidates.optJSONObject("newWaterType"), "newWaterType", visionDraftId, 0)
        addCandidate(candidates.optJSONObject("newSealNumber"), "newSealNumber", visionDraftId, 0)
    }
    return WaterMeterVisionDraftResponse(status, visionDraftId, draftStatus, suggestions)
}

private fun MutableList<WaterMeterOcrSuggestion>.addCandidate(
    candidate: JSONObject?,
    field: String,
    visionDraftId: String,
    index: Int
) {
    // Missing candidates and candidates with blank values are dropped, so only usable suggestions
    // reach the form.
    val value = candidate?.optString("value")?.trim().orEmpty()
    if (value.isBlank()) return
    val evidenceArray = candidate?.optJSONArray("evidence") ?: JSONArray()
    add(
        WaterMeterOcrSuggestion(
            id = "$visionDraftId:$field:$index",
            field = field,
            value = value,
            confidence = candidate?.optDouble("confidence", 0.0) ?: 0.0,
            rawText = candidate?.optString("rawText").orEmpty(),
            reason = candidate?.optString("reason").orEmpty(),
            evidence = buildList {
                for (evidenceIndex in 0 until evidenceArray.length()) {
                    // Evidence entries that are not JSON objects are skipped, and missing sequence
                    // numbers default to 0.
                    val evidence = evidenceArray.optJSONObject(evidenceIndex) ?: continue
                    add(
                        WaterMeterOcrEvidence(
                            photoId = evidence.optString("photoId"),
                            sha256 = evidence.optString("sha256"),
                            photoType = evidence.optString("photoType"),
                            photoTypeSequence = evidence.optInt("photoTypeSequence", 0),
                            photoStage = evidence.optString("photoStage"),
                            photoStageSequence = evidence.optInt("photoStageSequence", 0)
                        )
                    )
                }
            }
        )
    )
}
