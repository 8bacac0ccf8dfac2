/*
 * Turns a response body into an operation result, taking the correlation ID from the caller rather
 * than the body.
 */
package pl.elnelor.mobile.data

internal data class TestSessionJsonResponse(
    val root: TestSessionJsonFields,
    val correlationId: String,
) {
    /**
     * Fields absent from the body become empty strings.
     */
    fun toOperation(): TestSessionOperationResult = TestSessionOperationResult(
        status = root.string("status"),
        correlationId = correlationId,
        sessionId = root.string("sessionId"),
        downloadUrl = root.string("downloadUrl"),
    )
}
