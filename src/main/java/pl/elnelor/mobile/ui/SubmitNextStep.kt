package pl.elnelor.mobile.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.ReviewItem
import pl.elnelor.mobile.data.local.LocalDatabaseRepository

/**
 * Saves the admin's next step for a review item to the local database and the backend
 * (persistAdminNextStep), then refreshes the lists and reports the outcome.
 */
internal suspend fun submitNextStep(
    localDatabaseRepository: LocalDatabaseRepository,
    currentReview: ReviewItem,
    submission: AdminNextStepSubmission,
    currentUser: DemoUser,
    backendRepository: BackendRepository,
    nextStepSource: AdminNextStepSource,
    context: android.content.Context,
    buildingsViewModel: BuildingsViewModel,
    openOrdersViewModel: OpenOrdersViewModel,
    completedOrdersViewModel: CompletedOrdersViewModel,
    reviewItemsViewModel: ReviewItemsViewModel,
    selectedScreen: MutableState<HomeScreen>
) {
    // Any exception from the local save or the server call becomes a failure, shown as a toast
    // instead of propagating.
    val result = runCatching {
        // Storage and network work runs on the IO pool; the result comes back on the caller's
        // context, where the reload and toasts run.
        withContext(Dispatchers.IO) {
            persistAdminNextStep(
                localDatabaseRepository = localDatabaseRepository,
                currentReview = currentReview,
                submission = submission,
                currentUser = currentUser,
                backendRepository = backendRepository,
                nextStepSource = nextStepSource
            )
        }
    }

    // Lists are reloaded before the toast, so the item no longer shows as pending.
    result.onSuccess { backendResponse ->
        reloadVisibleData(
            buildingsViewModel = buildingsViewModel,
            openOrdersViewModel = openOrdersViewModel,
            completedOrdersViewModel = completedOrdersViewModel,
            reviewItemsViewModel = reviewItemsViewModel,
            selectedScreen = selectedScreen,
            force = false
        )

        // Append the backend status only when it carries some text.
        val successMessage = backendResponse
            ?.status
            ?.takeIf { it.isNotBlank() }
            ?.let { status -> "Zapisano: co dalej • $status" }
            ?: "Zapisano: co dalej"

        Toast.makeText(context, successMessage, Toast.LENGTH_SHORT).show()
    }.onFailure { throwable ->
        Toast.makeText(
            context,
            throwable.message ?: "Nie udało się zapisać opcji co dalej",
            Toast.LENGTH_SHORT
        ).show()
    }
}
