package pl.elnelor.mobile.data

/**
 * One value proposed for one form field; id is "<visionDraftId>:<field>:<index>".
 * Every field is required, and evidence items compare by value as data classes.
 */
data class WaterMeterOcrSuggestion(
    val id: String,
    val field: String,
    val value: String,
    val confidence: Double,
    val rawText: String,
    val reason: String,
    val evidence: List<WaterMeterOcrEvidence>,
)
