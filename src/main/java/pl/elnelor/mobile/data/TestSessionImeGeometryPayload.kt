/*
 * Validates IME keyboard geometry when built and flattens it into a JSON-ready map of strings,
 * numbers and nested maps. Construction throws IllegalArgumentException when a field is out of
 * range or blank.
 */
package pl.elnelor.mobile.data

data class TestSessionImeGeometryPayload(
    val imeVisibility: String,
    val keyboardBoundsPx: TestSessionRect,
    val insetBoundsPx: TestSessionRect,
    val orientation: String,
    val windowBoundsPx: TestSessionRect,
    val focusedSemanticId: String,
    val focusedSemanticType: String,
    val obscuredControl: TestSessionObscuredControl? = null,
) {
    init {
        // Matching is exact and case-sensitive, so "open" is rejected.
        require(imeVisibility in setOf("OPEN", "CLOSED"))
        require(orientation in setOf("PORTRAIT", "LANDSCAPE"))
        require(focusedSemanticId.isNotBlank() && focusedSemanticType.isNotBlank())
        obscuredControl?.requireValid()
    }

    fun toJson(): Map<String, Any?> = buildMap {
        put("imeVisibility", imeVisibility)
        put("keyboardBoundsPx", keyboardBoundsPx.toJson())
        // Height is repeated at the top level beside the full keyboard bounds.
        put("keyboardHeightPx", keyboardBoundsPx.height)
        put("insetBoundsPx", insetBoundsPx.toJson())
        put("orientation", orientation)
        put("windowBoundsPx", windowBoundsPx.toJson())
        // Focus details are grouped under one nested object, not kept as flat keys.
        put(
            "focusedComponent",
            mapOf("semanticId" to focusedSemanticId, "semanticType" to focusedSemanticType),
        )
        // The controlGeometry key is left out when no obscured control is set.
        obscuredControl?.let { put("controlGeometry", it.toJson()) }
    }
}
