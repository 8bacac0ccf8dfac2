/*
 * Writes a diagnostics summary and its lines into two Compose states, the summary first and then
 * the lines.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState

internal fun diagnosticsSnapshotUpdate(
    summary: String,
    lines: List<String>,
    diagnosticsSummary: MutableState<String>,
    diagnosticsLines: MutableState<List<String>>,
) {
    diagnosticsSummary.value = summary
    diagnosticsLines.value = lines
}
