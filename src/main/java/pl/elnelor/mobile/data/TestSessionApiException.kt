/*
 * Unchecked exception carrying the HTTP status, error code and correlation id of a failed
 * test-session request.
 */
package pl.elnelor.mobile.data

/**
 * The message embeds all three values, for example "Test session request failed: X (HTTP 401,
 * correlation Y)".
 */
class TestSessionApiException(
    val statusCode: Int,
    val errorCode: String,
    val correlationId: String,
) : IllegalStateException(
    "Test session request failed: $errorCode (HTTP $statusCode, correlation $correlationId)",
)
