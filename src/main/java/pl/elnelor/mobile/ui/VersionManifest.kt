/*
 * Describes one build's version and APK file.
 */
package pl.elnelor.mobile.ui

/**
 * Optional fields default to empty or -1.
 */
internal data class VersionManifest(
    val versionCode: Int,
    val versionName: String,
    val apkFileName: String,
    val changeLog: String = "",
    val channel: String = "",
    val sha256: String = "",
    val sizeBytes: Long = -1L
)
