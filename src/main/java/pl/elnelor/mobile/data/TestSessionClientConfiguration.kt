/*
 * Holds the settings for TestSessionClient and rejects them on construction unless
 * isIsolatedTestBaseUrl accepts the base URL, using the debug-bridge flag, and the bearer token is
 * non-blank.
 */
package pl.elnelor.mobile.data

data class TestSessionClientConfiguration(
    val baseUrl: String,
    val appVersion: String,
    val deviceClass: String,
    val bearerToken: String,
    val allowEmployeeTestDebugBridge: Boolean = false,
) {
    init {
        require(isIsolatedTestBaseUrl(baseUrl, allowEmployeeTestDebugBridge)) {
            "Nieprawidlowy adres izolowanego serwera testowego."
        }
        require(bearerToken.isNotBlank()) { "Brak zweryfikowanej sesji testowej." }
    }
}
