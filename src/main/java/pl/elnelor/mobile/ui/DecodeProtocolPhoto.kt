/*
 * Decodes the image behind an attachment's content URI into a Bitmap, closing the stream
 * afterwards; a null result means decoding failed.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import pl.elnelor.mobile.data.SelectedReviewAttachment

internal suspend fun decodeProtocolPhoto(
    context: Context,
    attachment: SelectedReviewAttachment
): Bitmap? = context.contentResolver.openInputStream(attachment.uri).use { inputStream ->
    BitmapFactory.decodeStream(inputStream)
}
