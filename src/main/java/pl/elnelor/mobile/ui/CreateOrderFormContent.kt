/*
 * Shows the building step of the order-creation form. If a building is selected and the form is
 * not in edit mode, it shows a read-only summary of that building. Otherwise it shows street and
 * building-number inputs, a status line and a list of suggested buildings. Every edit goes out
 * through onChange as a copy of CreateOrderState. The caller owns three MutableState flags, and
 * this code passes them to beginBuildingFilterEdit when the user edits and to
 * confirmBuildingSelection when the user picks a building.
 */
package pl.elnelor.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pl.elnelor.mobile.data.BuildingItem

/**
 * A null selectedCreateOrderBuilding means the summary is never shown. The buildings list only
 * controls whether the suggestions toggle is enabled. addressSuggestions is displayed exactly as
 * given, with no filtering here, and addressSuggestionQuery only decides whether that list is
 * visible.
 */
@Composable
internal fun CreateOrderFormContent(
    selectedCreateOrderBuilding: BuildingItem?,
    confirmedBuildingAddress: MutableState<String?>,
    editBuildingSelection: MutableState<Boolean>,
    showBuildingSuggestions: MutableState<Boolean>,
    state: CreateOrderState,
    onChange: (CreateOrderState) -> Unit,
    onDictationRequest: (TechnicianInputField) -> Unit,
    buildingsLoading: Boolean,
    buildingsError: String?,
    buildings: List<BuildingItem>,
    addressSuggestionQuery: String,
    addressSuggestions: List<BuildingItem>
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Budynek", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
        // The input branch also runs when a building is selected but editBuildingSelection is
        // true. In that case the status line below shows the selected building's emergency label.
        if (!editBuildingSelection.value && selectedCreateOrderBuilding != null) {
            Text(
                selectedCreateOrderBuilding.address,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )
            // Keeps only the non-blank fields, in order manager, branch, customName. For example,
            // manager "A", branch "" and customName "B" give "A • B". If all three are blank the
            // result is an empty string, which the check below hides.
            val buildingMeta = listOf(
                selectedCreateOrderBuilding.manager.takeIf { it.isNotBlank() },
                selectedCreateOrderBuilding.branch.takeIf { it.isNotBlank() },
                selectedCreateOrderBuilding.customName.takeIf { it.isNotBlank() }
            )
                .filterNotNull()
                .joinToString(" • ")
            if (buildingMeta.isNotBlank()) {
                Text(
                    buildingMeta,
                    color = Color(0xFF5F6C66),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Text(
                buildingEmergencyCreateOrderLabel(selectedCreateOrderBuilding),
                color = Color(0xFF245C3A),
                style = MaterialTheme.typography.bodySmall
            )
            // The change button makes the same beginBuildingFilterEdit call that typing in the
            // street or number fields makes.
            TextButton(
                onClick = {
                    beginBuildingFilterEdit(confirmedBuildingAddress, editBuildingSelection, showBuildingSuggestions)
                },
                contentPadding = PaddingValues(0.dp),
                content = { Text("Zmień budynek") }
            )
        } else {
            Text(
                "Wybierz lub dopisz budynek, a potem przejdź dalej do zlecenia.",
                style = MaterialTheme.typography.bodySmall
            )
            // Each keystroke calls beginBuildingFilterEdit before emitting state. The combined
            // address is rebuilt from the new street, the current building and local numbers, and
            // the previous address.
            VoiceEnabledTextField(
                        value = state.street,
                        onValueChange = { street ->
                            beginBuildingFilterEdit(confirmedBuildingAddress, editBuildingSelection, showBuildingSuggestions)
                            onChange(
                                state.copy(
                                    street = street,
                                    address = buildCreateOrderAddress(street, state.buildingNumber, state.localNumber, state.address)
                                )
                            )
                        },
                        label = "Ulica",
                        onMicClick = { onDictationRequest(TechnicianInputField.ADMIN_ADDRESS) }
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // This field mirrors the street field, passing the new building number
                        // with the current street. The form has no local-number input, so
                        // state.localNumber only changes when a suggestion is picked.
                        OutlinedTextField(
                            value = state.buildingNumber,
                            onValueChange = { buildingNumber ->
                                beginBuildingFilterEdit(confirmedBuildingAddress, editBuildingSelection, showBuildingSuggestions)
                                onChange(
                                    state.copy(
                                        buildingNumber = buildingNumber,
                                        address = buildCreateOrderAddress(state.street, buildingNumber, state.localNumber, state.address)
                                    )
                                )
                            },
                            modifier = Modifier.weight(1f),
                            label = { Text("Nr budynku") }
                        )
                        // The button only flips visibility. It is disabled when no buildings are
                        // loaded, but suggestions still appear whenever the query is non-blank.
                        OutlinedButton(
                            onClick = { showBuildingSuggestions.value = !showBuildingSuggestions.value },
                            modifier = Modifier.align(Alignment.CenterVertically),
                            enabled = buildings.isNotEmpty(),
                            content = { Text(if (showBuildingSuggestions.value) "Zamknij" else "Podpowiedzi") }
                        )
                    }
                    // Branch order sets priority: loading beats error, and error beats the
                    // selected-building label. For example, while loading with an error present,
                    // the loading text is shown, yet it is coloured with the error colour because
                    // that colour depends only on buildingsError being non-null.
                    Text(
                        when {
                            buildingsLoading -> "Ładuję budynki..."
                            buildingsError != null -> buildingsError
                            selectedCreateOrderBuilding != null -> {
                                buildingEmergencyCreateOrderLabel(selectedCreateOrderBuilding)
                            }

                            buildings.isEmpty() -> "Brak pobranej listy budynków."
                            else -> "Możesz wybrać budynek z kartoteki albo wpisać adres ręcznie."
                        },
                        color = if (buildingsError != null) MaterialTheme.colorScheme.error else Color(0xFF5F6C66),
                        style = MaterialTheme.typography.bodySmall
                    )
                    // The suggestion list opens when there is a non-blank query or when the user
                    // has toggled it open manually.
                    if (addressSuggestionQuery.isNotBlank() || showBuildingSuggestions.value) {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            addressSuggestions.forEach { building ->
                                val parts = parseUiAddressParts(building.address)
                                // Picking a building copies its address as-is. Street and building
                                // number come from the parsed address. A blank parsed local number
                                // keeps the current one, and a blank manager falls back to
                                // customName. The state is emitted before confirmBuildingSelection
                                // receives the flags and the building.
                                TextButton(
                                    onClick = {
                                        onChange(
                                            state.copy(
                                                address = building.address,
                                                street = parts.street,
                                                buildingNumber = parts.buildingNumber,
                                                localNumber = parts.localNumber.ifBlank { state.localNumber },
                                                managerName = building.manager.ifBlank { building.customName }
                                            )
                                        )
                                        confirmBuildingSelection(confirmedBuildingAddress = confirmedBuildingAddress, editBuildingSelection = editBuildingSelection, showBuildingSuggestions = showBuildingSuggestions, building = building)
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    content = { BuildingSuggestionContent(building) }
                                )
                            }
                            // This message also appears when the list was opened with the toggle
                            // and a blank query, as long as addressSuggestions is empty.
                            if (addressSuggestions.isEmpty()) {
                                Text(
                                    "Brak dopasowania w kartotece. Możesz dopisać adres i zarządcę ręcznie.",
                                    color = Color(0xFF5F6C66),
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
        }
    }
}
