/*
 * Composes a padded block with a heading, an explanatory note and a horizontally scrollable row of
 * four buttons. Every button replaces the caller-owned tenantApprovalSmsDraft with the result of
 * item.buildTenantApprovalSmsDraft(). Anything reading that state recomposes with the new value.
 * The draft is built only at click time, never during composition.
 */
package pl.elnelor.mobile.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import pl.elnelor.mobile.data.OpenOrderItem

/**
 * The ColumnScope receiver means this can only be called from inside a column-scoped parent; the
 * body itself lays out its own Column.
 */
@Composable
fun ColumnScope.TenantApprovalSmsContent(
    tenantApprovalSmsDraft: MutableState<TenantApprovalSmsDraft?>,
    item: OpenOrderItem,
) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = "Zgoda SMS klienta",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "Opis do zapoznania pojawi się klientowi po wejściu w link z SMS. Pracownik przygotowuje treść przy zleceniu; akceptuje albo odrzuca klient.",
            color = Color(0xFF4F6258),
            style = MaterialTheme.typography.bodySmall,
        )
        // The remembered scroll state keeps the row's offset across recompositions and lets the
        // four buttons extend past the screen width instead of being squeezed.
        val rowModifier = Modifier.horizontalScroll(rememberScrollState())
        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Keying remember on both the state holder and the item rebuilds the lambda when
            // either changes, so a click never writes a draft built from a previous item.
            val onPrepareClick = remember(tenantApprovalSmsDraft, item) {
                {
                    // Whatever draft was there before, null or not, is overwritten.
                    tenantApprovalSmsDraft.value = item.buildTenantApprovalSmsDraft()
                    Unit
                }
            }
            Button(onClick = onPrepareClick) {
                Text("Przygotuj SMS")
            }
            // Keyed and built the same way as the prepare handler, so the preview click also
            // stores a fresh draft from the current item.
            val onPreviewClick = remember(tenantApprovalSmsDraft, item) {
                {
                    tenantApprovalSmsDraft.value = item.buildTenantApprovalSmsDraft()
                    Unit
                }
            }
            OutlinedButton(onClick = onPreviewClick) {
                // Limited to one line with an ellipsis so a long label cannot grow the button's
                // height within the Top-aligned row.
                Text("Podgląd", maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Also keyed on the state holder and the item; the click stores a newly built draft.
            val onCopyClick = remember(tenantApprovalSmsDraft, item) {
                {
                    tenantApprovalSmsDraft.value = item.buildTenantApprovalSmsDraft()
                    Unit
                }
            }
            OutlinedButton(onClick = onCopyClick) {
                Text("Skopiuj")
            }
            // Same keys as the other handlers; the click writes a freshly built draft into the
            // state.
            val onSendClick = remember(tenantApprovalSmsDraft, item) {
                {
                    tenantApprovalSmsDraft.value = item.buildTenantApprovalSmsDraft()
                    Unit
                }
            }
            OutlinedButton(onClick = onSendClick) {
                Text("Wyślij SMS")
            }
        }
    }
}
