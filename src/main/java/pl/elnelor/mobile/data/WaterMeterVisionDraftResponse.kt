/*
 * Reply to a draft request, carrying the draft id, two statuses and suggestions.
 */
package pl.elnelor.mobile.data

data class WaterMeterVisionDraftResponse(
    val status: String,
    val visionDraftId: String,
    val draftStatus: String,
    val suggestions: List<WaterMeterOcrSuggestion>,
)
