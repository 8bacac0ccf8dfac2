/*
 * Carries one approved field value, linked to the annotation id it came from.
 */
package pl.elnelor.mobile.data

data class WaterMeterReviewApprovedProposal(
    val fieldName: String,
    val value: String,
    val annotationId: String,
)
