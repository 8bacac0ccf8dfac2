/*
 * Saves a technician's note for an open order and then updates the screen state to match the
 * outcome. Selected attachments are uploaded first and merged with those already uploaded, and the
 * result is built into the technician payload. That payload is submitted to the backend, and a
 * derived sync payload is written to the local database and to the backend on the IO dispatcher.
 * The outcome is then logged, recorded as user activity and triggers a refresh. Finally it is
 * written into technicianNoteState, and on full success the draft and the order selection are
 * cleared.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.CompletedOrderItem
import pl.elnelor.mobile.data.FeedbackItem
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.ReviewItem
import pl.elnelor.mobile.data.TechnicianNotePayload
import pl.elnelor.mobile.data.local.LocalDatabaseRepository

/**
 * Reads the note from noteSnapshot, but writes progress and results into technicianNoteState. A
 * full success is a result with neither localSaveError nor submittedOrderSyncError set. Any thrown
 * exception ends in the failure branch, which leaves the order selected.
 */
internal suspend fun saveTechnicianNote(
    noteSnapshot: TechnicianNoteState,
    context: Context,
    backendRepository: BackendRepository,
    currentOrder: OpenOrderItem,
    currentUser: DemoUser,
    technicianNoteState: MutableState<TechnicianNoteState>,
    isAutoApprovedByAdmin: Boolean,
    localDatabaseRepository: LocalDatabaseRepository,
    canBypassTechnicianRequirements: Boolean,
    touchTraceLogger: TouchTraceLogger,
    formDraftStore: FormDraftStore,
    appScope: CoroutineScope,
    syntheticTestMode: Boolean,
    serverAccessEnabled: Boolean,
    buildingsViewModel: BuildingsViewModel,
    openOrdersViewModel: OpenOrdersViewModel,
    completedOrdersViewModel: CompletedOrdersViewModel,
    reviewItemsViewModel: ReviewItemsViewModel,
    approvalFeedbackItems: MutableState<List<FeedbackItem>>,
    selectedBuilding: MutableState<BuildingItem?>,
    buildingHistoryFilter: MutableState<String>,
    showBuildingPhoneSearchDialog: MutableState<Boolean>,
    selectedOpenOrderId: MutableState<String?>,
    selectedOpenOrder: MutableState<OpenOrderItem?>,
    selectedCompletedOrderId: MutableState<String?>,
    selectedCompletedOrder: MutableState<CompletedOrderItem?>,
    selectedReviewItem: MutableState<ReviewItem?>,
    selectedBuildingReviewAddress: MutableState<String?>,
    showBuildingIssueNotes: MutableState<Boolean>,
    showAssignOrderDialog: MutableState<Boolean>,
    buildingContactsState: MutableState<BuildingContactsState>,
    buildingIssueNotesState: MutableState<BuildingIssueNotesState>,
    buildingAssetsState: MutableState<BuildingAssetsState>,
    buildingReviewState: MutableState<BuildingIssueReviewState>,
    selectedScreen: MutableState<HomeScreen>,
    feedbackChatState: MutableState<FeedbackChatState>
) {
    // Exceptions from the upload, payload building or submitTechnicianNote land in onFailure.
    // Persistence problems that are reported through the returned result's error fields are
    // handled in onSuccess as warnings.
    runCatching {
        // Important: attachments must be uploaded before we persist the final technician payload.
        val freshlyUploadedAttachments = noteSnapshot.selectedAttachments.ifEmpty { emptyList() }.let { selectedAttachments ->
            if (selectedAttachments.isEmpty()) {
                // With nothing selected, no upload call is made and the list of new uploads is
                // empty.
                emptyList()
            } else {
                // The callback copies each progress and status update into technicianNoteState, so
                // the UI follows the upload while this function suspends.
                uploadSelectedAttachments(
                    context,
                    backendRepository,
                    currentOrder.id,
                    currentUser.displayName,
                    currentUser.role.label,
                    selectedAttachments
                ) { progress, status ->
                    technicianNoteState.value = technicianNoteState.value.copy(
                        uploadProgress = progress,
                        uploadStatus = status
                    )
                }
            }
        }
        // distinctBy keeps the first entry for each key, so an earlier upload wins over a fresh
        // one with the same key. The key is relativePath, or storedName when relativePath is
        // blank. For example, an old and a new entry both with path "a/x.jpg" collapse to the old
        // one.
        val uploadedAttachments = (noteSnapshot.uploadedAttachments + freshlyUploadedAttachments).distinctBy {
            it.relativePath.ifBlank { it.storedName }
        }
        // Progress is shown as 1f when there is at least one attachment, otherwise it is hidden.
        // The merged list is stored so that later steps and retries can see it.
        technicianNoteState.value = technicianNoteState.value.copy(
            uploadProgress = if (uploadedAttachments.isEmpty()) null else 1f,
            uploadStatus = "Zapisuję notatkę...",
            uploadedAttachments = uploadedAttachments
        )

        // Arguments are positional, so their order must match TechnicianNotePayload's constructor.
        // Photo info combines the note's own text with the merged attachment list.
        val payload = TechnicianNotePayload(
            currentOrder.id,
            currentOrder.address,
            currentUser.displayName,
            currentUser.role.label,
            noteSnapshot.workingTime,
            noteSnapshot.material,
            noteSnapshot.findings,
            noteSnapshot.workDone,
            noteSnapshot.cashCollected,
            noteSnapshot.invoiceData,
            buildPhotosInfoForSave(noteSnapshot.photosInfo, uploadedAttachments)
        )
        // Built from the same payload, so the local and remote submitted-order records match what
        // was submitted.
        val syncPayload = buildSubmittedOrderSyncPayload(
            currentOrder = currentOrder,
            technicianPayload = payload,
            currentUser = currentUser
        )

        withContext(Dispatchers.IO) {
            // Submission comes first. If it throws, neither submitted-order write below runs.
            val savedOnce = backendRepository.submitTechnicianNote(payload)
            // The local record's status depends on isAutoApprovedByAdmin: temporarily approved
            // versus awaiting admin approval.
            persistLocalSnapshotBestEffort {
                localDatabaseRepository.upsertSubmittedOrder(
                    payload = syncPayload,
                    status = if (isAutoApprovedByAdmin) "ZATWIERDZONE_CZASOWO" else "DO_ZATWIERDZENIA_ADMINA",
                    acceptedByTechnicianName = currentUser.displayName
                )
            }
            persistSubmittedOrderBestEffort {
                backendRepository.upsertSubmittedOrder(syncPayload)
            }
            // The value of this block, and therefore the result in onSuccess, is what
            // submitTechnicianNote returned.
            savedOnce
        }
    }.onSuccess { result ->
        touchTraceLogger.logFlow(
            screen = "OPEN_ORDER_DETAILS",
            what = "saveTechnicianNote",
            withWhat = currentOrder.id,
            why = "wysłanie notatki technika do review/sqlite",
            result = when {
                // A local save error takes precedence over a sync error, so only one of them
                // appears in the label.
                result.localSaveError != null -> "partial:${result.localSaveError}"
                result.submittedOrderSyncError != null -> "partial:${result.submittedOrderSyncError}"
                else -> "success"
            }
        )
        // The activity label uses the same precedence as the trace log above.
        recordCurrentUserActivity(currentUser, appScope, syntheticTestMode,
            localDatabaseRepository,
            backendRepository,
            screenCode = "OPEN_ORDER_DETAILS",
            actionType = "save_technician_note",
            targetLabel = currentOrder.id,
            filterLabel = currentOrder.address,
            resultLabel = when {
                result.localSaveError != null -> "partial:${result.localSaveError}"
                result.submittedOrderSyncError != null -> "partial:${result.submittedOrderSyncError}"
                else -> "success"
            }
        )
        // A refresh is requested even when a persistence warning exists. The last two flags are
        // positional, so keep their order.
        requestRefresh(
            serverAccessEnabled,
            buildingsViewModel,
            openOrdersViewModel,
            completedOrdersViewModel,
            reviewItemsViewModel,
            approvalFeedbackItems,
            selectedBuilding,
            buildingHistoryFilter,
            showBuildingPhoneSearchDialog,
            selectedOpenOrderId,
            selectedOpenOrder,
            selectedCompletedOrderId,
            selectedCompletedOrder,
            selectedReviewItem,
            selectedBuildingReviewAddress,
            showBuildingIssueNotes,
            showAssignOrderDialog,
            buildingContactsState,
            buildingIssueNotesState,
            buildingAssetsState,
            buildingReviewState,
            syntheticTestMode,
            appScope,
            selectedScreen,
            currentUser,
            backendRepository,
            feedbackChatState,
            true,
            false
        )
        // Uses the same precedence as the labels: the local error first, then the sync error.
        val persistenceWarning = result.localSaveError ?: result.submittedOrderSyncError
        technicianNoteState.value = technicianNoteState.value.copy(
            saving = false,
            saveMessage = when {
                // A warning suppresses the success message and is shown as saveError instead.
                persistenceWarning != null -> null
                // The wording depends on canBypassTechnicianRequirements. The review path is
                // appended only when it is not blank.
                canBypassTechnicianRequirements -> if (result.reviewPath.isBlank()) {
                    "Zapisano i przekazano dalej"
                } else {
                    "Zapisano i przekazano dalej: ${result.reviewPath}"
                }
                else -> if (result.reviewPath.isBlank()) {
                    "Zatwierdzono czasowo i wysłano do weryfikacji administratora"
                } else {
                    "Zatwierdzono czasowo i wysłano do weryfikacji: ${result.reviewPath}"
                }
            },
            saveError = persistenceWarning,
            selectedAttachments = if (persistenceWarning != null) {
                // Attachments are read from the current state, not the snapshot, and are kept when
                // there is a warning. They are cleared only on full success.
                technicianNoteState.value.selectedAttachments
            } else {
                emptyList()
            },
            uploadProgress = null,
            uploadStatus = null
        )
        // The warning is never null inside this branch, so the fallback text is not used. The
        // order stays selected.
        if (persistenceWarning != null) {
            Toast.makeText(
                context,
                "Nie zamykam zlecenia: ${persistenceWarning ?: "błąd synchronizacji"}",
                Toast.LENGTH_LONG
            ).show()
        } else {
            // The draft, the open order selection and the assign dialog are reset only after a
            // full success.
            formDraftStore.clearTechnicianNote()
            Toast.makeText(context, "Zlecenie zakończone i wysłane do zatwierdzenia", Toast.LENGTH_SHORT).show()
            selectedOpenOrderId.value = null
            selectedOpenOrder.value = null
            showAssignOrderDialog.value = false
        }
    }.onFailure { throwable ->
        touchTraceLogger.logFlow(
            screen = "OPEN_ORDER_DETAILS",
            what = "saveTechnicianNote",
            withWhat = currentOrder.id,
            why = "wysłanie notatki technika do review/sqlite",
            result = "failed:${throwable.message ?: "error"}"
        )
        // The failure is recorded with the same screen and action codes as a success. The label
        // uses the exception message, or "error" when there is none.
        recordCurrentUserActivity(currentUser, appScope, syntheticTestMode,
            localDatabaseRepository,
            backendRepository,
            screenCode = "OPEN_ORDER_DETAILS",
            actionType = "save_technician_note",
            targetLabel = currentOrder.id,
            filterLabel = currentOrder.address,
            resultLabel = "failed:${throwable.message ?: "error"}"
        )
        // Upload indicators and the message are cleared, and the error shows the exception message
        // or a fallback. The uploadedAttachments written before the failure remain in state.
        technicianNoteState.value = technicianNoteState.value.copy(
            saving = false,
            uploadProgress = null,
            uploadStatus = null,
            saveMessage = null,
            saveError = throwable.message ?: "Nie udało się zapisać notatki"
        )
    }
}
