package pl.elnelor.mobile.ui

/**
 * Every part of the draft is plain text.
 */
data class TenantApprovalSmsDraft(
    val orderId: String,
    val phone: String,
    val addressLine: String,
    val localLine: String,
    val workScope: String,
    val preliminaryFindings: String,
    val costEstimate: String,
    val costBasis: String,
    val deviations: String,
    val agreement: String,
    val approvalLink: String,
)
