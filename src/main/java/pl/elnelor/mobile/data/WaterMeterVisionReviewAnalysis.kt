/*
 * Suggestions stored together with the model, version and prompt version recorded alongside them.
 */
package pl.elnelor.mobile.data

data class WaterMeterVisionReviewAnalysis(
    val model: String,
    val version: String,
    val promptVersion: String,
    val suggestions: List<WaterMeterOcrSuggestion>,
)
