package pl.elnelor.mobile.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import pl.elnelor.mobile.data.GuardedPdfPreview

/**
 * Every outcome resets pdfPreviewEntryId and infoMessage, so the busy state ends whether
 * verification or opening fails.
 */
private fun previewCorrespondencePdfResult(
    pdfResult: Result<GuardedPdfPreview>,
    correspondenceTimelineState: MutableState<OrderCorrespondenceTimelineUiState>,
    context: Context,
) {
    pdfResult
        .onSuccess { pdf ->
            correspondenceTimelineState.value = correspondenceTimelineState.value.copy(
                infoMessage = "Otwieranie zweryfikowanego PDF...",
            )
            // Opening can still throw after verification passed; runCatching turns that into an
            // error message instead of an exception.
            runCatching {
                openVerifiedCorrespondencePdf(
                    context = context,
                    fileName = pdf.fileName,
                    bytes = pdf.bytes,
                )
            }
                .onSuccess {
                    // errorMessage is left as it was on success.
                    correspondenceTimelineState.value = correspondenceTimelineState.value.copy(
                        pdfPreviewEntryId = "",
                        infoMessage = "",
                    )
                }
                .onFailure { throwable ->
                    correspondenceTimelineState.value = correspondenceTimelineState.value.copy(
                        pdfPreviewEntryId = "",
                        errorMessage = throwable.message ?: "Nie udało się otworzyć zweryfikowanego PDF",
                        infoMessage = "",
                    )
                }
        }
        .onFailure { throwable ->
            correspondenceTimelineState.value = correspondenceTimelineState.value.copy(
                pdfPreviewEntryId = "",
                errorMessage = throwable.message ?: "Nie udało się zweryfikować podglądu PDF",
                infoMessage = "",
            )
        }
}
