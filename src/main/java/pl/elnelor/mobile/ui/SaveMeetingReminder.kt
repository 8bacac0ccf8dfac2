/*
 * Saves a reminder on behalf of the UI. The database and backend work runs on the IO dispatcher,
 * and its outcome decides what follows on the caller's context. On success it may schedule a
 * device notification, reloads the screen's view models and shows a confirming toast. On failure
 * it only shows a toast with the error text.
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
import pl.elnelor.mobile.notifications.ReminderScheduler

@Suppress("LongParameterList")
internal suspend fun saveMeetingReminder(
    repository: LocalDatabaseRepository,
    item: OpenOrderItem,
    scheduledAt: String,
    reminder: String,
    backendRepository: BackendRepository,
    currentUser: DemoUser,
    reminderTriggerAtMillis: Long?,
    context: Context,
    buildingsVm: BuildingsViewModel,
    openOrdersVm: OpenOrdersViewModel,
    completedVm: CompletedOrdersViewModel,
    reviewItemsVm: ReviewItemsViewModel,
    selectedScreen: MutableState<HomeScreen>,
) {
    runCatching {
        // Keeps blocking database and network calls off the caller's thread, and the callbacks
        // below run after this returns, so the toasts are shown from the caller's context.
        withContext(Dispatchers.IO) {
            persistMeetingReminder(
                repository = repository,
                item = item,
                scheduledAt = scheduledAt,
                reminder = reminder,
                backendRepository = backendRepository,
                currentUser = currentUser,
            )
        }
    }.onSuccess {
        // A null trigger time saves the reminder without scheduling a notification, and scheduling
        // happens only after the save succeeded; the scheduler receives the application context
        // rather than the screen's context.
        reminderTriggerAtMillis?.let { triggerAtMillis ->
            ReminderScheduler.schedule(
                context.applicationContext,
                buildScheduledReminder(item, triggerAtMillis, reminder)
            )
        }
        reloadVisibleData(
            buildingsViewModel = buildingsVm,
            openOrdersViewModel = openOrdersVm,
            completedOrdersViewModel = completedVm,
            reviewItemsViewModel = reviewItemsVm,
            selectedScreen = selectedScreen,
            false,
        )
        // The message tells whether a notification was also scheduled; on failure the exception's
        // own message is preferred over the fixed fallback.
        Toast.makeText(
            context,
            if (reminderTriggerAtMillis != null) {
                "Zapisano i zaplanowano przypomnienie"
            } else {
                "Zapisano przypomnienie do zlecenia"
            },
            Toast.LENGTH_SHORT,
        ).show()
    }.onFailure { throwable ->
        Toast.makeText(
            context,
            throwable.message ?: "Nie udało się zapisać przypomnienia",
            Toast.LENGTH_SHORT,
        ).show()
    }
}
