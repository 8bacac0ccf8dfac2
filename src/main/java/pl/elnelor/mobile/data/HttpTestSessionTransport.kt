/*
 * Sends one test-session request through HttpURLConnection and turns the reply into a status code,
 * header map and body bytes. Request headers are set before any body is written, because request
 * properties can no longer be changed once output has started.
 */
package pl.elnelor.mobile.data

import java.net.HttpURLConnection
import java.net.URL

class HttpTestSessionTransport(
    private val configuration: TestSessionClientConfiguration,
) : TestSessionTransport {
    override fun execute(request: TestSessionHttpRequest): TestSessionHttpResponse {
        // Trailing slashes are trimmed so that a base ending in "/" joined with a path "/x" gives
        // one slash.
        val url = URL(configuration.baseUrl.trimEnd('/') + request.path)
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = request.method
            connectTimeout = 15_000
            readTimeout = 30_000
            doInput = true
            request.headers.forEach { (name, value) -> setRequestProperty(name, value) }
        }

        if (request.body.isNotEmpty()) {
            connection.doOutput = true
            connection.outputStream.use { it.write(request.body) }
        }

        // Status codes outside 200–299 are read from the error stream instead.
        val responseBody = if (connection.responseCode in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream
        }.let { stream -> readFully(stream) }

        // Each header keeps only its first value, and the status-line entry with a null name is
        // dropped.
        return TestSessionHttpResponse(
            statusCode = connection.responseCode,
            headers = connection.headerFields
                .mapNotNull { (name, values) -> name?.let { it to (values?.firstOrNull() ?: "") } }
                .toMap(),
            body = responseBody,
        )
    }
}
