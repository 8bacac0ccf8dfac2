/*
 * Saves a meeting reminder for an open order locally, then sends it to the backend as a
 * SET_REMINDER workflow transition credited to the current user.
 */
package pl.elnelor.mobile.ui

import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.OrderWorkflowUpdatePayload
import pl.elnelor.mobile.data.local.LocalDatabaseRepository

internal fun persistMeetingReminder(
    repository: LocalDatabaseRepository,
    item: OpenOrderItem,
    scheduledAt: String,
    reminder: String,
    backendRepository: BackendRepository,
    currentUser: DemoUser,
) {
    // Runs first, so if the backend call below throws, this local change stays in place.
    repository.updateOpenOrderMeetingReminder(
        orderId = item.id,
        scheduledAt = scheduledAt,
        reminder = reminder,
    )
    // The backend gets the trimmed text as both comment and reminder text, while the local copy
    // above keeps it as given.
    backendRepository.submitWorkflowTransitionWithOptionalBetaShadow(
        request = OrderWorkflowUpdatePayload(
            orderId = item.id,
            updatedByName = currentUser.displayName,
            updatedByRole = currentUser.role.name,
            sourceApp = "android-app:meeting-reminder",
            workflowActionKey = "SET_REMINDER",
            workflowComment = reminder.trim(),
            plannedDate = scheduledAt,
            reminderText = reminder.trim(),
        ),
    )
}
