package pl.elnelor.mobile.ui

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.LocalDate
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.auth.UserRole
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.MobileConfig
import pl.elnelor.mobile.data.WaterMeterOcrSuggestion
import pl.elnelor.mobile.data.WaterMeterProtocolRecord

/** Photos one protocol takes at most. */
private const val WATER_METER_PROTOCOL_PHOTO_LIMIT = 20L

/**
 * The water-meter protocol dialog with the state it owns: the form, the photos picked (photoLauncher),
 * the analysis, the history loaded on opening, the full preview of a photo and the review of the analysis.
 */
@Composable
fun WaterMeterProtocolDialog(
    onDismiss: () -> Unit,
    backendRepository: BackendRepository,
    currentUser: DemoUser,
    availableBuildings: List<BuildingItem>,
    buildingSuggestions: List<BuildingItem>,
    mobileConfig: MobileConfig,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val requesterLogin = currentUser.login
    val requesterRole = currentUser.role.name
    val saving = remember { mutableStateOf(false) }
    val buildingAddress = remember { mutableStateOf("") }
    val buildingId = remember { mutableStateOf("") }
    val unitNumber = remember { mutableStateOf("") }
    val protocolDate = remember { mutableStateOf(LocalDate.now().toString()) }
    val oldSerial = remember { mutableStateOf("") }
    val oldManufactureDate = remember { mutableStateOf("") }
    val oldWaterType = remember { mutableStateOf("") }
    val oldSealNumber = remember { mutableStateOf("") }
    val newSerial = remember { mutableStateOf("") }
    val newWaterType = remember { mutableStateOf("") }
    val newSealNumber = remember { mutableStateOf("") }
    val createdProtocolId = remember { mutableStateOf("") }
    val draftIdempotencyKey = remember { mutableStateOf(UUID.randomUUID().toString()) }
    val finalizeIdempotencyKey = remember { mutableStateOf(UUID.randomUUID().toString()) }
    val appliedSuggestions = remember { mutableStateOf(emptyList<WaterMeterOcrSuggestion>()) }
    val photoSlots = remember { mutableStateOf(emptyList<WaterMeterPhotoSlot>()) }
    val previewSlotId = remember { mutableStateOf<String?>(null) }
    val uploadedPhotoIds = remember { mutableStateOf(emptyMap<String, String>()) }
    val progress = remember { mutableStateOf(0f) }
    val statusMessage = remember { mutableStateOf<String?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val uploadResults = remember { mutableStateOf(emptyList<String>()) }
    val visionStatus = remember { mutableStateOf<String?>(null) }
    val visionSuggestions = remember { mutableStateOf(emptyList<WaterMeterOcrSuggestion>()) }
    val conflictSuggestions = remember { mutableStateOf(emptyList<WaterMeterOcrSuggestion>()) }
    val visionDraftIds = remember { mutableStateOf(emptyList<String>()) }
    val reviewDialogVisible = remember { mutableStateOf(false) }
    val editingSuggestionId = remember { mutableStateOf<String?>(null) }
    val editingSuggestionValue = remember { mutableStateOf("") }
    val uploadedPhotoUris = remember { mutableStateOf(emptySet<String>()) }
    val history = remember { mutableStateOf(emptyList<WaterMeterProtocolRecord>()) }
    val maxTotalPhotoBytes = mobileConfig.maxWaterMeterProtocolTotalBytes
    val photoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        val picked = uris.map { uri -> selectedProtocolPhoto(context, uri) }
            .map { attachment -> WaterMeterPhotoSlot(UUID.randomUUID().toString(), attachment.displayName, attachment) }
        val slots = (photoSlots.value + picked).take(WATER_METER_PROTOCOL_PHOTO_LIMIT.toInt())
        if (slots.sumOf { it.attachment.sizeBytes } > maxTotalPhotoBytes) {
            errorMessage.value = "Zdjęcia przekraczają łączny limit ${formatProtocolBytes(maxTotalPhotoBytes)}."
        } else {
            photoSlots.value = slots
        }
    }
    LaunchedEffect(Unit) {
        try {
            history.value = withContext(Dispatchers.IO) { backendRepository.getWaterMeterProtocolHistory(requesterLogin, requesterRole) }
        } catch (exception: Exception) {
            errorMessage.value = exception.message ?: "Nie udało się pobrać historii protokołów."
        }
    }
    Dialog(onDismissRequest = { if (!saving.value) onDismiss() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        WaterMeterProtocolScaffold(
            onDismiss = onDismiss,
            saving = saving,
            buildingAddress = buildingAddress,
            buildingId = buildingId,
            availableBuildings = availableBuildings,
            buildingSuggestions = buildingSuggestions,
            unitNumber = unitNumber,
            protocolDate = protocolDate,
            oldSerial = oldSerial,
            oldManufactureDate = oldManufactureDate,
            oldWaterType = oldWaterType,
            oldSealNumber = oldSealNumber,
            newSerial = newSerial,
            newWaterType = newWaterType,
            newSealNumber = newSealNumber,
            effectivePhotoLimit = WATER_METER_PROTOCOL_PHOTO_LIMIT,
            maxTotalPhotoBytes = maxTotalPhotoBytes,
            createdProtocolId = createdProtocolId,
            photoLauncher = photoLauncher,
            scope = scope,
            backendRepository = backendRepository,
            requesterLogin = requesterLogin,
            requesterRole = requesterRole,
            draftIdempotencyKey = draftIdempotencyKey,
            context = context,
            finalizeIdempotencyKey = finalizeIdempotencyKey,
            appliedSuggestions = appliedSuggestions,
            photoSlots = photoSlots,
            previewSlotId = previewSlotId,
            uploadedPhotoIds = uploadedPhotoIds,
            progress = progress,
            statusMessage = statusMessage,
            errorMessage = errorMessage,
            uploadResults = uploadResults,
            visionStatus = visionStatus,
            visionSuggestions = visionSuggestions,
            conflictSuggestions = conflictSuggestions,
            visionDraftIds = visionDraftIds,
            reviewDialogVisible = reviewDialogVisible,
            editingSuggestionId = editingSuggestionId,
            editingSuggestionValue = editingSuggestionValue,
            uploadedPhotoUris = uploadedPhotoUris,
            history = history,
        )
    }
    photoSlots.value.firstOrNull { it.id == previewSlotId.value }?.let { slot ->
        val bitmap = remember(slot.id) { mutableStateOf<Bitmap?>(null) }
        LaunchedEffect(slot.id) {
            bitmap.value = runCatching { withContext(Dispatchers.IO) { decodeProtocolPhoto(context, slot.attachment) } }.getOrNull()
        }
        Dialog(onDismissRequest = { previewSlotId.value = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(modifier = Modifier.fillMaxSize()) {
                ProtocolPhotoFullPreviewContent(slot.attachment, { previewSlotId.value = null }, bitmap)()
            }
        }
    }
    if (reviewDialogVisible.value && createdProtocolId.value.isNotBlank() && visionDraftIds.value.isNotEmpty()) {
        WaterMeterVisionReviewDialog(
            protocolId = createdProtocolId.value,
            visionDraftIds = visionDraftIds.value,
            backendRepository = backendRepository,
            requesterLogin = requesterLogin,
            requesterRole = requesterRole,
            canAnnotate = currentUser.role != UserRole.READ_ONLY && currentUser.role != UserRole.PENDING,
            onApproved = { fieldName, value ->
                when (fieldName) {
                    "oldMeterSerial" -> oldSerial.value = value
                    "oldMeterProductionDate" -> oldManufactureDate.value = value
                    "oldWaterType" -> oldWaterType.value = value.uppercase(Locale.ROOT)
                    "oldSealNumber" -> oldSealNumber.value = value
                    "newMeterSerial" -> newSerial.value = value
                    "newWaterType" -> newWaterType.value = value.uppercase(Locale.ROOT)
                    "newSealNumber" -> newSealNumber.value = value
                }
                // A reviewed value is no longer the analysis' own.
                appliedSuggestions.value = appliedSuggestions.value.filterNot { it.field == fieldName }
            },
            onDismiss = { reviewDialogVisible.value = false },
        )
    }
}
