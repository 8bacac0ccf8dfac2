package pl.elnelor.mobile.ui

/**
 * Private to this file; ids is a set, so duplicate ids collapse.
 */
private data class OrderAlertQueueState(
    val key: String,
    val label: String,
    val ids: Set<String>,
)
