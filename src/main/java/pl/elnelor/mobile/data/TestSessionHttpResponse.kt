/*
 * Carries an HTTP response's status code, headers and a text body.
 */
package pl.elnelor.mobile.data

data class TestSessionHttpResponse(
    val statusCode: Int,
    val headers: Map<String, String>,
    val body: String,
)
