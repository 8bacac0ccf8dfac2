package pl.elnelor.mobile.ui

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.speech.RecognizerIntent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.CompletedOrderItem
import pl.elnelor.mobile.data.CreateOrderAudioIntakeState
import pl.elnelor.mobile.data.CreateOrderAudioPhase
import pl.elnelor.mobile.data.CreateOrderAudioSuggestionDecision
import pl.elnelor.mobile.data.MobileConfig
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.ReviewItem
import pl.elnelor.mobile.data.local.LocalDatabaseRepository
import pl.elnelor.mobile.ui.access.AccessMatrix
import pl.elnelor.mobile.ui.access.Feature

/** Android's speech recogniser: the prompt in, the first thing it heard out. */
internal object DictationContract : ActivityResultContract<String, String?>() {
    override fun createIntent(context: Context, input: String): Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pl-PL")
        .putExtra(RecognizerIntent.EXTRA_PROMPT, input)

    override fun parseResult(resultCode: Int, intent: Intent?): String? =
        intent.takeIf { resultCode == Activity.RESULT_OK }?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
}

private fun CreateOrderState.withDictation(field: TechnicianInputField, text: String): CreateOrderState = when (field) {
    TechnicianInputField.ADMIN_ADDRESS -> parseUiAddressParts(text).let { copy(street = it.street, buildingNumber = it.buildingNumber, address = text) }
    TechnicianInputField.ADMIN_SCOPE, TechnicianInputField.ADMIN_DESCRIPTION -> copy(acceptedScope = "$acceptedScope $text".trim())
    TechnicianInputField.ADMIN_NOTE -> copy(placeDescription = "$placeDescription $text".trim())
    TechnicianInputField.ADMIN_REPORTED_BY -> copy(reportedBy = text)
    TechnicianInputField.ADMIN_CONTACT_PHONE -> copy(contactPhone = mergeContactPhones(contactPhone, text))
    TechnicianInputField.ADMIN_PRICE -> copy(plannedPrice = text)
    TechnicianInputField.ADMIN_TERM -> copy(plannedDate = text)
    else -> this
}

/** Room at the end of a screen's scrolling content, so that the "Dodaj zgłoszenie" button over it covers none of it at full scroll. */
internal val CreateOrderButtonRoom = PaddingValues(bottom = 80.dp)

/**
 * Creating an order from the home shell: the button for the roles that may create orders and the
 * create-order dialog it opens, with its draft, the intake of a shared text, an SMS or the
 * clipboard, the recording of the order, the SMS picker and the phone of a unit.
 */
