/*
 * Carries a consent-opening flag and an optional disabled message, null by default.
 */
package pl.elnelor.mobile.ui

data class TestSessionRecorderAvailability(
    val canOpenConsent: Boolean,
    val disabledMessage: String? = null,
)
