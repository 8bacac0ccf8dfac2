package pl.elnelor.mobile.tracking

/**
 * Outcome of one sync of the tracking queue; message is shown to the worker as it is.
 */
data class SyncResult(
    val success: Boolean,
    val message: String,
)
