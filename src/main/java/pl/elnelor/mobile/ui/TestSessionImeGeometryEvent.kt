/*
 * Snapshot of keyboard and window geometry at one moment, plus the focused element and screen
 * context; the obscured-control fields default to empty strings and null bounds, so callers may
 * omit them.
 */
package pl.elnelor.mobile.ui

data class TestSessionImeGeometryEvent(
    val eventType: String,
    val occurredAtMillis: Long,
    val imeVisibility: String,
    val keyboardHeightPx: Int,
    val orientation: String,
    val windowWidthPx: Int,
    val windowHeightPx: Int,
    val focusedSemanticId: String,
    val focusedSemanticType: String,
    val screenContext: String,
    val redactionVersion: String,
    val obscuredControlSemanticId: String = "",
    val obscuredControlType: String = "",
    val obscuredControlBounds: NormalizedBounds? = null,
)
