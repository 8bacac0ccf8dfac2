/*
 * Lays out the order-detail actions as one horizontally scrolling row of buttons and decides from
 * the constructor values which buttons appear. Boolean flags gate the start-work,
 * issue-notes/assets and building-details buttons. A null geoportal or delete callback hides that
 * button. Back, correspondence and feedback are always shown. Buttons only forward clicks to the
 * given lambdas, so every effect of a click lives with the caller.
 */
package pl.elnelor.mobile.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Horizontally scrollable row of actions shown inside the order details card. */
internal class OpenOrderDetailsActionsRow(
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
     * Buttons always come in the same left-to-right order. Start and back are filled Buttons and
     * the rest are outlined.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        // horizontalScroll lets the buttons run past the card width instead of being squeezed. The
        // remembered scroll state keeps the scroll position across recompositions. Padding comes
        // after the scroll in the chain, so it pads the scrolling content. Buttons are spaced 8dp
        // apart.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // When the order cannot be started, the button is left out completely rather than
            // shown disabled.
            if (canStartOrderWork) {
                // Starting is disabled while this order is already the active work order
                Button(onClick = onStartOrderWork, enabled = !isActiveWorkOrder) {
                    // The label follows the enabled state. If isActiveWorkOrder is true, the
                    // button reads "Work in progress" and cannot be clicked. If it is false, the
                    // button reads "Start work".
                    Text(if (isActiveWorkOrder) "Work in progress" else "Start work")
                }
            }
            // Checking the private val for null lets Kotlin smart-cast it to () -> Unit for
            // onClick. A null callback means no geoportal button.
            if (onOpenGeoportal != null) {
                OutlinedButton(onClick = onOpenGeoportal) {
                    Text("Geoportal")
                }
            }
            // Back has no condition and is present in every configuration.
            Button(onClick = onBack) {
                Text("Back")
            }
            // As with geoportal, the delete button exists only when a callback is supplied.
            if (onDeleteOrder != null) {
                OutlinedButton(onClick = onDeleteOrder) {
                    Text("Delete order")
                }
            }
            // One flag gates two buttons: issue notes and building assets appear or vanish
            // together, though each has its own callback.
            if (canOpenBuildingIssueNotes) {
                OutlinedButton(onClick = onOpenBuildingIssueNotes) {
                    Text("Issue notes")
                }
                OutlinedButton(onClick = onOpenBuildingAssets) {
                    Text("Building assets")
                }
            }
            // Building details has its own flag, independent of the issue-notes flag.
            if (canOpenFullBuildingDetails) {
                OutlinedButton(onClick = onOpenFullBuildingDetails) {
                    Text("Building details")
                }
            }
            // Correspondence and feedback have no condition and always close the row.
            OutlinedButton(onClick = onOpenCorrespondence) {
                Text("Correspondence")
            }
            OutlinedButton(onClick = onFeedbackRequest) {
                Text("Send feedback")
            }
        }
    }
}
