/*
 * Renders the full-width primary button of the water meter protocol list as a lazy-list item. It
 * builds a WaterMeterProtocolPrimaryAction from the captured states, repository, context and
 * requester identity, keeps it across recompositions with remember, and hands it to the button as
 * its click handler. savingState decides whether the button is enabled and is also passed to
 * WaterMeterProtocolButtonLabel, so whatever sets that flag controls both the button's
 * availability and its label.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.WaterMeterOcrSuggestion

/**
 * The fields hold the MutableState objects themselves, not their current values. The action and
 * the label therefore read and write the same state instances this item was constructed with.
 */
internal class WaterMeterProtocolPrimaryButtonItem(
    private val scope: CoroutineScope,
    private val createdProtocolIdState: MutableState<String>,
    private val backendRepository: BackendRepository,
    private val requesterLogin: String,
    private val requesterRole: String,
    private val draftIdempotencyKeyState: MutableState<String>,
    private val context: Context,
    private val oldSerialState: MutableState<String>,
    private val oldManufactureDateState: MutableState<String>,
    private val oldWaterTypeState: MutableState<String>,
    private val oldSealNumberState: MutableState<String>,
    private val newSerialState: MutableState<String>,
    private val newWaterTypeState: MutableState<String>,
    private val newSealNumberState: MutableState<String>,
    private val savingState: MutableState<Boolean>,
    private val photoSlotsState: MutableState<List<WaterMeterPhotoSlot>>,
    private val errorMessageState: MutableState<String?>,
    private val progressState: MutableState<Float>,
    private val uploadResultsState: MutableState<List<String>>,
    private val visionSuggestionsState: MutableState<List<WaterMeterOcrSuggestion>>,
    private val conflictSuggestionsState: MutableState<List<WaterMeterOcrSuggestion>>,
    private val visionStatusState: MutableState<String?>,
    private val statusMessageState: MutableState<String?>,
    private val uploadedPhotoUrisState: MutableState<Set<String>>,
    private val uploadedPhotoIdsState: MutableState<Map<String, String>>,
    private val visionDraftIdsState: MutableState<List<String>>,
    private val appliedSuggestionsState: MutableState<List<WaterMeterOcrSuggestion>>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Reading savingState.value during composition subscribes this item to it, so the button
        // recomposes and switches enabled whenever the flag changes.
        val buttonEnabled = !savingState.value
        // The action is only re-created when one of these keys changes.
        val primaryAction = remember(scope, createdProtocolIdState, backendRepository, requesterLogin, requesterRole, draftIdempotencyKeyState, context, oldSerialState, oldManufactureDateState, oldWaterTypeState, oldSealNumberState, newSerialState, newWaterTypeState, newSealNumberState) {
            // This argument order differs from this class's constructor order, and several
            // neighbouring parameters share a type. It has to match
            // WaterMeterProtocolPrimaryAction's parameter list position by position.
            WaterMeterProtocolPrimaryAction(scope, photoSlotsState, errorMessageState, savingState, progressState, uploadResultsState, visionSuggestionsState, conflictSuggestionsState, visionStatusState, statusMessageState, createdProtocolIdState, backendRepository, requesterLogin, requesterRole, draftIdempotencyKeyState, uploadedPhotoUrisState, context, uploadedPhotoIdsState, visionDraftIdsState, oldSerialState, oldManufactureDateState, oldWaterTypeState, oldSealNumberState, newSerialState, newWaterTypeState, newSealNumberState, appliedSuggestionsState)
        }
        // primaryAction is passed straight in as onClick, so WaterMeterProtocolPrimaryAction must
        // be usable as a () -> Unit. The label receives the state object rather than its value, so
        // it reads the flag itself.
        Button(onClick = primaryAction, modifier = Modifier.fillMaxWidth(), enabled = buttonEnabled) { WaterMeterProtocolButtonLabel(savingState) }
    }
}
