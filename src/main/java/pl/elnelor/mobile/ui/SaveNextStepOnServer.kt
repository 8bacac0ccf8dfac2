/*
 * Records an admin's next-step decision in the local database under the order's id. It then passes
 * the submission and the user's identity to persistAdminNextStepServerDecision and returns that
 * response. It does no threading of its own, so callers run it off the main thread, as
 * saveAdminNextStepAndNotify does.
 */
package pl.elnelor.mobile.ui

import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.CompletedOrderItem
import pl.elnelor.mobile.data.MailCommandResponse
import pl.elnelor.mobile.data.local.LocalDatabaseRepository

internal fun saveNextStepOnServer(
    localDatabaseRepository: LocalDatabaseRepository,
    currentOrder: CompletedOrderItem,
    submission: AdminNextStepSubmission,
    currentUser: DemoUser,
    backendRepository: BackendRepository,
    nextStepSource: AdminNextStepSource
): MailCommandResponse? {
    localDatabaseRepository.saveAdminNextStep(
        orderId = currentOrder.id,
        nextStepLabel = submission.nextStep,
        note = submission.comment,
        decidedByName = currentUser.displayName,
        decidedByRole = currentUser.role.label,
        closeOrder = submission.closeOrder,
        waitingFor = submission.waitingFor,
        closeFollowUp = submission.closeFollowUp,
        scheduledAt = submission.scheduledAt,
        localNumber = submission.localNumber,
        contactPhone = submission.contactPhone,
        detailScope = submission.detailScope,
        plannedPrice = submission.plannedPrice
    )
    // The local save comes first. If this server step throws, the local record is already written
    // and the exception reaches the caller.
    return persistAdminNextStepServerDecision(
        backendRepository = backendRepository,
        nextStepSource = nextStepSource,
        submission = submission,
        userLogin = currentUser.login,
        displayName = currentUser.displayName,
        roleLabel = currentUser.role.label
    )
}
