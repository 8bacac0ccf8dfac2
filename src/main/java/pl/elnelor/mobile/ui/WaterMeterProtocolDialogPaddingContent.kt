/*
 * Builds the scrollable body of the water meter protocol dialog as one lazy list: building
 * selection, old and new meter fields, photos, progress and messages, vision suggestions, conflict
 * review, the primary button, actions and protocol history. Every piece of screen state is a
 * MutableState owned by the caller; this class only keeps the references and hands the same
 * objects to each list item. Because several items get the same state objects (for example the
 * applied suggestions or the error message), a write made in one item recomposes every other item
 * that reads that state. Items appear in a fixed order, and some are added only while the state
 * they show is set.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.WaterMeterOcrSuggestion
import pl.elnelor.mobile.data.WaterMeterProtocolRecord

// Scrollable body of the water meter protocol dialog, laid out inside the scaffold padding.
internal class WaterMeterProtocolDialogPaddingContent(
    private val buildingAddressState: MutableState<String>,
    private val buildingIdState: MutableState<String>,
    private val availableBuildings: List<BuildingItem>,
    private val buildingSuggestions: List<BuildingItem>,
    private val unitNumberState: MutableState<String>,
    private val protocolDateState: MutableState<String>,
    private val oldSerialState: MutableState<String>,
    private val oldManufactureDateState: MutableState<String>,
    private val oldWaterTypeState: MutableState<String>,
    private val oldSealNumberState: MutableState<String>,
    private val newSerialState: MutableState<String>,
    private val newWaterTypeState: MutableState<String>,
    private val newSealNumberState: MutableState<String>,
    private val effectivePhotoLimit: Long,
    private val maxTotalPhotoBytes: Long,
    private val createdProtocolIdState: MutableState<String>,
    private val photoLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val scope: CoroutineScope,
    private val backendRepository: BackendRepository,
    private val requesterLogin: String,
    private val requesterRole: String,
    private val draftIdempotencyKeyState: MutableState<String>,
    private val context: Context,
    private val finalizeIdempotencyKeyState: MutableState<String>,
    private val appliedSuggestionsState: MutableState<List<WaterMeterOcrSuggestion>>,
    private val photoSlotsState: MutableState<List<WaterMeterPhotoSlot>>,
    private val savingState: MutableState<Boolean>,
    private val previewSlotIdState: MutableState<String?>,
    private val uploadedPhotoIdsState: MutableState<Map<String, String>>,
    private val progressState: MutableState<Float>,
    private val statusMessageState: MutableState<String?>,
    private val errorMessageState: MutableState<String?>,
    private val uploadResultsState: MutableState<List<String>>,
    private val visionStatusState: MutableState<String?>,
    private val visionSuggestionsState: MutableState<List<WaterMeterOcrSuggestion>>,
    private val conflictSuggestionsState: MutableState<List<WaterMeterOcrSuggestion>>,
    private val visionDraftIdsState: MutableState<List<String>>,
    private val reviewDialogVisibleState: MutableState<Boolean>,
    private val editingSuggestionIdState: MutableState<String?>,
    private val editingSuggestionValueState: MutableState<String>,
    private val uploadedPhotoUrisState: MutableState<Set<String>>,
    private val historyState: MutableState<List<WaterMeterProtocolRecord>>,
) {
    // Called by the enclosing layout with its content padding, for example
    // `content(innerPadding)`. Every state `.value` read inside the list builder below is read
    // during composition, so a change to any of them rebuilds the item list.
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // The scaffold padding goes on the modifier so the whole list sits inside the bars. The
        // 16.dp content padding is applied inside the scroll area, and each item is spaced 12.dp
        // from the next.
        val listModifier: Modifier = Modifier.fillMaxSize().padding(paddingValues)
        val listContentPadding: PaddingValues = PaddingValues(16.dp)
        val verticalArrangement: Arrangement.Vertical = Arrangement.spacedBy(12.dp)
        // These locals are plain aliases of the constructor fields. They hold the same
        // MutableState references, so a write through either name changes the same state the
        // caller owns.
        val address = buildingAddressState
        val selectedId = buildingIdState
        val orgBuildings = availableBuildings
        val suggestions = buildingSuggestions
        val unit = unitNumberState
        val date = protocolDateState
        val oldSerial = oldSerialState
        val oldProd = oldManufactureDateState
        val oldWater = oldWaterTypeState
        val oldSeal = oldSealNumberState
        val newSerial = newSerialState
        val newWater = newWaterTypeState
        val newSeal = newSealNumberState
        val photoLimit = effectivePhotoLimit
        val photoBytes = maxTotalPhotoBytes
        val protocolId = createdProtocolIdState
        val launcher = photoLauncher
        val coroutineScope = scope
        val repository = backendRepository
        val login = requesterLogin
        val role = requesterRole
        val idempotency = draftIdempotencyKeyState
        val ctx = context
        val finalize = finalizeIdempotencyKeyState
        val suggestionsApplied = appliedSuggestionsState
        val photoState = photoSlotsState
        val saving = savingState
        val previewSlot = previewSlotIdState
        val uploadedPhotos = uploadedPhotoIdsState
        val progress = progressState
        val statusMessage = statusMessageState
        val error = errorMessageState
        val uploadResults = uploadResultsState
        val visionStatus = visionStatusState
        val visionSuggestions = visionSuggestionsState
        val conflictSuggestions = conflictSuggestionsState
        val visionDrafts = visionDraftIdsState
        val reviewDialogVisible = reviewDialogVisibleState
        val editingId = editingSuggestionIdState
        val editingValue = editingSuggestionValueState
        val uploadedUris = uploadedPhotoUrisState
        val history = historyState
        // The order of the calls below is the on-screen order. Conditional items are decided each
        // time this builder runs, from the state values current at that moment.
        LazyColumn(
            modifier = listModifier,
            contentPadding = listContentPadding,
            verticalArrangement = verticalArrangement,
        ) {
            // Always the first row, and the only item here that gets the unit number and protocol
            // date apart from the actions row.
            item {
                BuildingSelectionItem(
                    selectedAddress = address,
                    selectedBuildingId = selectedId,
                    organizationBuildings = orgBuildings,
                    preparedBuildingSuggestions = suggestions,
                    unitNumberState = unit,
                    protocolDateState = date,
                )
            }
            item {
                // A new section object is built on every recomposition of this item, and its
                // Content is then called with that object as receiver. It shares
                // appliedSuggestions with the new-meter item below, so a suggestion applied in one
                // section is visible to the other.
                with(OldWaterMeterSection(
                    oldSerial = oldSerial,
                    oldManufactureDate = oldProd,
                    oldWaterType = oldWater,
                    oldSealNumber = oldSeal,
                    appliedSuggestions = suggestionsApplied,
                )) { Content() }
            }
            // Gets only the new meter fields plus the shared applied-suggestions list.
            item {
                ProtocolItemContent(
                    newSerialState = newSerial,
                    newWaterTypeState = newWater,
                    newSealNumberState = newSeal,
                    appliedSuggestionsState = suggestionsApplied,
                )
            }
            // The photo limit and total byte budget are passed through unchanged. The photo item
            // also reads the saving flag and the created protocol id from the same states the
            // button and actions rows write.
            item {
                PhotoItem(
                    photos = photoState,
                    photoLimit = photoLimit,
                    photoBytes = photoBytes,
                    launcher = launcher,
                    saving = saving,
                    protocolId = protocolId,
                    previewSlotId = previewSlot,
                    uploadedPhotoIds = uploadedPhotos,
                )
            }
            // The bar shows while saving, and also whenever progress stays above zero after saving
            // ends. For example, a finished save that leaves progress at 1f keeps the bar visible
            // until something resets progress to 0f.
            if (saving.value || progress.value > 0f) {
                item {
                    ProgressItem(progress.value)
                }
            }
            // Messages are captured when the list is built, not when the item is shown.
            val status = statusMessage.value
            // Only null hides the row. An empty string still adds an empty status item.
            if (status != null) {
                item {
                    StatusMessageItem(status)
                }
            }
            // Same capture rule as the status text. A non-null error adds the row even if it is
            // blank.
            val errorText = error.value
            if (errorText != null) {
                item {
                    ErrorMessageItem(errorText)
                }
            }
            // The row is added only when at least one upload result exists. It receives the list
            // as read now, not the state object.
            if (uploadResults.value.isNotEmpty()) {
                item {
                    UploadResultsItem(uploadResults.value)
                }
            }
            // The vision status row follows the same null check as the other message rows.
            val visionStatusText = visionStatus.value
            if (visionStatusText != null) {
                item {
                    VisionStatusItem(visionStatusText)
                }
            }
            // The summary row appears only for a non-empty suggestion list. The per-suggestion
            // rows further down are emitted regardless, and an empty list simply yields none.
            if (visionSuggestions.value.isNotEmpty()) {
                item {
                    VisionSuggestionsItem(
                        suggestions = visionSuggestions,
                        appliedSuggestionsState = suggestionsApplied,
                        conflictSuggestionsState = conflictSuggestions,
                    )
                }
            }
            // Always added. Whether it shows anything depends on the states it receives, such as
            // the protocol id, the saving flag, the draft ids and the dialog visibility.
            item {
                ConflictReviewItem(
                    createdProtocolIdState = protocolId,
                    isSavingState = saving,
                    visionDraftIdsState = visionDrafts,
                    reviewDialogVisibleState = reviewDialogVisible,
                )
            }
            // The list is captured once so that the number of rows and their keys come from a
            // single read. Keys must be unique within the LazyColumn, and two suggestions that
            // give the same key make the list throw. Keys also keep each row's item state tied to
            // its suggestion when entries are removed or reordered.
            val suggestionSnapshot = visionSuggestions.value
            items(suggestionSnapshot, key = VisionSuggestionKey) { visionSuggestion ->
                VisionSuggestionItem(
                    visionSuggestion = visionSuggestion,
                    oldSerialState = oldSerial,
                    oldManufactureDateState = oldProd,
                    oldWaterTypeState = oldWater,
                    oldSealNumberState = oldSeal,
                    newSerialState = newSerial,
                    newWaterTypeState = newWater,
                    newSealNumberState = newSeal,
                    editingSuggestionIdState = editingId,
                    editingSuggestionValueState = editingValue,
                    errorMessageState = error,
                    appliedSuggestionsState = suggestionsApplied,
                    visionSuggestionsState = visionSuggestions,
                )
            }
            // The item object is constructed and then invoked with `this`, the LazyItemScope of
            // this item. It gets the widest set of states, because it writes the saving flag,
            // progress, messages, uploads and vision results that the rows above display.
            item {
                WaterMeterProtocolPrimaryButtonItem(
                    scope = coroutineScope,
                    createdProtocolIdState = protocolId,
                    backendRepository = repository,
                    requesterLogin = login,
                    requesterRole = role,
                    draftIdempotencyKeyState = idempotency,
                    context = ctx,
                    oldSerialState = oldSerial,
                    oldManufactureDateState = oldProd,
                    oldWaterTypeState = oldWater,
                    oldSealNumberState = oldSeal,
                    newSerialState = newSerial,
                    newWaterTypeState = newWater,
                    newSealNumberState = newSeal,
                    savingState = saving,
                    photoSlotsState = photoState,
                    errorMessageState = error,
                    progressState = progress,
                    uploadResultsState = uploadResults,
                    visionSuggestionsState = visionSuggestions,
                    conflictSuggestionsState = conflictSuggestions,
                    visionStatusState = visionStatus,
                    statusMessageState = statusMessage,
                    uploadedPhotoUrisState = uploadedUris,
                    uploadedPhotoIdsState = uploadedPhotos,
                    visionDraftIdsState = visionDrafts,
                    appliedSuggestionsState = suggestionsApplied,
                )(this)
            }
            // This is the only item given the finalize idempotency key and the history state. It
            // also receives the draft key, which it shares with the primary button item.
            item {
                ActionsItem(
                    createdProtocolIdState = protocolId,
                    selectedAddress = address,
                    selectedBuildingId = selectedId,
                    unitNumberState = unit,
                    protocolDateState = date,
                    oldSerialState = oldSerial,
                    oldManufactureDateState = oldProd,
                    oldSealNumberState = oldSeal,
                    newSerialState = newSerial,
                    newSealNumberState = newSeal,
                    scope = coroutineScope,
                    backendRepository = repository,
                    requesterLogin = login,
                    requesterRole = role,
                    finalizeIdempotencyKeyState = finalize,
                    oldWaterTypeState = oldWater,
                    newWaterTypeState = newWater,
                    context = ctx,
                    draftIdempotencyKeyState = idempotency,
                    isSavingState = saving,
                    errorMessageState = error,
                    progressState = progress,
                    statusMessageState = statusMessage,
                    historyState = history,
                    uploadedPhotoUrisState = uploadedUris,
                    uploadedPhotoIdsState = uploadedPhotos,
                )
            }
            // The header is always present, so the history section keeps its heading even when it
            // holds no records.
            item {
                HistoryHeaderItem()
            }
            // The placeholder is added only for an empty history. It then takes the place of the
            // keyed rows below, which produce nothing for an empty list.
            if (history.value.isEmpty()) {
                item {
                    HistoryEmptyItem()
                }
            }
            // Captured once, like the suggestion list, and the same rule applies: HistoryKey must
            // yield a distinct key for each record, or the list fails. Each row gets the
            // repository, requester and message states, but not the history state itself.
            val historySnapshot = history.value
            items(historySnapshot, key = HistoryKey) { protocolRecord ->
                HistoryItemContent(
                    protocolRecord = protocolRecord,
                    scope = coroutineScope,
                    backendRepository = repository,
                    requesterLogin = login,
                    requesterRole = role,
                    context = ctx,
                    statusMessageState = statusMessage,
                    errorMessageState = error,
                )
            }
        }
    }
}
