/*
 * Carries an export request; unlike the batch request, it checks nothing on construction.
 */
package pl.elnelor.mobile.data

data class TestSessionExportRequest(
    val sessionId: String,
    val idempotencyKey: String,
    val exportFormat: String = "REDACTED_JSONL_PNG_MANIFEST",
    val explicitUserConfirmation: Boolean,
)
