/*
 * Applies the result of fetching a verified PDF preview to the correspondence timeline state and,
 * on success, opens the PDF from its file name and bytes. A failed fetch or verification writes an
 * error, and so does a failed open. Each uses a fixed Polish message when the exception has no
 * message. On the success path the UI sees two updates: first a progress text in previewStatus
 * while opening, then the reset.
 */
package pl.elnelor.mobile.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import pl.elnelor.mobile.data.GuardedPdfPreview

/**
 * Every outcome resets busyItemKey and previewStatus, so the busy state ends whether
 * verification or opening fails.
 */
internal fun previewCorrespondencePdfResult(
    pdfResult: Result<GuardedPdfPreview>,
    correspondenceTimelineState: MutableState<OrderCorrespondenceTimelineUiState>,
    context: Context,
) {
    pdfResult
        .onSuccess { pdf ->
            correspondenceTimelineState.value = correspondenceTimelineState.value.copy(
                previewStatus = "Otwieranie zweryfikowanego PDF...",
            )
            // runCatching catches errors from opening, so they get their own message here and
            // never reach the outer onFailure, which fires only when pdfResult itself failed.
            runCatching {
                openVerifiedCorrespondencePdf(
                    context = context,
                    fileName = pdf.fileName,
                    bytes = pdf.bytes,
                )
            }
                .onSuccess {
                    // error is left as it was on success.
                    correspondenceTimelineState.value = correspondenceTimelineState.value.copy(
                        busyItemKey = "",
                        previewStatus = "",
                    )
                }
                .onFailure { throwable ->
                    correspondenceTimelineState.value = correspondenceTimelineState.value.copy(
                        busyItemKey = "",
                        error = throwable.message ?: "Nie udało się otworzyć zweryfikowanego PDF",
                        previewStatus = "",
                    )
                }
        }
        .onFailure { throwable ->
            correspondenceTimelineState.value = correspondenceTimelineState.value.copy(
                busyItemKey = "",
                error = throwable.message ?: "Nie udało się zweryfikować podglądu PDF",
                previewStatus = "",
            )
        }
}
