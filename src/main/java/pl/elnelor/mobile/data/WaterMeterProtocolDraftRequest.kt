/*
 * Carries an idempotency key; testDraft is false unless the caller sets it.
 */
package pl.elnelor.mobile.data

data class WaterMeterProtocolDraftRequest(
    val idempotencyKey: String,
    val testDraft: Boolean = false,
)
