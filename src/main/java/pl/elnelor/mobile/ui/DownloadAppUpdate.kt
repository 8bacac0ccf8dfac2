package pl.elnelor.mobile.ui

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * The outcome is reported only through appUpdateState. The progress callback copies the state,
 * keeping the title, while success and failure replace the whole object.
 */
private suspend fun downloadAppUpdate(
    context: Context,
    versionGateState: MutableState<VersionGateState>,
    authState: MutableState<AuthUiState>,
    appUpdateState: MutableState<AppUpdateState>,
) {
    // Any exception from the download, or from reading gate fields, becomes errorMessage.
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
                    isDownloading = true,
                    progress = progress,
                    detail = detail,
                )
            },
        )
    }.onSuccess { apk ->
        appUpdateState.value = AppUpdateState(
            isDownloading = false,
            progress = 1f,
            title = "Pobieranie zakończone.",
            detail = "APK pobrane. Przed instalacją sprawdź wersję i kliknij ponownie „Aktualizuj”, aby otworzyć systemowy instalator. Instalacja nie jest wykonywana automatycznie.",
            errorMessage = null,
            preparedApkPath = apk.absolutePath,
        )
    }.onFailure { error ->
        appUpdateState.value = AppUpdateState(
            isDownloading = false,
            detail = null,
            errorMessage = error.message ?: "Nie udało się pobrać aktualizacji.",
        )
    }
}
