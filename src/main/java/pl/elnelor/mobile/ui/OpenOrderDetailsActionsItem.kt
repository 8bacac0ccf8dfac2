/*
 * Wraps the order-detail action buttons in a full-width card so they can sit as one entry of a
 * lazy list. Each invoke builds an OpenOrderDetailsActionsRow from the same thirteen constructor
 * values, passed through unchanged, and runs it inside the card's content with the card's column
 * scope. The item holds no state of its own.
 */
package pl.elnelor.mobile.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** List item holding the card with the order detail actions. */
internal class OpenOrderDetailsActionsItem(
    private val canStartOrderWork: Boolean,
    private val isActiveWorkOrder: Boolean,
    private val onStartOrderWork: () -> Unit,
    private val onOpenGeoportal: (() -> Unit)?,
    private val onBack: () -> Unit,
    private val onDeleteOrder: (() -> Unit)?,
    private val canOpenBuildingIssueNotes: Boolean,
    private val onOpenBuildingIssueNotes: () -> Unit,
    private val onOpenBuildingAssets: () -> Unit,
    private val canOpenFullBuildingDetails: Boolean,
    private val onOpenFullBuildingDetails: () -> Unit,
    private val onOpenCorrespondence: () -> Unit,
    private val onFeedbackRequest: () -> Unit,
) {
    /**
     * Meant to be called from a lazy list's item block with its LazyItemScope.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The container color is a fixed Color built from a packed Long, so this card does not
        // take the Material theme's default card color. The other card colors stay at their
        // defaults.
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = Color(4293457385L)
            )
        ) {
            // A new row object is built on each recomposition and invoked at once with this, the
            // Card content's ColumnScope. Arguments are passed by position, and many neighbours
            // share a type (Boolean or () -> Unit), so a swapped pair would still compile.
            OpenOrderDetailsActionsRow(
                canStartOrderWork,
                isActiveWorkOrder,
                onStartOrderWork,
                onOpenGeoportal,
                onBack,
                onDeleteOrder,
                canOpenBuildingIssueNotes,
                onOpenBuildingIssueNotes,
                onOpenBuildingAssets,
                canOpenFullBuildingDetails,
                onOpenFullBuildingDetails,
                onOpenCorrespondence,
                onFeedbackRequest,
            )(this)
        }
    }
}
