/*
 * Identifies six text parts of TenantApprovalSmsDraft, from workScope to agreement.
 */
package pl.elnelor.mobile.ui

enum class TenantApprovalSmsField {
    WORK_SCOPE,
    PRELIMINARY_FINDINGS,
    COST_ESTIMATE,
    COST_BASIS,
    DEVIATIONS,
    AGREEMENT,
}
