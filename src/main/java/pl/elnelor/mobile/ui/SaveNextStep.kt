/*
 * Saves an admin next-step choice for an order. The local and backend work runs on the IO
 * dispatcher; on success the visible lists are reloaded and a toast confirms the save, with any
 * mail status appended. On failure the toast shows the error instead.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.local.LocalDatabaseRepository

@Suppress("LongParameterList")
internal suspend fun saveNextStep(
    repository: LocalDatabaseRepository,
    item: OpenOrderItem,
    submission: AdminNextStepSubmission,
    currentUser: DemoUser,
    backendRepository: BackendRepository,
    source: AdminNextStepSource,
    context: Context,
    buildingsVm: BuildingsViewModel,
    openOrdersVm: OpenOrdersViewModel,
    completedVm: CompletedOrdersViewModel,
    reviewItemsVm: ReviewItemsViewModel,
    selectedScreen: MutableState<HomeScreen>,
) {
    // Any exception from the IO block is caught here and routed to onFailure instead of
    // propagating to the caller.
    runCatching {
        withContext(Dispatchers.IO) {
            // Its return value, which may be null, arrives in onSuccess as mailResponse.
            saveAdminNextStepAndPersist(
                localDatabaseRepository = repository,
                currentOrder = item,
                submission = submission,
                currentUser = currentUser,
                backendRepository = backendRepository,
                nextStepSource = source,
            )
        }
    }.onSuccess { mailResponse ->
        reloadVisibleData(
            buildingsViewModel = buildingsVm,
            openOrdersViewModel = openOrdersVm,
            completedOrdersViewModel = completedVm,
            reviewItemsViewModel = reviewItemsVm,
            selectedScreen = selectedScreen,
            false,
        )
        // The status is appended only when present and non-blank: status "SENT" gives "Zapisano:
        // co dalej • SENT", while null or "  " gives the bare "Zapisano: co dalej".
        Toast.makeText(
            context,
            mailResponse?.status?.takeIf { it.isNotBlank() }?.let { "Zapisano: co dalej • $it" }
                ?: "Zapisano: co dalej",
            Toast.LENGTH_SHORT,
        ).show()
    }.onFailure { throwable ->
        Toast.makeText(
            context,
            throwable.message ?: "Nie udało się zapisać opcji co dalej",
            Toast.LENGTH_SHORT,
        ).show()
    }
}
