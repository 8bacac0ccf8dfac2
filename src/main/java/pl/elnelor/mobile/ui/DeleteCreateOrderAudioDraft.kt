/*
 * Asks the backend repository to delete an order-creation audio draft on behalf of the current
 * user.
 */
package pl.elnelor.mobile.ui

import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.CreateOrderAudioIntakeState
import pl.elnelor.mobile.data.OrderAudioDraftResponse

/**
 * Sends the role as its enum name; the draft id comes only from the given snapshot.
 */
internal suspend fun deleteCreateOrderAudioDraft(
    backendRepository: BackendRepository,
    currentUser: DemoUser,
    snapshot: CreateOrderAudioIntakeState,
): OrderAudioDraftResponse = backendRepository.deleteOrderAudioDraft(
    requesterLogin = currentUser.login,
    requesterRole = currentUser.role.name,
    draftId = snapshot.draftId,
)
