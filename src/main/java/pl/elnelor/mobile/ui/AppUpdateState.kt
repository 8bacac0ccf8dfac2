/*
 * Default values describe an idle state: nothing updating, no progress, message, error or path.
 */
package pl.elnelor.mobile.ui

data class AppUpdateState(
    val updating: Boolean = false,
    val progress: Float? = null,
    val progressLabel: String? = null,
    val message: String? = null,
    val error: String? = null,
    val downloadedApkPath: String? = null,
)
