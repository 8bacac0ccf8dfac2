/*
 * Holds one recorded test-session event and throws IllegalArgumentException at construction unless
 * both ids are non-blank, the sequence is positive and the screen, action and outcome strings
 * appear in their allowlists. toJson then turns the event into a string-keyed map.
 */
package pl.elnelor.mobile.data

data class TestSessionEvent(
    val eventId: String,
    val sessionId: String,
    val sequence: Long,
    val occurredAtIso: String,
    val screenContext: String,
    val action: String,
    val outcome: String,
    val redactionVersion: String = "test-session-redaction-v1",
    val imeGeometry: TestSessionImeGeometryPayload? = null,
) {
    init {
        require(eventId.isNotBlank() && sessionId.isNotBlank())
        require(sequence > 0L)
        require(screenContext in TEST_SESSION_SCREEN_ALLOWLIST)
        require(action in TEST_SESSION_EVENT_ALLOWLIST)
        require(outcome in TEST_SESSION_OUTCOME_ALLOWLIST)
        require(redactionVersion.isNotBlank())
    }

    fun toJson(): Map<String, Any> = buildMap {
        put("eventId", eventId)
        put("sessionId", sessionId)
        put("sequence", sequence)
        // The key is occurredAt rather than the property name, and the timestamp string itself is
        // never validated.
        put("occurredAt", occurredAtIso)
        put("screenContext", screenContext)
        put("action", action)
        put("outcome", outcome)
        put("redactionVersion", redactionVersion)
        // Geometry is only included when present
        imeGeometry?.let { put("imeGeometry", it.toJson()) }
    }
}
