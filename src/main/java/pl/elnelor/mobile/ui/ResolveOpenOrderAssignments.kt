/*
 * Returns two sets of open order IDs from the local database: those assigned to this technician,
 * matched by display name rather than login, and those with any assignment.
 */
package pl.elnelor.mobile.ui

import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.local.LocalDatabaseRepository

internal fun resolveOpenOrderAssignments(
    localDatabaseRepository: LocalDatabaseRepository,
    currentUser: DemoUser
): Pair<Set<String>, Set<String>> {
    val assignedOpenOrderIds = localDatabaseRepository.getAssignedOpenOrderIdsForTechnician(currentUser.displayName)
    val allAssignedOpenOrderIds = localDatabaseRepository.getOpenOrderIdsWithAnyAssignment()
    return assignedOpenOrderIds to allAssignedOpenOrderIds
}
