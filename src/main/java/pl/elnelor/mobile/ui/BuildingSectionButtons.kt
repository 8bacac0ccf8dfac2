/*
 * Draws two equal-width buttons that switch the building details between the assets-and-contacts
 * section and the order history section. The button for the selected section is filled and the
 * other is outlined, so the current choice is visible. The caller holds the selection, passes it
 * in as selectedSection and gets changes through onSectionChange.
 */
package pl.elnelor.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.BuildingSectionButtons(
    selectedSection: BuildingDetailsSection,
    onSectionChange: (BuildingDetailsSection) -> Unit,
    onOpenBuildingAssets: () -> Unit
) {
    // weight(1f) on both buttons splits the row's width evenly, minus the 8 dp gap between them.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Choosing assets first sets the section and then calls onOpenBuildingAssets. It does this
        // on every tap, even when assets is already the selected section.
        if (selectedSection == BuildingDetailsSection.ASSETS) {
            Button(
                onClick = {
                    onSectionChange(BuildingDetailsSection.ASSETS)
                    onOpenBuildingAssets()
                },
                modifier = Modifier.weight(1f),
                content = {
                    Text(text = "Urządzenia i kontakty")
                }
            )
        } else {
            OutlinedButton(
                onClick = {
                    onSectionChange(BuildingDetailsSection.ASSETS)
                    onOpenBuildingAssets()
                },
                modifier = Modifier.weight(1f),
                content = {
                    Text(text = "Urządzenia i kontakty")
                }
            )
        }
        // Both branches use the same label and click; only the button style differs. Unlike the
        // assets button, choosing history only changes the section.
        if (selectedSection == BuildingDetailsSection.HISTORY) {
            Button(
                onClick = {
                    onSectionChange(BuildingDetailsSection.HISTORY)
                },
                modifier = Modifier.weight(1f),
                content = {
                    Text(text = "Historia zleceń")
                }
            )
        } else {
            OutlinedButton(
                onClick = {
                    onSectionChange(BuildingDetailsSection.HISTORY)
                },
                modifier = Modifier.weight(1f),
                content = {
                    Text(text = "Historia zleceń")
                }
            )
        }
    }
}
