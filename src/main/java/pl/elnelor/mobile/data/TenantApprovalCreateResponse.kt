/*
 * Immutable result of creating a tenant approval: token, otpCode, approvalPath and contentHash
 * strings.
 */
package pl.elnelor.mobile.data

data class TenantApprovalCreateResponse(
    val token: String,
    val otpCode: String,
    val approvalPath: String,
    val contentHash: String,
)
