package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState

// Progress callback used while the update APK is being downloaded.
internal fun apkDownloadProgressUpdater(
    appUpdateState: MutableState<AppUpdateState>
): suspend (Float, String) -> Unit = { progress, status ->
    appUpdateState.value = appUpdateState.value.copy(
        true,
        progress,
        status,
        "Pobieram najnowszą wersję aplikacji...",
        null
    )
}
