/*
 * Sends a standalone offer mail through the backend repository and routes the outcome into Compose
 * state. Success goes to the confirmation step and any thrown failure goes to the failure
 * reporter. Both handlers switch to the main dispatcher, so state writes and the toast happen
 * there, while the repository call itself runs on the caller's dispatcher.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository

internal suspend fun sendStandaloneOffer(
    backendRepository: BackendRepository,
    source: AdminNextStepSource,
    submission: AdminNextStepSubmission,
    currentUser: DemoUser,
    context: Context,
    standaloneOfferSaving: MutableState<Boolean>,
    standaloneOfferMessage: MutableState<String?>,
    showStandaloneOfferDialog: MutableState<Boolean>,
    standaloneOfferError: MutableState<String?>,
) {
    // Only exceptions from the repository call reach onFailure; an exception thrown inside the
    // success handler propagates to the caller instead.
    runCatching {
        // The current user's login, display name and role label are recorded as the author of the
        // update.
        backendRepository.sendAdminOfferMailIfNeeded(
            source = source,
            submission = submission,
            updatedByLogin = currentUser.login,
            updatedByDisplayName = currentUser.displayName,
            updatedByRoleLabel = currentUser.role.label,
        )
    }.onSuccess { response ->
        withContext(Dispatchers.Main) {
            sendStandaloneOfferConfirmation(
                response = response,
                context = context,
                standaloneOfferSaving = standaloneOfferSaving,
                standaloneOfferMessage = standaloneOfferMessage,
                showStandaloneOfferDialog = showStandaloneOfferDialog,
            )
        }
    }.onFailure { error ->
        withContext(Dispatchers.Main) {
            reportStandaloneOfferFailure(
                error = error,
                standaloneOfferSaving = standaloneOfferSaving,
                standaloneOfferError = standaloneOfferError,
            )
        }
    }
}
