/*
 * Renders the old-meter part of a protocol form inside a lazy list, binding four inputs to mutable
 * states the caller owns and shares through the constructor. Each edit writes the new value, then
 * replaces the shared suggestion list with a copy that drops every entry for that field's key.
 * Text fields receive the matching suggestion to display.
 */
package pl.elnelor.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import pl.elnelor.mobile.data.WaterMeterOcrSuggestion

internal class OldWaterMeterSection(
    private val oldSerial: MutableState<String>,
    private val oldManufactureDate: MutableState<String>,
    private val oldWaterType: MutableState<String>,
    private val oldSealNumber: MutableState<String>,
    private val appliedSuggestions: MutableState<List<WaterMeterOcrSuggestion>>,
) {
    // Editing a field by hand discards the OCR suggestion applied to that field.
    @Composable
    fun LazyItemScope.Content() {
        ProtocolSection("Stary wodomierz") {
            // If several suggestions share a key, lastOrNull passes the latest one: with two
            // "oldMeterSerial" entries, the second is shown.
            ProtocolTextField(oldSerial.value, {
                oldSerial.value = it
                // Assigning a new filtered list, rather than mutating it, is what changes the
                // state value so readers of it see the removal.
                appliedSuggestions.value = appliedSuggestions.value.filterNot { suggestion -> suggestion.field == "oldMeterSerial" }
            }, "Numer seryjny", appliedSuggestions.value.lastOrNull { it.field == "oldMeterSerial" })
            ProtocolTextField(oldManufactureDate.value, {
                oldManufactureDate.value = it
                appliedSuggestions.value = appliedSuggestions.value.filterNot { suggestion -> suggestion.field == "oldMeterProductionDate" }
            }, "Data produkcji", appliedSuggestions.value.lastOrNull { it.field == "oldMeterProductionDate" })
            // No suggestion is passed to the selector, yet its "oldWaterType" entries are still
            // cleared on change.
            WaterTypeSelector(oldWaterType.value, {
                oldWaterType.value = it
                appliedSuggestions.value = appliedSuggestions.value.filterNot { suggestion -> suggestion.field == "oldWaterType" }
            })
            ProtocolTextField(oldSealNumber.value, {
                oldSealNumber.value = it
                appliedSuggestions.value = appliedSuggestions.value.filterNot { suggestion -> suggestion.field == "oldSealNumber" }
            }, "Numery starych plomb", appliedSuggestions.value.lastOrNull { it.field == "oldSealNumber" })
        }
    }
}
