package pl.elnelor.mobile.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.SelectedReviewAttachment
import pl.elnelor.mobile.data.WaterMeterOcrSuggestion
import pl.elnelor.mobile.data.WaterMeterProtocolRecord
import pl.elnelor.mobile.data.WaterMeterVisionFormValues
import pl.elnelor.mobile.data.applyWaterMeterVisionSuggestions

/** Photos sent to one vision draft at most. */
private const val WATER_METER_VISION_BATCH_SIZE = 4

/**
 * The protocol's primary button: creates the draft when there is none, sends the photos not sent
 * yet, asks for a vision draft per batch of sent photos and fills the blank fields from it.
 */
internal class WaterMeterProtocolPrimaryAction(
    private val scope: CoroutineScope,
    private val photoSlotsState: MutableState<List<WaterMeterPhotoSlot>>,
    private val errorMessageState: MutableState<String?>,
    private val savingState: MutableState<Boolean>,
    private val progressState: MutableState<Float>,
    private val uploadResultsState: MutableState<List<String>>,
    private val visionSuggestionsState: MutableState<List<WaterMeterOcrSuggestion>>,
    private val conflictSuggestionsState: MutableState<List<WaterMeterOcrSuggestion>>,
    private val visionStatusState: MutableState<String?>,
    private val statusMessageState: MutableState<String?>,
    private val createdProtocolIdState: MutableState<String>,
    private val backendRepository: BackendRepository,
    private val requesterLogin: String,
    private val requesterRole: String,
    private val draftIdempotencyKeyState: MutableState<String>,
    private val uploadedPhotoUrisState: MutableState<Set<String>>,
    private val context: Context,
    private val uploadedPhotoIdsState: MutableState<Map<String, String>>,
    private val visionDraftIdsState: MutableState<List<String>>,
    private val oldSerialState: MutableState<String>,
    private val oldManufactureDateState: MutableState<String>,
    private val oldWaterTypeState: MutableState<String>,
    private val oldSealNumberState: MutableState<String>,
    private val newSerialState: MutableState<String>,
    private val newWaterTypeState: MutableState<String>,
    private val newSealNumberState: MutableState<String>,
    private val appliedSuggestionsState: MutableState<List<WaterMeterOcrSuggestion>>,
) : () -> Unit {
    override fun invoke() {
        if (photoSlotsState.value.isEmpty()) {
            errorMessageState.value = "Dodaj co najmniej jedno zdjęcie wodomierza."
            return
        }
        savingState.value = true
        errorMessageState.value = null
        progressState.value = 0.05f
        scope.launch {
            try {
                if (createdProtocolIdState.value.isBlank()) {
                    statusMessageState.value = "Tworzę szkic protokołu..."
                    createdProtocolIdState.value = withContext(Dispatchers.IO) {
                        createWaterMeterProtocolDraft(backendRepository, requesterLogin, requesterRole, draftIdempotencyKeyState)
                    }.protocolId
                }
                val protocolId = createdProtocolIdState.value
                val pendingPhotos = photoSlotsState.value.filterNot { it.attachment.uri.toString() in uploadedPhotoUrisState.value }
                withContext(Dispatchers.IO) {
                    uploadWaterMeterPhotos(pendingPhotos, backendRepository, context, requesterLogin, requesterRole, protocolId, statusMessageState, draftIdempotencyKeyState, scope, progressState, uploadedPhotoUrisState, uploadedPhotoIdsState, uploadResultsState)
                }
                progressState.value = 0.70f
                // The batch key follows its photos, so asking again for the same photos gets the same draft.
                val visionBatches = photoSlotsState.value
                    .mapNotNull { slot -> uploadedPhotoIdsState.value[slot.id]?.let { slot to it } }
                    .chunked(WATER_METER_VISION_BATCH_SIZE)
                val suggestions = mutableListOf<WaterMeterOcrSuggestion>()
                visionBatches.forEachIndexed { batchIndex, batch ->
                    announceVisionBatch(batchIndex, visionBatches, statusMessageState)
                    val photoIds = batch.map { it.second }
                    val draft = withContext(Dispatchers.IO) {
                        requestWaterMeterVisionDraft(backendRepository, requesterLogin, requesterRole, protocolId, photoIds,
                            UUID.nameUUIDFromBytes("$protocolId:${photoIds.joinToString(",")}".toByteArray()))
                    }
                    visionDraftIdsState.value = (visionDraftIdsState.value + draft.visionDraftId).distinct()
                    suggestions += draft.suggestions
                    progressState.value = 0.70f + 0.30f * (batchIndex + 1) / visionBatches.size
                }
                val result = applyWaterMeterVisionSuggestions(
                    WaterMeterVisionFormValues(oldSerialState.value, oldManufactureDateState.value, oldWaterTypeState.value,
                        oldSealNumberState.value, newSerialState.value, newWaterTypeState.value, newSealNumberState.value),
                    suggestions,
                )
                oldSerialState.value = result.values.oldMeterSerial
                oldManufactureDateState.value = result.values.oldMeterProductionDate
                oldWaterTypeState.value = result.values.oldWaterType
                oldSealNumberState.value = result.values.oldSealNumbers
                newSerialState.value = result.values.newMeterSerial
                newWaterTypeState.value = result.values.newWaterType
                newSealNumberState.value = result.values.newSealNumber
                appliedSuggestionsState.value = appliedSuggestionsState.value + result.appliedSuggestions
                visionSuggestionsState.value = result.visibleSuggestions.distinctBy { it.id }
                conflictSuggestionsState.value = result.conflictSuggestions
                visionStatusState.value = result.statusMessage()
                statusMessageState.value = "Zdjęcia wysłane: ${uploadedPhotoIdsState.value.size}."
                progressState.value = 1f
            } catch (error: Exception) {
                errorMessageState.value = error.message ?: "Nie udało się wysłać zdjęć protokołu."
                progressState.value = 0f
            } finally {
                savingState.value = false
            }
        }
    }
}

