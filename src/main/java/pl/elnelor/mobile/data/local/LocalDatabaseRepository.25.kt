package pl.elnelor.mobile.data.local

class LocalDatabaseRepository {

    // Nested holder types: a pending sync action record, a locally retained scope of
    // identifiers, and a technician assignment snapshot.
    private data class PendingSyncActionRecord(
        val actionId: String,
        val entityType: String,
        val entityId: String,
        val actionType: String,
        val payloadJson: String,
        val syncStatus: String,
        val lastError: String,
        val attemptCount: Int,
        val remoteRef: String,
        val createdAt: String,
        val updatedAt: String,
        val acknowledgedAt: String
    )

    /**
     * Every set defaults to empty, so a default instance retains no identifiers; being sets,
     * repeated ids collapse to one entry.
     */
    private data class RetainedLocalScope(
        val orderIds: Set<String> = emptySet(),
        val buildingIds: Set<String> = emptySet(),
        val managerIds: Set<String> = emptySet(),
        val userIds: Set<String> = emptySet(),
        val technicianIds: Set<String> = emptySet()
    )

    /**
     * Only assignedByUser may be null; technicianUser and all timestamp fields are non-nullable,
     * so every snapshot needs a value for each.
     */
    private data class TechnicianAssignmentSnapshot(
        val assignmentId: String,
        val orderId: String,
        val technicianId: String,
        val technicianShortName: String,
        val technicianUser: OperationalUserSnapshot,
        val assignedByUser: OperationalUserSnapshot?,
        val assignmentRole: String,
        val assignedAt: String,
        val createdAt: String,
        val acceptedAt: String,
        val startedAt: String,
        val finishedAt: String,
        val notes: String
    )
}
