/*
 * Renders one feedback entry as a padded, vertically spaced stack of texts: author and role in
 * bold, then an optional timestamp, context line, note and attachment block. Each optional row
 * appears only when its string is non-blank, so empty fields leave no gap. Opening the attachment
 * is left to onOpenAttachment, which receives the download URL.
 */
package pl.elnelor.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pl.elnelor.mobile.data.FeedbackItem

internal class FeedbackItemCardContent(
    private val item: FeedbackItem,
    private val onOpenAttachment: (String) -> Unit
) {
    @Composable
    operator fun ColumnScope.invoke() {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("${item.submittedBy} (${item.submittedRole})", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                    if (item.savedAt.isNotBlank()) Text(item.savedAt, style = MaterialTheme.typography.bodySmall)
                    // Only the non-blank parts are joined with " • ", so a label of "Orders" with
                    // a blank ref shows just "Orders", while both together give "Orders • A12".
                    if (item.contextLabel.isNotBlank() || item.contextRef.isNotBlank()) Text(listOf(item.contextLabel, item.contextRef).filter { it.isNotBlank() }.joinToString(" • "), style = MaterialTheme.typography.bodySmall)
                    if (item.noteText.isNotBlank()) Text(item.noteText)
                    if (item.attachmentFileName.isNotBlank()) {
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text("Printscreen: ${item.attachmentFileName}", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                            // The file name shows even without a URL, but the open button appears
                            // only when there is one.
                            if (item.attachmentDownloadUrl.isNotBlank()) {
                                TextButton(onClick = { onOpenAttachment(item.attachmentDownloadUrl) }, contentPadding = PaddingValues(0.dp, 0.dp)) {
                                    Text("Otworz printscreen", style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                }
    }
}
