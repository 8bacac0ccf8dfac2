/*
 * Groups one completed order's data into eight sections and exposes flat read-only properties that
 * forward to those sections. Most getters return a section field unchanged, but id, finalMaterial
 * and status pick the first non-blank value among several sources. Callers can therefore read one
 * property without knowing which section holds it. Every getter is computed on each access, so it
 * always reflects the sections this instance holds.
 */
package pl.elnelor.mobile.data

data class CompletedOrderItem(
    val identifiers: OrderIdentifiers,
    val responsibility: OrderResponsibility,
    val requestData: OrderRequestData,
    val executionData: OrderExecutionData,
    val valuationData: OrderValuationData,
    val materialData: OrderMaterialData,
    val timeData: OrderTimeData,
    val lifecycle: OrderLifecycleData
) {
    /**
     * Prefers the external order id and falls back to systemId when that is blank (empty or
     * whitespace only). For example, an external id of "  " with systemId "S1" yields "S1".
     */
    val id: String
        get() = if (identifiers.externalOrderId.isNotBlank()) identifiers.externalOrderId else identifiers.systemId
    val systemId: String
        get() = identifiers.systemId
    val reportedAt: String
        get() = requestData.reportedAt
    val completedAt: String
        get() = executionData.completedAt
    val address: String
        get() = requestData.address
    val place: String
        get() = requestData.place
    val buildingType: String
        get() = requestData.buildingType
    val orderTitle: String
        get() = requestData.orderTitle
    val issueDescription: String
        get() = requestData.issueDescription
    val actualWork: String
        get() = executionData.actualWork
    val settlementType: String
        get() = valuationData.settlementType
    val notes: String
        get() = executionData.notes
    val finalTime: String
        get() = timeData.finalTime
    /**
     * Takes the first non-blank of actual, working and planned material, in that order. If all
     * three are blank, the planned value is returned unchanged, even if it is whitespace.
     */
    val finalMaterial: String
        get() = materialData.actualMaterial.ifBlank { materialData.workingMaterial.ifBlank { materialData.plannedMaterial } }
    val netPrice: String
        get() = valuationData.netPrice
    val sourceSheet: String
        get() = lifecycle.sourceSheet
    val visibilityScope: String
        get() = lifecycle.visibilityScope
    /**
     * Uses the raw status text when it is not blank, otherwise the label of the lifecycle status
     * value.
     */
    val status: String
        get() = lifecycle.rawStatus.ifBlank { lifecycle.status.label }
    val workflowStatusCode: String
        get() = lifecycle.workflowStatusCode
    val priority: String
        get() = lifecycle.priority
    val reopenedAt: String
        get() = lifecycle.reopenedAt
    val reopenCount: Int
        get() = lifecycle.reopenCount
    val workerApproved: Boolean
        get() = lifecycle.workerApproved
    val workerApprovedBy: String
        get() = lifecycle.workerApprovedBy
    val workerApprovedAt: String
        get() = lifecycle.workerApprovedAt
    val managerApproved: Boolean
        get() = lifecycle.managerApproved
    val managerApprovedBy: String
        get() = lifecycle.managerApprovedBy
    val managerApprovedAt: String
        get() = lifecycle.managerApprovedAt
    val adminApproved: Boolean
        get() = lifecycle.adminApproved
    val adminApprovedBy: String
        get() = lifecycle.adminApprovedBy
    val adminApprovedAt: String
        get() = lifecycle.adminApprovedAt
    val invoiceApproved: Boolean
        get() = lifecycle.invoiceApproved
    val invoiceApprovedBy: String
        get() = lifecycle.invoiceApprovedBy
    val invoiceApprovedAt: String
        get() = lifecycle.invoiceApprovedAt
}
