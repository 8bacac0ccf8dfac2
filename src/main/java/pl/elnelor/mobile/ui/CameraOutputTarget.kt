package pl.elnelor.mobile.ui

import android.net.Uri

/**
 * File-private, so only code in this file can create or read it.
 */
private data class CameraOutputTarget(
    val uri: Uri,
    val displayName: String
)
