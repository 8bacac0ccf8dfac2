/*
 * Executes one request into one response, and failures may surface as IOException.
 */
package pl.elnelor.mobile.data

import java.io.IOException

interface TestSessionTransport { @Throws(IOException::class) fun execute(request: TestSessionHttpRequest): TestSessionHttpResponse }
