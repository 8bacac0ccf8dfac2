/*
 * Full-width outlined button that opens the phone search dialog on every tap and, when needed,
 * also starts loading the building's assets.
 */
package pl.elnelor.mobile.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.BuildingPhoneSearchButton(
    onShowPhoneSearchDialogChange: (Boolean) -> Unit,
    state: BuildingAssetsState,
    onOpenBuildingAssets: () -> Unit
) {
    OutlinedButton(
        onClick = {
            onShowPhoneSearchDialogChange(
                true
            )
            // Load the building's assets when they are neither shown nor already loading.
            if (!state.visible && !state.loading) {
                // A tap while a load is running, or while the assets are already shown, only opens
                // the dialog and starts no second load.
                onOpenBuildingAssets()
            }
        },
        modifier = Modifier.fillMaxWidth(),
        content = {
            Text(text = "Wyszukaj telefon")
        }
    )
}
