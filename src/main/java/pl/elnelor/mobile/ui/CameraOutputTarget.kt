package pl.elnelor.mobile.ui

import android.net.Uri

/**
 * The camera's output file: its content:// link and the name it is sent under.
 */
internal data class CameraOutputTarget(
    val uri: Uri,
    val displayName: String
)
