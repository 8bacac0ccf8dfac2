/*
 * Gathers order, contact, cost and requester details for a tenant approval request as strings.
 */
package pl.elnelor.mobile.data

/**
 * The constructor takes all twelve fields with no defaults, so each must be supplied and none may
 * be null.
 */
data class TenantApprovalCreateRequest(
    val orderId: String,
    val phone: String,
    val address: String,
    val local: String,
    val scope: String,
    val preliminary: String,
    val cost: String,
    val basis: String,
    val deviations: String,
    val agreement: String,
    val requesterLogin: String,
    val requesterRole: String,
)
