/*
 * Saves an administrator's next-step decision for an order in the local database, then hands the
 * same submission to persistAdminNextStepServerDecision. That call's MailCommandResponse, which
 * may be null, becomes the result. The local save always comes strictly first.
 */
package pl.elnelor.mobile.ui

import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.MailCommandResponse
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.local.LocalDatabaseRepository

internal suspend fun saveAdminNextStepAndPersist(
    localDatabaseRepository: LocalDatabaseRepository,
    currentOrder: OpenOrderItem,
    submission: AdminNextStepSubmission,
    currentUser: DemoUser,
    backendRepository: BackendRepository,
    nextStepSource: AdminNextStepSource,
): MailCommandResponse? {
    // Not wrapped in error handling: if this throws, the exception reaches the caller and no
    // server call is made. The submission's nextStep and comment are stored as nextStepLabel and
    // note.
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
        plannedPrice = submission.plannedPrice,
    )
    // The server step also receives the user's login, which the local save does not get.
    return persistAdminNextStepServerDecision(
        backendRepository = backendRepository,
        nextStepSource = nextStepSource,
        submission = submission,
        userLogin = currentUser.login,
        displayName = currentUser.displayName,
        roleLabel = currentUser.role.label,
    )
}
