/*
 * Renders a full preview of a chosen attachment: a header row with its display name and a close
 * button, above an area that shows the image. The bitmap is held in a shared MutableState, so
 * whoever owns that state decides what is shown. Until a bitmap is present, the area shows a
 * message that the preview could not be loaded.
 */
package pl.elnelor.mobile.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import pl.elnelor.mobile.data.SelectedReviewAttachment

internal class ProtocolPhotoFullPreviewContent(
    private val photo: SelectedReviewAttachment,
    private val onDismiss: () -> Unit,
    private val bitmapState: MutableState<Bitmap?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(photo.displayName, style = MaterialTheme.typography.titleMedium)
                TextButton(onClick = onDismiss) { Text("Zamknij") }
            }
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // Reading the state here makes this Box recompose when the bitmap changes; null,
                // including before any bitmap is set, shows the failure text.
                val imageBitmap = bitmapState.value
                if (imageBitmap == null) {
                    Text("Nie udało się wczytać podglądu.")
                } else {
                    // ContentScale.Fit scales the whole image into the box and keeps its aspect
                    // ratio, so nothing is cropped.
                    Image(
                        bitmap = imageBitmap.asImageBitmap(),
                        contentDescription = "Pełny podgląd ${photo.displayName}",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                }
            }
        }
    }
}
