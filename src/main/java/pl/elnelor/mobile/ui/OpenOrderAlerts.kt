package pl.elnelor.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.elnelor.mobile.data.MobileConfig
import pl.elnelor.mobile.notifications.AppAlertNotifier

/**
 * While the app runs: the open orders are refreshed every autoRefreshIntervalMs when polling is on, and
 * open orders not seen before raise the new-order notification (an urgent one also the alarm signal).
 * The ids seen so far are the queue's; the first list only fills it.
 */
@Composable
internal fun OpenOrderAlerts(mobileConfig: MobileConfig, openOrdersViewModel: OpenOrdersViewModel) {
    val context = LocalContext.current.applicationContext
    LaunchedEffect(mobileConfig.pollingEnabled, mobileConfig.autoRefreshIntervalMs) {
        if (!mobileConfig.pollingEnabled) return@LaunchedEffect
        withContext(Dispatchers.Default) {
            while (true) {
                delay(mobileConfig.autoRefreshIntervalMs)
                openOrdersViewModel.refresh(force = true, showLoading = false)
            }
        }
    }
    LaunchedEffect(openOrdersViewModel) {
        var queue: OrderAlertQueueState? = null
        openOrdersViewModel.uiState.collect { state ->
            val fresh = queue?.let { seen -> state.items.filter { it.systemId !in seen.ids } }.orEmpty()
            when (fresh.size) {
                0 -> Unit
                1 -> AppAlertNotifier.showNewOpenOrder(context, 1, fresh[0].id, fresh[0].address, fresh[0].issueDescription)
                else -> AppAlertNotifier.showOrderQueueUpdate(context, fresh.size, "Nowe zlecenia: ${fresh.size}",
                    fresh.joinToString("\n") { "${it.id} · ${it.address}" }, queue!!.key)
            }
            if (fresh.any { OpenOrderPriorityLevel.of(it.priority) == OpenOrderPriorityLevel.URGENT }) {
                launch(Dispatchers.Default) { AppAlertNotifier.playUrgentOrderAlertSignal(context) }
            }
            if (state.items.isNotEmpty() || queue != null) {
                queue = OrderAlertQueueState("open-orders", mobileConfig.openOrdersTabLabel, queue?.ids.orEmpty() + state.items.map { it.systemId })
            }
        }
    }
}
