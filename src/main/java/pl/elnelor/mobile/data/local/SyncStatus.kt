/*
 * Tracks sync state; defaults mean not syncing, with no success time or error.
 */
package pl.elnelor.mobile.data.local

data class SyncStatus(
    val isSyncing: Boolean = false,
    val lastSuccessfulSyncAtMillis: Long? = null,
    val lastError: String? = null,
)
