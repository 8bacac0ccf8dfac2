/*
 * Holds a call's status and correlation id; sessionId and downloadUrl default to empty strings.
 */
package pl.elnelor.mobile.data

data class TestSessionOperationResult(
    val status: String,
    val correlationId: String,
    val sessionId: String = "",
    val downloadUrl: String = "",
)
