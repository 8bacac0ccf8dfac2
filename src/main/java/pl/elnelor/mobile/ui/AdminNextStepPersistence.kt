/*
 * Saves an administrator's next-step decision for a reviewed order in the local database, then
 * hands the same submission to the server-side decision helper and returns that helper's nullable
 * mail command response. The local save comes first, so if it throws, the server call is never
 * reached and the exception propagates to the caller.
 */
package pl.elnelor.mobile.ui

import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.MailCommandResponse
import pl.elnelor.mobile.data.ReviewItem
import pl.elnelor.mobile.data.local.LocalDatabaseRepository

internal suspend fun persistAdminNextStep(
    localDatabaseRepository: LocalDatabaseRepository,
    currentReview: ReviewItem,
    submission: AdminNextStepSubmission,
    currentUser: DemoUser,
    backendRepository: BackendRepository,
    nextStepSource: AdminNextStepSource
): MailCommandResponse? {
    // Keyed by the review's order id. The decider is recorded by display name and role label, and
    // every submission field is copied across unchanged.
    localDatabaseRepository.saveAdminNextStep(
        orderId = currentReview.orderId,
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
    // Unlike the local save, this call also receives the user's login alongside the display name
    // and role label.
    return persistAdminNextStepServerDecision(
        backendRepository = backendRepository,
        nextStepSource = nextStepSource,
        submission = submission,
        userLogin = currentUser.login,
        displayName = currentUser.displayName,
        roleLabel = currentUser.role.label
    )
}
