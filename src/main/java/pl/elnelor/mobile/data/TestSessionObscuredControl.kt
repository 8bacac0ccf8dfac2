/*
 * Describes one on-screen control with both pixel bounds and fractional bounds, and a displaced
 * flag. requireValid checks it against an allowlist and range rules. toJson maps each field to its
 * wire key, and nests the fractional bounds.
 */
package pl.elnelor.mobile.data

data class TestSessionObscuredControl(
    val semanticId: String,
    val type: String,
    val boundsPx: TestSessionRect,
    val normalizedLeft: Float,
    val normalizedTop: Float,
    val normalizedRight: Float,
    val normalizedBottom: Float,
    val displaced: Boolean,
) {
    fun requireValid() {
        require(semanticId in TEST_SESSION_CONTROL_ALLOWLIST)
        require(type.isNotBlank())
        require(normalizedLeft in 0f..1f && normalizedTop in 0f..1f)
        require(normalizedRight in 0f..1f && normalizedBottom in 0f..1f)
        // Strict less-than rejects empty boxes. For example, left 0.2 and right 0.2 pass the range
        // checks above but fail here with IllegalArgumentException.
        require(normalizedLeft < normalizedRight && normalizedTop < normalizedBottom)
    }

    fun toJson(): Map<String, Any> = mapOf(
        "controlSemanticId" to semanticId,
        "controlType" to type,
        "controlBoundsPx" to boundsPx.toJson(),
        "controlBoundsNormalized" to mapOf(
            "left" to normalizedLeft,
            "top" to normalizedTop,
            "right" to normalizedRight,
            "bottom" to normalizedBottom,
        ),
        "displaced" to displaced,
    )
}
