/*
 * Clears the selected review item, reloads the list from local storage without a loading
 * indicator, and toasts the deleted count. Because it touches Compose state and shows a Toast, it
 * needs the main thread.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import pl.elnelor.mobile.data.ReviewItem

suspend fun reloadReviewItemsAfterDelete(
    reviewItemsViewModel: ReviewItemsViewModel,
    context: Context,
    deletedCount: Int,
    selectedReviewItem: MutableState<ReviewItem?>
) {
    selectedReviewItem.value = null
    reviewItemsViewModel.reloadFromLocal(showLoading = false)
    Toast.makeText(context, "Usunięto wpisy z kolejki: $deletedCount", Toast.LENGTH_SHORT).show()
}
