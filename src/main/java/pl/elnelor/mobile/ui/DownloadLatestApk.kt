package pl.elnelor.mobile.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.elnelor.mobile.BuildConfig

/**
 * Downloads the update APK into the cache (from the app server's file endpoint when the manifest gave
 * no link) and keeps it only when its size and SHA-256 match the manifest's.
 */
internal suspend fun downloadLatestApk(
    context: Context,
    downloadUrl: String,
    apkFileName: String,
    expectedSha256: String,
    expectedSizeBytes: Long,
    backendToken: String,
    onProgress: suspend (Float, String) -> Unit,
): File = withContext(Dispatchers.IO) {
    val url = downloadUrl.ifBlank {
        "${BuildConfig.BASE_URL.trimEnd('/')}${BuildConfig.UPDATE_FILE_ENDPOINT}?name=${Uri.encode(apkFileName)}"
    }
    val target = File(File(context.cacheDir, "updates").apply { mkdirs() }, apkFileName.substringAfterLast('/'))
    val partial = File(target.parentFile, "${target.name}.part")
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.connectTimeout = 15_000
    connection.readTimeout = 60_000
    if (backendToken.isNotBlank()) connection.setRequestProperty("Authorization", "Bearer $backendToken")
    try {
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            throw IOException("Pobieranie aktualizacji odrzucone: HTTP ${connection.responseCode}")
        }
        val totalBytes = expectedSizeBytes.takeIf { it > 0 } ?: connection.contentLengthLong
        val digest = MessageDigest.getInstance("SHA-256")
        var readBytes = 0L
        connection.inputStream.use { input ->
            partial.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    readBytes += read
                    if (expectedSizeBytes > 0 && readBytes > expectedSizeBytes) {
                        throw IllegalStateException("Plik aktualizacji jest większy niż podaje manifest")
                    }
                    output.write(buffer, 0, read)
                    digest.update(buffer, 0, read)
                    if (totalBytes > 0) onProgress(readBytes.toFloat() / totalBytes, "${readBytes / 1024} z ${totalBytes / 1024} KB")
                }
            }
        }
        if (expectedSizeBytes > 0 && readBytes != expectedSizeBytes) {
            throw IllegalStateException("Nie zgadza się rozmiar pliku aktualizacji")
        }
        val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
        if (expectedSha256.isNotBlank() && !sha256.equals(expectedSha256, ignoreCase = true)) {
            throw IllegalStateException("Nie zgadza się suma SHA-256 pliku aktualizacji")
        }
        if (!partial.renameTo(target.also { it.delete() })) throw IOException("Nie udało się zapisać pliku aktualizacji")
        target
    } finally {
        partial.delete()
        connection.disconnect()
    }
}

/**
 * Hands the downloaded APK to the system installer; installing is the user's step there.
 */
internal fun openDownloadedApk(context: Context, apkPath: String, appUpdateState: MutableState<AppUpdateState>) {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", File(apkPath))
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        appUpdateState.value = appUpdateState.value.copy(error = "Nie znaleziono instalatora pakietów.")
    }
}
