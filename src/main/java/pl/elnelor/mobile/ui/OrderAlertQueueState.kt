package pl.elnelor.mobile.ui

/**
 * ids is a set, so duplicate ids collapse.
 */
internal data class OrderAlertQueueState(
    val key: String,
    val label: String,
    val ids: Set<String>,
)
