/*
 * Holds everything needed to request an AI-written offer draft: the requester, the order and
 * recipient, the offer terms as text, and free-form instructions for the model.
 */
package pl.elnelor.mobile.data

/**
 * Numeric-looking terms such as validity days, fixed net amount and VAT rate are kept as strings,
 * and aiProcessKey is "offer_ai_draft" unless a caller supplies another value.
 */
data class OfferAiDraftRequest(
    val requesterLogin: String,
    val requesterRole: String,
    val approvalKey: String = "",
    val sourceTab: String = "",
    val sourceDraftKey: String = "",
    val orderId: String,
    val buildingAddress: String,
    val recipientName: String,
    val recipientEmail: String,
    val offerCategory: String,
    val offerTemplate: String,
    val offerScope: String,
    val offerMaterials: String,
    val offerRealizationTerm: String,
    val offerValidityDays: String,
    val offerFixedNet: String,
    val offerVatRate: String,
    val offerDocumentText: String,
    val aiInstructions: String,
    val aiProcessKey: String = "offer_ai_draft"
)
