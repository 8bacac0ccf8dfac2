/*
 * Saves a technician's visit note twice, first to the local database and then to the backend as a
 * feedback note. Each attempt turns any failure into a message string instead of throwing. The
 * function throws only when both attempts fail. Otherwise its result carries the uploads it was
 * given plus both messages, where null means that save succeeded.
 */
package pl.elnelor.mobile.ui

import pl.elnelor.mobile.BuildConfig
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.FeedbackNotePayload
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.UploadedReviewAttachment
import pl.elnelor.mobile.data.local.LocalDatabaseRepository

internal fun saveVisitNoteAndFeedback(
    mergedUploads: List<UploadedReviewAttachment>,
    repository: LocalDatabaseRepository,
    item: OpenOrderItem,
    user: DemoUser,
    noteText: String,
    backendRepository: BackendRepository,
): SaveTechnicianVisitNoteResult {
    val localResult = runCatching {
        repository.saveTechnicianVisitNote(
            item.id,
            user.displayName,
            user.role.label,
            noteText,
        )
        // Null marks local success; a failure whose message is null or blank gets the fixed
        // fallback text.
        null
    }.getOrElse { error ->
        error.message.orEmpty().ifBlank { "Nie udało się zapisać notatki lokalnie" }
    }

    val serverResult = runCatching {
        // The context reference uses the order id, or the system id when the id is blank.
        backendRepository.saveFeedbackNote(
            FeedbackNotePayload(
                user.displayName,
                user.role.name,
                "Notatka z wizyty",
                buildOrderFeedbackContextRef(item.id.ifBlank { item.systemId }),
                noteText,
                BuildConfig.APP_VERSION_NAME,
            ),
        )
    }.fold(
        onSuccess = { null },
        onFailure = { error ->
            error.message.orEmpty().ifBlank { "Nie udało się wysłać notatki na serwer" }
        },
    )

    // Only a double failure escapes as an exception, with both messages joined by "; ".
    if (localResult != null && serverResult != null) {
        throw IllegalStateException("$localResult; $serverResult")
    }

    // At most one of the two messages is non-null here, so the caller can report a partial
    // failure.
    return SaveTechnicianVisitNoteResult(
        mergedUploads,
        localResult,
        serverResult,
    )
}
