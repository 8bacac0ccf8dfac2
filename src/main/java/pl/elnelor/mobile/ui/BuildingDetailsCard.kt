/*
 * Shows one building as a detail card titled with its address, or a fixed fallback text when the
 * address is blank, with one line for each non-blank optional field.
 */
package pl.elnelor.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import pl.elnelor.mobile.data.BuildingItem

@Composable
internal fun LazyItemScope.BuildingDetailsCard(
    building: BuildingItem
) {
    // listOfNotNull drops the null entries, so blank fields leave no empty lines and the order
    // stays manager, branch, name, emergency service, notes; if every field is blank, the list is
    // empty.
    DetailCard(
        building.address.ifBlank { "Brak adresu" },
        listOfNotNull(
            (if (building.manager.isBlank()) null else "Zarz\u0105dca: ${building.manager}"),
            (if (building.branch.isBlank()) null else "Oddzia\u0142: ${building.branch}"),
            (if (building.customName.isBlank()) null else "Nazwa: ${building.customName}"),
            (if (building.emergencyOperator.isBlank()) null else "Pogotowie: ${building.emergencyOperator}"),
            (if (building.notes.isBlank()) null else "Uwagi: ${building.notes}")
        )
    )
}
