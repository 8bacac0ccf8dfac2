/*
 * Carries who is asking (login, role) and the source type and text to draft from, with building
 * context optional.
 */
package pl.elnelor.mobile.data

data class OrderIntakeAiDraftRequest(
    val requesterLogin: String,
    val requesterRole: String,
    val sourceType: String,
    val sourceText: String,
    val buildingContext: String = ""
)
