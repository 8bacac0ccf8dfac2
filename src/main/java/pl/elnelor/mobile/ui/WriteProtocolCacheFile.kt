/*
 * Writes downloaded protocol bytes into a subdirectory of the app cache and returns the file.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import java.io.File
import pl.elnelor.mobile.data.WaterMeterProtocolFile

fun WriteProtocolCacheFile(
    context: Context,
    fileName: String,
    downloaded: WaterMeterProtocolFile
): File {
    val directory = File(context.cacheDir, "protocol_files").apply { mkdirs() }
    // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
    // "a/b c.pdf" gives "a_b_c.pdf".
    val safeFileName = fileName.replace(Regex("[^A-Za-z0-9._-]"), "_")
    return File(directory, safeFileName).apply {
        writeBytes(downloaded.bytes)
    }
}
