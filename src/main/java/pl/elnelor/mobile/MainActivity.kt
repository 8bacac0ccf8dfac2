package pl.elnelor.mobile

import android.content.Intent

fun extractSharedOrderText(intent: Intent?): String? {
    if (intent?.action != Intent.ACTION_SEND) return null
    val type = intent.type.orEmpty()
    if (!type.startsWith("text/")) return null
    return intent.getStringExtra(Intent.EXTRA_TEXT)
        ?.trim()
        ?.takeIf { it.isNotBlank() }
}