@Composable
internal fun CreateOrderDialogHost(
    currentUser: DemoUser,
    sharedOrderText: MutableState<String?>,
    appScope: CoroutineScope,
    backendRepository: BackendRepository,
    localDatabaseRepository: LocalDatabaseRepository,
    formDraftStore: FormDraftStore,
    mobileConfig: MobileConfig,
    isFieldTesterUser: Boolean,
    syntheticTestMode: Boolean,
    buildingsViewModel: BuildingsViewModel,
    openOrdersViewModel: OpenOrdersViewModel,
    completedOrdersViewModel: CompletedOrdersViewModel,
    reviewItemsViewModel: ReviewItemsViewModel,
    selectedScreen: MutableState<HomeScreen>,
    selectedBuilding: MutableState<BuildingItem?>,
    selectedOpenOrderId: MutableState<String?>,
    selectedOpenOrder: MutableState<OpenOrderItem?>,
    selectedCompletedOrderId: MutableState<String?>,
    selectedCompletedOrder: MutableState<CompletedOrderItem?>,
    selectedReviewItem: MutableState<ReviewItem?>,
) {
    val canCreateAdminOrder = AccessMatrix.can(currentUser.role, Feature.EDIT_ASSIGNMENT)
    val canCreateTechnicianOrder = AccessMatrix.can(currentUser.role, Feature.TECHNICIAN_FORM)
    if (!canCreateAdminOrder && !canCreateTechnicianOrder) return
    val context = LocalContext.current
    val simplifiedMode = !canCreateAdminOrder
    val relaxedForJacek = isFieldTesterUser
    val showCreateOrderDialog = remember { mutableStateOf(false) }
    val createOrderState = remember { mutableStateOf(formDraftStore.loadCreateOrder() ?: CreateOrderState()) }
    val showCreateOrderBuildingContactDialog = remember { mutableStateOf(false) }
    val createOrderBuildingContactState = remember { mutableStateOf(formDraftStore.loadCreateOrderBuildingContact() ?: CreateOrderBuildingContactState()) }
    val createOrderAudioState = remember { mutableStateOf(CreateOrderAudioIntakeState()) }
    val voiceIntakeRecorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val createOrderAudioRecorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val createOrderAudioPlayer = remember { mutableStateOf<MediaPlayer?>(null) }
    val smsPickerState = remember { mutableStateOf<SmsPickerState?>(null) }
    val showAdditionalSettings = remember { mutableStateOf(false) }
    val editBuildingSelection = remember { mutableStateOf(false) }
    val showBuildingSuggestions = remember { mutableStateOf(false) }
    val confirmedBuildingAddress = remember { mutableStateOf<String?>(null) }
    val buildingsState = buildingsViewModel.uiState.collectAsState().value
    DisposableEffect(Unit) { RecorderPlayerDisposable(voiceIntakeRecorder, createOrderAudioRecorder, createOrderAudioPlayer) }

    fun updateForm(state: CreateOrderState) {
        createOrderState.value = state
        formDraftStore.saveCreateOrder(state)
    }

    fun startIntake(text: String, sender: String, sourceType: String) {
        createOrderState.value = createOrderState.value.copy(saving = true, message = "Analizuję zgłoszenie…", error = null)
        appScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    startOrderIntakeFromSharedText(text, sender, backendRepository, currentUser, sourceType, text, localDatabaseRepository)
                }
            }
                .onSuccess { updateForm(applyOrderIntakeAiDraft(createOrderState.value, it)) }
                .onFailure { createOrderState.value = createOrderState.value.copy(saving = false, message = null, error = it.message ?: "Nie udało się odczytać zgłoszenia") }
        }
    }
    LaunchedEffect(sharedOrderText.value) {
        val text = sharedOrderText.value ?: return@LaunchedEffect
        sharedOrderText.value = null
        showCreateOrderDialog.value = true
        startIntake(text, "", "SHARE")
    }

    fun granted(permission: String) = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    fun loadSmsInbox() {
        smsPickerState.value = SmsPickerState(loading = true)
        appScope.launch {
            smsPickerState.value = runCatching { withContext(Dispatchers.IO) { openSmsPickerAfterPermission(context) } }
                .fold({ SmsPickerState(items = it) }, { SmsPickerState(error = it.message ?: "Nie udało się odczytać SMS") })
        }
    }
    val smsPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result[Manifest.permission.READ_SMS] == true) loadSmsInbox() else createOrderState.value = createOrderState.value.copy(error = "Brak zgody na odczyt SMS")
    }

    fun startAudioRecording() {
        val file = File(context.cacheDir, "order-audio-${System.currentTimeMillis()}.m4a")
        var created: MediaRecorder? = null
        runCatching {
            @Suppress("DEPRECATION")
            MediaRecorder().also { created = it }.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setMaxDuration((mobileConfig.maxOrderAudioDurationSeconds * 1000L).toInt())
                setMaxFileSize(mobileConfig.maxOrderAudioBytes)
                setOutputFile(file.path)
                prepare()
                start()
            }
        }.onSuccess { recorder ->
            createOrderAudioRecorder.value = recorder
            createOrderAudioState.value = CreateOrderAudioIntakeState(
                phase = CreateOrderAudioPhase.RECORDING,
                localFilePath = file.path,
                startedAtMillis = System.currentTimeMillis(),
                createIdempotencyKey = UUID.randomUUID().toString(),
                uploadIdempotencyKey = UUID.randomUUID().toString(),
                processIdempotencyKey = UUID.randomUUID().toString(),
            )
        }.onFailure {
            created?.release()
            createOrderAudioState.value = CreateOrderAudioIntakeState(phase = CreateOrderAudioPhase.ERROR, error = it.message ?: "Nie udało się włączyć nagrywania")
        }
    }
    val audioPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result[Manifest.permission.RECORD_AUDIO] == true) {
            startAudioRecording()
        } else {
            createOrderAudioState.value = createOrderAudioState.value.copy(error = "Brak zgody na nagrywanie")
        }
    }
    val onStartAudioRecording = {
        if (granted(Manifest.permission.RECORD_AUDIO)) startAudioRecording() else audioPermissionLauncher.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
    }
    val onStopAudioRecording = {
        val stopped = runCatching { createOrderAudioRecorder.value?.stop() }
        createOrderAudioRecorder.value?.release()
        createOrderAudioRecorder.value = null
        val snapshot = createOrderAudioState.value
        createOrderAudioState.value = snapshot.copy(
            phase = if (stopped.isSuccess) CreateOrderAudioPhase.READY_TO_SEND else CreateOrderAudioPhase.ERROR,
            durationMillis = System.currentTimeMillis() - snapshot.startedAtMillis,
            fileSizeBytes = File(snapshot.localFilePath).length(),
            error = stopped.exceptionOrNull()?.let { "Nagranie się nie zapisało" },
        )
    }
    val onPlayAudioRecording = {
        createOrderAudioPlayer.value?.release()
        createOrderAudioPlayer.value = null
        var created: MediaPlayer? = null
        runCatching {
            MediaPlayer().also { created = it }.apply {
                setDataSource(createOrderAudioState.value.localFilePath)
                setOnCompletionListener { player ->
                    player.release()
                    createOrderAudioPlayer.value = null
                    createOrderAudioState.value = createOrderAudioState.value.copy(playing = false)
                }
                prepare()
                start()
            }
        }
            .onSuccess { createOrderAudioPlayer.value = it; createOrderAudioState.value = createOrderAudioState.value.copy(playing = true) }
            .onFailure { created?.release(); createOrderAudioState.value = createOrderAudioState.value.copy(playing = false, error = it.message ?: "Nie udało się odtworzyć nagrania") }
        Unit
    }
    val onDeleteAudioRecording = {
        val snapshot = createOrderAudioState.value
        createOrderAudioPlayer.value?.release()
        createOrderAudioPlayer.value = null
        File(snapshot.localFilePath).delete()
        createOrderAudioState.value = CreateOrderAudioIntakeState()
        if (snapshot.draftId.isNotBlank()) {
            appScope.launch {
                runCatching { withContext(Dispatchers.IO) { deleteCreateOrderAudioDraft(backendRepository, currentUser, snapshot) } }
                    .onFailure { createOrderAudioState.value = createOrderAudioState.value.copy(error = it.message ?: "Nie udało się usunąć szkicu nagrania") }
            }
        }
    }
    val onSendAudioForRecognition = {
        val snapshot = createOrderAudioState.value
        val file = File(snapshot.localFilePath)
        createOrderAudioState.value = snapshot.copy(phase = CreateOrderAudioPhase.SENDING, uploadTotalBytes = file.length(), error = null)
        appScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    createOrderAudioRecognition(backendRepository, currentUser, snapshot, file, (snapshot.durationMillis + 999L) / 1000L, appScope, createOrderAudioState)
                }
            }.onSuccess { response ->
                val applied = autofillCreateOrderAudioSuggestions(createOrderState.value, response.candidates)
                updateForm(applied.state)
                createOrderAudioState.value = createOrderAudioState.value.copy(
                    phase = CreateOrderAudioPhase.NEEDS_REVIEW,
                    draftId = response.draftId,
                    transcript = response.rawTranscript,
                    suggestions = applied.suggestions,
                    message = "Rozpoznane pola: ${response.candidates.size}",
                )
            }.onFailure {
                createOrderAudioState.value = createOrderAudioState.value.copy(
                    phase = CreateOrderAudioPhase.READY_TO_SEND,
                    error = it.message?.takeIf(String::isNotBlank) ?: "Nie udało się wysłać nagrania",
                )
            }
        }
        Unit
    }
    fun decideAudioSuggestion(suggestionId: String, decision: CreateOrderAudioSuggestionDecision) {
        val applied = applyCreateOrderAudioSuggestion(createOrderState.value, createOrderAudioState.value.suggestions, suggestionId, decision)
        updateForm(applied.state)
        createOrderAudioState.value = createOrderAudioState.value.copy(suggestions = applied.suggestions)
    }
    val dictate = rememberDictation("Powiedz treść pola")

    val missingRequiredFields = createOrderMissingRequiredFields(createOrderState.value, simplifiedMode, relaxedForJacek)
    val onSave: (Boolean) -> Unit = { draftOnly ->
        val snapshot = createOrderState.value
        when {
            draftOnly -> {
                formDraftStore.saveCreateOrder(snapshot)
                showCreateOrderDialog.value = false
                Toast.makeText(context, "Zapisano szkic zgłoszenia", Toast.LENGTH_SHORT).show()
            }
            missingRequiredFields.isNotEmpty() -> createOrderState.value = snapshot.copy(error = "Uzupełnij: ${missingRequiredFields.joinToString(", ")}")
            else -> {
                createOrderState.value = snapshot.copy(saving = true, storageState = CreateOrderStorageState.SENDING, message = null, error = null)
                appScope.launch(Dispatchers.IO) {
                    createOrderSave(
                        localDatabaseRepository, buildCreateOrderAddress(snapshot.street, snapshot.buildingNumber, snapshot.localNumber, snapshot.address),
                        snapshot, relaxedForJacek, currentUser, canCreateTechnicianOrder, canCreateAdminOrder, backendRepository, syntheticTestMode,
                        context, formDraftStore, createOrderState, buildingsViewModel, openOrdersViewModel, completedOrdersViewModel,
                        reviewItemsViewModel, selectedScreen, showCreateOrderDialog, showCreateOrderBuildingContactDialog,
                        createOrderBuildingContactState, selectedBuilding, selectedOpenOrderId, selectedOpenOrder, selectedCompletedOrderId,
                        selectedCompletedOrder, selectedReviewItem,
                    )
                }
            }
        }
    }

    ExtendedFloatingActionButton(onClick = { showCreateOrderDialog.value = true }) {
        Icon(Icons.Default.Add, contentDescription = null)
        Text("Dodaj zgłoszenie")
    }
    if (showCreateOrderDialog.value) {
        // The building picker needs the buildings' dictionary, which only the Budynki screen loads otherwise.
        LaunchedEffect(Unit) { buildingsViewModel.preloadSessionDictionary() }
        val form = createOrderState.value
        val addressSuggestionQuery = buildCreateOrderAddress(form.street, form.buildingNumber, "", "")
        Dialog(
            onDismissRequest = { if (!createOrderState.value.saving) showCreateOrderDialog.value = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            CreateOrderDialogContent(
                simplifiedMode = simplifiedMode,
                onSave = onSave,
                state = form,
                missingRequiredFields = missingRequiredFields,
                onChange = ::updateForm,
                onDictationRequest = { field ->
                    dictate { text -> if (text.isNotBlank()) updateForm(createOrderState.value.withDictation(field, text)) }
                },
                onOpenLocalContactsDialog = {
                    createOrderBuildingContactState.value = createOrderBuildingContactState.value.copy(
                        localNumber = createOrderBuildingContactState.value.localNumber.ifBlank { form.localNumber }, message = null, error = null,
                    )
                    showCreateOrderBuildingContactDialog.value = true
                },
                audioState = createOrderAudioState.value,
                maxAudioBytes = mobileConfig.maxOrderAudioBytes,
                maxAudioDurationSeconds = mobileConfig.maxOrderAudioDurationSeconds,
                onStartAudioRecording = onStartAudioRecording,
                onStopAudioRecording = onStopAudioRecording,
                onPlayAudioRecording = onPlayAudioRecording,
                onRecordAudioAgain = {
                    File(createOrderAudioState.value.localFilePath).delete()
                    createOrderAudioState.value = CreateOrderAudioIntakeState()
                    onStartAudioRecording()
                },
                onDeleteAudioRecording = onDeleteAudioRecording,
                onSendAudioForRecognition = onSendAudioForRecognition,
                onAcceptAudioSuggestion = { decideAudioSuggestion(it, CreateOrderAudioSuggestionDecision.ACCEPTED) },
                onEditAudioSuggestion = { decideAudioSuggestion(it, CreateOrderAudioSuggestionDecision.EDITED) },
                onRejectAudioSuggestion = { decideAudioSuggestion(it, CreateOrderAudioSuggestionDecision.REJECTED) },
                relaxedForJacek = relaxedForJacek,
                selectedCreateOrderBuilding = buildingsState.buildings.firstOrNull { it.address == confirmedBuildingAddress.value },
                confirmedBuildingAddress = confirmedBuildingAddress,
                editBuildingSelection = editBuildingSelection,
                showBuildingSuggestions = showBuildingSuggestions,
                buildingsLoading = buildingsState.loading,
                buildingsError = buildingsState.error,
                buildings = buildingsState.buildings,
                addressSuggestionQuery = addressSuggestionQuery,
                addressSuggestions = buildingsState.buildings.filter { building ->
                    addressSuggestionQuery.split(' ').all { building.address.contains(it, ignoreCase = true) }
                }.take(20),
                onImportSmsText = {
                    if (granted(Manifest.permission.READ_SMS)) loadSmsInbox() else smsPermissionLauncher.launch(arrayOf(Manifest.permission.READ_SMS))
                },
                onImportClipboardText = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val text = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString().orEmpty().trim()
                    if (text.isBlank()) createOrderState.value = form.copy(error = "Schowek jest pusty") else startIntake(text, "", "CLIPBOARD")
                },
                showAdditionalSettings = showAdditionalSettings,
                onDismiss = { showCreateOrderDialog.value = false },
            )()
        }
    }

    smsPickerState.value?.let { picker ->
        AlertDialog(
            onDismissRequest = { smsPickerState.value = null },
            title = { Text("Wybierz SMS") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    if (picker.loading) Text("Wczytuję SMS…")
                    picker.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    if (!picker.loading && picker.error == null && picker.items.isEmpty()) Text("Brak SMS w skrzynce.")
                    picker.items.forEach { sms ->
                        TextButton(onClick = {
                            smsPickerState.value = null
                            startIntake(sms.body, sms.sender, "SMS")
                        }) { Text("${sms.sender}: ${sms.body}", maxLines = 3) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { smsPickerState.value = null }) { Text("Anuluj") } },
        )
    }

    if (showCreateOrderBuildingContactDialog.value) {
        val contact = createOrderBuildingContactState.value
        fun updateContact(state: CreateOrderBuildingContactState) {
            createOrderBuildingContactState.value = state
            formDraftStore.saveCreateOrderBuildingContact(state)
        }
        AlertDialog(
            onDismissRequest = { if (!contact.saving) showCreateOrderBuildingContactDialog.value = false },
            title = { Text("Telefon do lokalu") },
            text = {
                Column {
                    OutlinedTextField(contact.localNumber, { updateContact(contact.copy(localNumber = it)) }, label = { Text("Lokal") })
                    OutlinedTextField(contact.phoneNumber, { updateContact(contact.copy(phoneNumber = it)) }, label = { Text("Telefon") })
                    contact.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                Button(enabled = !contact.saving, onClick = {
                    val snapshot = contact.copy(saving = true, error = null)
                    val form = createOrderState.value
                    createOrderBuildingContactState.value = snapshot
                    appScope.launch(Dispatchers.IO) {
                        saveCreateOrderBuildingContact(
                            localDatabaseRepository, buildCreateOrderAddress(form.street, form.buildingNumber, "", form.address), snapshot, currentUser,
                            formDraftStore, showCreateOrderBuildingContactDialog, createOrderBuildingContactState, createOrderState, context,
                        )
                    }
                }) { Text("Zapisz") }
            },
            dismissButton = { TextButton(onClick = { showCreateOrderBuildingContactDialog.value = false }) { Text("Anuluj") } },
        )
    }
}