/**
 * Finalizes the drafted protocol with the fields as typed, shows its record first in the history
 * and keeps its PDF; the next protocol then starts from a new draft with new keys.
 */
internal fun finalizeProtocol(
    scope: CoroutineScope,
    createdProtocolIdState: MutableState<String>,
    errorMessageState: MutableState<String?>,
    buildingAddressState: MutableState<String>,
    buildingIdState: MutableState<String>,
    unitNumberState: MutableState<String>,
    protocolDateState: MutableState<String>,
    oldSerialState: MutableState<String>,
    oldManufactureDateState: MutableState<String>,
    oldSealNumberState: MutableState<String>,
    newSerialState: MutableState<String>,
    newSealNumberState: MutableState<String>,
    savingState: MutableState<Boolean>,
    progressState: MutableState<Float>,
    statusMessageState: MutableState<String?>,
    context: Context,
    backendRepository: BackendRepository,
    requesterLogin: String,
    requesterRole: String,
    finalizeIdempotencyKeyState: MutableState<String>,
    oldWaterTypeState: MutableState<String>,
    newWaterTypeState: MutableState<String>,
    historyState: MutableState<List<WaterMeterProtocolRecord>>,
    draftIdempotencyKeyState: MutableState<String>,
    uploadedPhotoUrisState: MutableState<Set<String>>,
    uploadedPhotoIdsState: MutableState<Map<String, String>>,
) {
    savingState.value = true
    errorMessageState.value = null
    statusMessageState.value = "Zapisuję protokół..."
    progressState.value = 0.2f
    scope.launch {
        try {
            val response = withContext(Dispatchers.IO) {
                submitWaterMeterProtocol(backendRepository, requesterLogin, requesterRole, createdProtocolIdState, finalizeIdempotencyKeyState, buildingIdState, protocolDateState, buildingAddressState, unitNumberState, oldSerialState, oldManufactureDateState, oldWaterTypeState, oldSealNumberState, newSerialState, newWaterTypeState, newSealNumberState)
            }
            progressState.value = 0.6f
            val record = withContext(Dispatchers.IO) { loadWaterMeterProtocolRecord(backendRepository, requesterLogin, requesterRole, response) }
            historyState.value = listOf(record) + historyState.value.filterNot { it.protocolId == record.protocolId }
            createdProtocolIdState.value = ""
            draftIdempotencyKeyState.value = UUID.randomUUID().toString()
            finalizeIdempotencyKeyState.value = UUID.randomUUID().toString()
            uploadedPhotoUrisState.value = emptySet()
            uploadedPhotoIdsState.value = emptyMap()
            progressState.value = 0f
            saveWaterMeterProtocolPdf(backendRepository, requesterLogin, requesterRole, context, record.protocolId, response.pdfDownloadUrl, statusMessageState, errorMessageState)
        } catch (error: Exception) {
            errorMessageState.value = error.message ?: "Nie udało się zapisać protokołu."
            progressState.value = 0f
        } finally {
            savingState.value = false
        }
    }
}

/** Fetches a protocol's PDF into the cache folder protocol_files and says where it lies. */
internal suspend fun saveWaterMeterProtocolPdf(
    backendRepository: BackendRepository,
    requesterLogin: String,
    requesterRole: String,
    context: Context,
    protocolId: String,
    pdfUrl: String,
    statusMessageState: MutableState<String?>,
    errorMessageState: MutableState<String?>,
): File? = try {
    val file = withContext(Dispatchers.IO) {
        WriteProtocolCacheFile(context, "protokol-$protocolId.pdf", fetchWaterMeterProtocolFile(backendRepository, requesterLogin, requesterRole, pdfUrl))
    }
    statusMessageState.value = "Protokół $protocolId zapisany, PDF: ${file.name}"
    file
} catch (error: Exception) {
    errorMessageState.value = error.message ?: "Nie udało się pobrać PDF protokołu."
    null
}

/** A picked photo as the upload needs it: its name, exact size and type from the content resolver. */
internal fun selectedProtocolPhoto(context: Context, uri: Uri): SelectedReviewAttachment {
    val resolver = context.contentResolver
    val named = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst() && !cursor.isNull(1)) cursor.getString(0) to cursor.getLong(1) else null
    }
    val name = named?.first ?: uri.lastPathSegment.orEmpty().ifBlank { "zdjecie.jpg" }
    val size = named?.second ?: resolver.openInputStream(uri)?.use { input -> input.readBytes().size.toLong() } ?: 0L
    return SelectedReviewAttachment(uri, name, size, resolver.getType(uri))
}
