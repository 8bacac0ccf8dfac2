package pl.elnelor.mobile.ui

import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.CreateOrderAudioIntakeState
import pl.elnelor.mobile.data.OrderAudioDraftResponse

/**
 * Deletes the draft named by the snapshot's draftId, sent with the current user's login and role
 * enum name.
 */
private suspend fun deleteCreateOrderAudioDraft(
    backendRepository: BackendRepository,
    currentUser: DemoUser,
    snapshot: CreateOrderAudioIntakeState,
): OrderAudioDraftResponse = backendRepository.deleteOrderAudioDraft(
    login = currentUser.login,
    role = currentUser.role.name,
    draftId = snapshot.draftId,
)
