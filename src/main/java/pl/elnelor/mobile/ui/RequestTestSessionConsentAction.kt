/*
 * Packages a test-session consent request as a plain () -> Unit. The availability, drawer-open
 * flag and consent-dialog flag are bound at construction and forwarded by name to
 * requestTestSessionConsent on each call.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState

private class RequestTestSessionConsentAction(
    private val testSessionAvailability: TestSessionRecorderAvailability,
    private val rightActionDrawerOpen: MutableState<Boolean>,
    private val showTestSessionConsentDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        requestTestSessionConsent(
            availability = testSessionAvailability,
            rightActionDrawerOpen = rightActionDrawerOpen,
            showTestSessionConsentDialog = showTestSessionConsentDialog,
        )
    }
}
