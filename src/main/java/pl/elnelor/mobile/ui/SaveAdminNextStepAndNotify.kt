/*
 * Saves an admin's next-step decision on the IO dispatcher, then reports the result in the
 * caller's context. On success it reloads the visible data without forcing it or showing loading,
 * and shows a toast with the server status when one is present. On failure it shows the error
 * message or a fallback text. One runCatching covers exceptions from both the local save and the
 * server save.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.CompletedOrderItem
import pl.elnelor.mobile.data.local.LocalDatabaseRepository

internal suspend fun saveAdminNextStepAndNotify(
    localDatabaseRepository: LocalDatabaseRepository,
    currentOrder: CompletedOrderItem,
    submission: AdminNextStepSubmission,
    currentUser: DemoUser,
    backendRepository: BackendRepository,
    nextStepSource: AdminNextStepSource,
    context: Context,
    buildingsViewModel: BuildingsViewModel,
    openOrdersViewModel: OpenOrdersViewModel,
    completedOrdersViewModel: CompletedOrdersViewModel,
    reviewItemsViewModel: ReviewItemsViewModel,
    selectedScreenState: MutableState<HomeScreen>
) {
    runCatching {
        // Only the save runs on IO. The reloads and toasts after it run in the caller's context,
        // which must be able to do UI work.
        withContext(Dispatchers.IO) {
            saveNextStepOnServer(
                localDatabaseRepository = localDatabaseRepository,
                currentOrder = currentOrder,
                submission = submission,
                currentUser = currentUser,
                backendRepository = backendRepository,
                nextStepSource = nextStepSource
            )
        }
    }.onSuccess { mailResponse ->
        reloadVisibleData(
            buildingsViewModel,
            openOrdersViewModel,
            completedOrdersViewModel,
            reviewItemsViewModel,
            selectedScreenState,
            force = false,
            showLoading = false
        )
        // A null response, a null status or a blank status all give the plain text. For example,
        // status "sent" yields "Zapisano: co dalej • sent".
        Toast.makeText(
            context,
            mailResponse?.status?.takeIf { it.isNotBlank() }
                ?.let { serverStatus -> "Zapisano: co dalej • $serverStatus" }
                ?: "Zapisano: co dalej",
            Toast.LENGTH_SHORT
        ).show()
    }.onFailure { throwable ->
        Toast.makeText(
            context,
            throwable.message ?: "Nie udało się zapisać opcji co dalej",
            Toast.LENGTH_SHORT
        ).show()
    }
}
