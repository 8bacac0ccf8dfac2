/*
 * Lays out the water meter protocol screen as a Material 3 Scaffold with a top bar and a content
 * area, and keeps no state of its own. Every form field, photo, upload, OCR suggestion and history
 * value comes in as a MutableState owned by the caller. Each is handed on under a name ending in
 * State, so writes made inside the content land in the caller's state. The saving flag goes to
 * both the top bar and the content, so both use one shared value. Plain values such as the
 * building lists, photo limits, repository, scope and context pass through unchanged.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.WaterMeterOcrSuggestion
import pl.elnelor.mobile.data.WaterMeterProtocolRecord

/**
 * Each caller state arrives as its own parameter, so a new form field needs a new parameter here,
 * at the call site and in the forwarding below. Forwarded values keep their meaning and only the
 * argument names gain the State suffix. The photo launcher is passed on and not launched here.
 */
@Composable
fun WaterMeterProtocolScaffold(
    onDismiss: () -> Unit,
    saving: MutableState<Boolean>,
    buildingAddress: MutableState<String>,
    buildingId: MutableState<String>,
    availableBuildings: List<BuildingItem>,
    buildingSuggestions: List<BuildingItem>,
    unitNumber: MutableState<String>,
    protocolDate: MutableState<String>,
    oldSerial: MutableState<String>,
    oldManufactureDate: MutableState<String>,
    oldWaterType: MutableState<String>,
    oldSealNumber: MutableState<String>,
    newSerial: MutableState<String>,
    newWaterType: MutableState<String>,
    newSealNumber: MutableState<String>,
    effectivePhotoLimit: Long,
    maxTotalPhotoBytes: Long,
    createdProtocolId: MutableState<String>,
    photoLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    scope: CoroutineScope,
    backendRepository: BackendRepository,
    requesterLogin: String,
    requesterRole: String,
    draftIdempotencyKey: MutableState<String>,
    context: Context,
    finalizeIdempotencyKey: MutableState<String>,
    appliedSuggestions: MutableState<List<WaterMeterOcrSuggestion>>,
    photoSlots: MutableState<List<WaterMeterPhotoSlot>>,
    previewSlotId: MutableState<String?>,
    uploadedPhotoIds: MutableState<Map<String, String>>,
    progress: MutableState<Float>,
    statusMessage: MutableState<String?>,
    errorMessage: MutableState<String?>,
    uploadResults: MutableState<List<String>>,
    visionStatus: MutableState<String?>,
    visionSuggestions: MutableState<List<WaterMeterOcrSuggestion>>,
    conflictSuggestions: MutableState<List<WaterMeterOcrSuggestion>>,
    visionDraftIds: MutableState<List<String>>,
    reviewDialogVisible: MutableState<Boolean>,
    editingSuggestionId: MutableState<String?>,
    editingSuggestionValue: MutableState<String>,
    uploadedPhotoUris: MutableState<Set<String>>,
    history: MutableState<List<WaterMeterProtocolRecord>>
) {
    // WaterMeterProtocolDialogPaddingContent is called with the states, and the value it returns
    // is then invoked with the Scaffold's paddingValues. That padding carries the space taken by
    // the top bar, and the returned content receives it. Both calls sit inside the content lambda,
    // so they run again whenever the Scaffold recomposes its content.
    Scaffold(
        topBar = {
            WaterMeterProtocolTopBar(onDismiss = onDismiss, saving = saving)
        },
        content = { paddingValues: PaddingValues ->
            WaterMeterProtocolDialogPaddingContent(
                buildingAddressState = buildingAddress,
                buildingIdState = buildingId,
                availableBuildings = availableBuildings,
                buildingSuggestions = buildingSuggestions,
                unitNumberState = unitNumber,
                protocolDateState = protocolDate,
                oldSerialState = oldSerial,
                oldManufactureDateState = oldManufactureDate,
                oldWaterTypeState = oldWaterType,
                oldSealNumberState = oldSealNumber,
                newSerialState = newSerial,
                newWaterTypeState = newWaterType,
                newSealNumberState = newSealNumber,
                effectivePhotoLimit = effectivePhotoLimit,
                maxTotalPhotoBytes = maxTotalPhotoBytes,
                createdProtocolIdState = createdProtocolId,
                photoLauncher = photoLauncher,
                scope = scope,
                backendRepository = backendRepository,
                requesterLogin = requesterLogin,
                requesterRole = requesterRole,
                draftIdempotencyKeyState = draftIdempotencyKey,
                context = context,
                finalizeIdempotencyKeyState = finalizeIdempotencyKey,
                appliedSuggestionsState = appliedSuggestions,
                photoSlotsState = photoSlots,
                savingState = saving,
                previewSlotIdState = previewSlotId,
                uploadedPhotoIdsState = uploadedPhotoIds,
                progressState = progress,
                statusMessageState = statusMessage,
                errorMessageState = errorMessage,
                uploadResultsState = uploadResults,
                visionStatusState = visionStatus,
                visionSuggestionsState = visionSuggestions,
                conflictSuggestionsState = conflictSuggestions,
                visionDraftIdsState = visionDraftIds,
                reviewDialogVisibleState = reviewDialogVisible,
                editingSuggestionIdState = editingSuggestionId,
                editingSuggestionValueState = editingSuggestionValue,
                uploadedPhotoUrisState = uploadedPhotoUris,
                historyState = history
            )(paddingValues)
        }
    )
}
