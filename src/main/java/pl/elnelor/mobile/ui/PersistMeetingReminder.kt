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
    repository.updateOpenOrderMeetingReminder(
        id = item.id,
        meetingScheduledAt = scheduledAt,
        meetingReminder = reminder,
    )
    submitWorkflowTransitionWithOptionalBetaShadow(
        backendRepository = backendRepository,
        payload = OrderWorkflowUpdatePayload(
            orderId = item.id,
            performedBy = currentUser.displayName,
            role = currentUser.role.name,
            expectedVersion = null,
            idempotencyKey = "android-app:meeting-reminder",
            action = "SET_REMINDER",
            actionValue = reminder.trim(),
            meetingScheduledAt = scheduledAt,
            meetingReminder = reminder.trim(),
        ),
    )
}
