package pl.elnelor.mobile.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import pl.elnelor.mobile.BuildConfig
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.FeedbackNotePayload

/**
 * Sends the feedback note. On success it closes the dialog and resets the form.
 */
internal suspend fun feedbackSaveCoroutine(
    backendRepository: BackendRepository,
    currentUser: DemoUser,
    snapshot: FeedbackNoteState,
    feedbackContext: MutableState<FeedbackContextState>,
    formDraftStore: FormDraftStore,
    context: Context,
    showFeedbackDialog: MutableState<Boolean>,
    feedbackState: MutableState<FeedbackNoteState>
) {
    val result = runCatching {
        backendRepository.saveFeedbackNote(
            FeedbackNotePayload(
                submittedBy = currentUser.displayName,
                submittedRole = currentUser.role.name,
                contextLabel = feedbackContext.value.contextLabel,
                contextRef = feedbackContext.value.contextRef,
                noteText = snapshot.noteText,
                appVersion = BuildConfig.APP_VERSION_NAME
            )
        )
    }

    withContext(Dispatchers.Main) {
        // The draft is cleared only after the server accepts the note, so a failed save keeps the
        // typed text. On failure saving is reset so the user can retry, with a fallback text
        // when the exception has no message.
        result.onSuccess {
            formDraftStore.clearFeedbackNote()
            showFeedbackDialog.value = false
            feedbackState.value = FeedbackNoteState()
            Toast.makeText(context, "Uwaga zapisana", Toast.LENGTH_SHORT).show()
        }.onFailure { throwable ->
            feedbackState.value = feedbackState.value.copy(
                saving = false,
                message = null,
                error = throwable.message ?: "Nie udało się zapisać uwagi"
            )
        }
    }
}
