package pl.elnelor.mobile.ui

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * The outcome is reported only through appUpdateState. The progress callback copies the state,
 * keeping the message, while success and failure replace the whole object.
 */
internal suspend fun downloadAppUpdate(
    context: Context,
    versionGateState: MutableState<VersionGateState>,
    authState: MutableState<AuthUiState>,
    appUpdateState: MutableState<AppUpdateState>,
) {
    // Any exception from the download, or from reading gate fields, becomes error.
    runCatching {
        val gate = versionGateState.value
        // With no signed-in user, an empty token is still passed to the download.
        val token = authState.value.currentUser?.sessionToken.orEmpty()
        // The APK is only stored and its path kept, and the user must tap again to install.
        downloadLatestApk(
            context = context,
            downloadUrl = gate.downloadUrl,
            apkFileName = gate.apkFileName,
            expectedSha256 = gate.sha256,
            expectedSizeBytes = gate.sizeBytes,
            backendToken = token,
            onProgress = { progress, detail ->
                appUpdateState.value = appUpdateState.value.copy(
                    updating = true,
                    progress = progress,
                    progressLabel = detail,
                )
            },
        )
    }.onSuccess { apk ->
        appUpdateState.value = AppUpdateState(
            updating = false,
            progress = 1f,
            message = "Pobieranie zakończone.",
            progressLabel = "APK pobrane. Przed instalacją sprawdź wersję i kliknij ponownie „Aktualizuj”, aby otworzyć systemowy instalator. Instalacja nie jest wykonywana automatycznie.",
            error = null,
            downloadedApkPath = apk.absolutePath,
        )
    }.onFailure { error ->
        appUpdateState.value = AppUpdateState(
            updating = false,
            progressLabel = null,
            error = error.message ?: "Nie udało się pobrać aktualizacji.",
        )
    }
}
