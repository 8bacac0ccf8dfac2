/*
 * Bundles an order's eight data groups into one immutable value and exposes flat read-only
 * properties that read from those groups. The properties have no backing fields, so each one is
 * recomputed from the current group objects on every access. Equality, hashCode and copy of this
 * data class cover only the eight constructor groups. Most getters pass a single group field
 * through; a few pick between fallbacks.
 */
package pl.elnelor.mobile.data

data class OpenOrderItem(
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
     * Uses the external order id unless it is blank or whitespace-only, and then falls back to the
     * system id. For example, an external id of "  " with a system id of "S1" gives "S1".
     */
    val id: String
        get() = identifiers.externalOrderId.ifBlank { identifiers.systemId }
    val systemId: String
        get() = identifiers.systemId
    val recordState: String
        get() = lifecycle.recordState
    val reportedAt: String
        get() = requestData.reportedAt
    val actionDate: String
        get() = requestData.actionDate
    val address: String
        get() = requestData.address
    val place: String
        get() = requestData.place
    val orderTitle: String
        get() = requestData.orderTitle
    val issueDescription: String
        get() = requestData.issueDescription
    val findings: String
        get() = requestData.findings
    val reporter: String
        get() = responsibility.reporter.name
    /**
     * The technician may be null. In that case this getter and the login getter below both return
     * an empty string, never null.
     */
    val assignedTechnicianName: String
        get() = responsibility.technician?.name.orEmpty()
    val assignedTechnicianLogin: String
        get() = responsibility.technician?.id.orEmpty()
    val contactPhone: String
        get() = requestData.contactPhone
    val manager: String
        get() = responsibility.manager.name
    val buildingType: String
        get() = requestData.buildingType
    /**
     * A non-blank raw status text takes precedence over the label of the status value.
     */
    val status: String
        get() = lifecycle.rawStatus.ifBlank { lifecycle.status.label }
    val priority: String
        get() = lifecycle.priority
    val settlementType: String
        get() = valuationData.settlementType
    val runningTime: String
        get() = timeData.runningTime
    val rides: String
        get() = timeData.rides
    /**
     * Returns the first non-blank value of working, actual and planned material, checked in that
     * order. If all three are blank, the planned value is returned unchanged.
     */
    val material: String
        get() = materialData.workingMaterial.ifBlank {
            materialData.actualMaterial.ifBlank { materialData.plannedMaterial }
        }
    val notes: String
        get() = executionData.notes
    val actualWork: String
        get() = executionData.actualWork
    val reminder: String
        get() = lifecycle.reminder
    val sourceSheet: String
        get() = lifecycle.sourceSheet
    val visibilityScope: String
        get() = lifecycle.visibilityScope
    val workflowStatusCode: String
        get() = lifecycle.workflowStatusCode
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
