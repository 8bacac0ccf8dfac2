/*
 * Renders the "Nowy wodomierz" section of a lazy-list item, binding the serial number, water type
 * and seal number fields to state objects that the caller owns. Any edit written here is visible
 * to the caller and to other readers of the same state.
 */
package pl.elnelor.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import pl.elnelor.mobile.data.WaterMeterOcrSuggestion

@Composable
fun LazyItemScope.ProtocolItemContent(
    newSerialState: MutableState<String>,
    newWaterTypeState: MutableState<String>,
    newSealNumberState: MutableState<String>,
    appliedSuggestionsState: MutableState<List<WaterMeterOcrSuggestion>>
) {
    // Delegating with `by` makes each assignment below write into the caller's MutableState, which
    // triggers recomposition wherever that state is read.
    var newSerial by newSerialState
    var newWaterType by newWaterTypeState
    var newSealNumber by newSealNumberState
    var appliedSuggestions by appliedSuggestionsState
    // Editing a field by hand drops the OCR suggestion applied to it
    ProtocolSection("Nowy wodomierz") {
        // If several applied suggestions share a field key, lastOrNull shows the most recent one;
        // if none match, the field gets null.
        ProtocolTextField(newSerial, { newSerial = it; appliedSuggestions = appliedSuggestions.filterNot { item -> item.field == "newMeterSerial" } }, "Numer seryjny", appliedSuggestions.lastOrNull { it.field == "newMeterSerial" })
        // The selector receives no suggestion, but an edit still clears any "newWaterType" entry.
        WaterTypeSelector(newWaterType) { newWaterType = it; appliedSuggestions = appliedSuggestions.filterNot { item -> item.field == "newWaterType" } }
        ProtocolTextField(newSealNumber, { newSealNumber = it; appliedSuggestions = appliedSuggestions.filterNot { item -> item.field == "newSealNumber" } }, "Numer nowej plomby", appliedSuggestions.lastOrNull { it.field == "newSealNumber" })
    }
}
