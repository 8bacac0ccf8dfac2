/*
 * Holds one immutable snapshot of the version check, which starts as checking with no update
 * flagged.
 */
package pl.elnelor.mobile.ui

/**
 * Change fields through copy(); size defaults to -1 and text fields to empty until filled.
 */
internal data class VersionGateState(
    val checking: Boolean = true,
    val updateRequired: Boolean = false,
    val updateAvailable: Boolean = false,
    val showDetails: Boolean = false,
    val latestVersionName: String? = null,
    val latestVersionCode: Int? = null,
    val apkFileName: String = "elnelor-telefon-debug.apk",
    val downloadUrl: String = "",
    val changeLog: String = "",
    val channel: String = "",
    val sha256: String = "",
    val sizeBytes: Long = -1L,
    val correlationId: String? = null,
    val error: String? = null
)
