/*
 * Deletes a batch of review items from the local database by file name, then switches to the main
 * dispatcher to either reload the list and report the count or show an error toast.
 */
package pl.elnelor.mobile.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import pl.elnelor.mobile.data.ReviewItem
import pl.elnelor.mobile.data.local.LocalDatabaseRepository

suspend fun deleteReviewItems(
    itemsToDelete: List<ReviewItem>,
    localDatabaseRepository: LocalDatabaseRepository,
    reviewItemsViewModel: ReviewItemsViewModel,
    context: Context,
    selectedReviewItem: MutableState<ReviewItem?>
) {
    // If a delete call throws, counting stops there and only the error toast is shown; items
    // deleted before the failure stay deleted.
    runCatching {
        // Only calls that return true are counted, so three items where one call returns false
        // report 2.
        itemsToDelete.count { item ->
            localDatabaseRepository.deleteReviewItemByFileName(item.fileName)
        }
    }.onSuccess { deletedCount ->
        withContext(Dispatchers.Main) {
            reloadReviewItemsAfterDelete(
                reviewItemsViewModel = reviewItemsViewModel,
                context = context,
                deletedCount = deletedCount,
                selectedReviewItem = selectedReviewItem
            )
        }
    }.onFailure { error ->
        withContext(Dispatchers.Main) {
            showDeleteErrorToast(
                context = context,
                throwable = error
            )
        }
    }
}
