/*
 * Carries an offer draft as plain strings: status, draft and approval identifiers, document type
 * and hash, the email subject and body, and the offer fields (scope, materials, term, net amount,
 * VAT rate), with parsing left to callers.
 */
package pl.elnelor.mobile.data

data class OfferAiDraftResponse(
    val status: String,
    val draftId: String,
    val approvalKey: String,
    val documentType: String,
    val documentHash: String,
    val updatedAt: String,
    val subject: String,
    val bodyText: String,
    val offerDocumentText: String,
    val offerScope: String,
    val offerMaterials: String,
    val offerRealizationTerm: String,
    val offerFixedNet: String,
    val offerVatRate: String,
    val offerAdditionalTerms: String
)
