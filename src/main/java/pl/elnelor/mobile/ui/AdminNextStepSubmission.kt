/*
 * Holds one submission of a next step as a single immutable value, mostly strings with one boolean
 * flag. The eleven offer fields default to empty strings, so callers that send no offer can leave
 * them out.
 */
package pl.elnelor.mobile.ui

data class AdminNextStepSubmission(
    val nextStep: String,
    val comment: String,
    val closeOrder: Boolean,
    val waitingFor: String,
    val closeFollowUp: String,
    val scheduledAt: String,
    val localNumber: String,
    val contactPhone: String,
    val detailScope: String,
    val plannedPrice: String,
    val offerType: String = "",
    val offerRecipientEmail: String = "",
    val offerRecipientName: String = "",
    val offerSubject: String = "",
    val offerBodyText: String = "",
    val offerDocumentText: String = "",
    val offerVatRate: String = "",
    val offerRealizationTerm: String = "",
    val offerValidityDays: String = "",
    val offerMaterials: String = "",
    val offerAdditionalTerms: String = ""
)
