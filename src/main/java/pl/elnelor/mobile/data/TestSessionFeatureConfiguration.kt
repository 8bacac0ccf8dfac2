/*
 * Compile-time constants for the test-session feature, which is disabled here.
 */
package pl.elnelor.mobile.data

object TestSessionFeatureConfiguration {
    const val enabled: Boolean = false
    const val baseUrl: String = ""
}
