/*
 * Holds a finalized review's status, id, approved proposals and two flags.
 */
package pl.elnelor.mobile.data

data class WaterMeterVisionReviewFinalizeResponse(
    val status: String,
    val finalizationId: String,
    val approvedProposals: List<WaterMeterReviewApprovedProposal>,
    val protocolMutation: Boolean,
    val autoLearning: Boolean,
)
