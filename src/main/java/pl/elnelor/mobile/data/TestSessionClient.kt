/*
 * Sends test-session operations to an HTTP API and maps the replies to results or remote state.
 * Each public method builds a TestSessionHttpRequest and passes it through execute. That method
 * calls the transport, reads the correlation ID header and throws TestSessionApiException on any
 * non-2xx status. JSON operations go through executeJson, which serializes the body with
 * canonicalJson and sets the idempotency key header. Screenshot uploads build a multipart body
 * instead. Every request carries the bearer token from configuration, and finalization is
 * confirmed only by a separate status read.
 */
package pl.elnelor.mobile.data

import java.util.UUID

class TestSessionClient(
    private val configuration: TestSessionClientConfiguration,
    private val transport: TestSessionTransport = HttpTestSessionTransport(configuration),
) {
    fun create(request: TestSessionCreateRequest): TestSessionOperationResult =
        executeJson(
            method = "POST",
            path = "",
            idempotencyKey = request.idempotencyKey,
            body = mapOf(
                "idempotencyKey" to request.idempotencyKey,
                "clientSessionId" to request.clientSessionId,
                "schemaVersion" to "test-session-contract-v1",
                "appVersion" to configuration.appVersion,
                "deviceClass" to configuration.deviceClass,
                "testCaseId" to request.testCaseId,
                "consentAt" to request.consentAtIso,
                "testEnvironment" to request.testEnvironment,
                "recorderState" to request.recorderState.toJson(),
            ),
        ).toOperation()

    fun appendEvents(request: TestSessionEventBatchRequest): TestSessionOperationResult {
        val events = request.events.map { it.toJson() }
        // These UTF-8 bytes of the canonical events list serve as both the size-check input and
        // the hash input, so bodySha256 covers only the events, not the whole request body.
        val canonicalEvents = canonicalJson(events).toByteArray(Charsets.UTF_8)
        // The limit is 262144 bytes (256 KiB) of encoded events. An oversized batch throws
        // IllegalArgumentException before any network call is made.
        require(canonicalEvents.size <= 262144) {
            "Batch zdarzen przekracza limit kontraktu."
        }
        return executeJson(
            method = "POST",
            path = "",
            idempotencyKey = request.idempotencyKey,
            body = mapOf(
                "sessionId" to request.sessionId,
                "idempotencyKey" to request.idempotencyKey,
                "batchSequence" to request.batchSequence,
                "bodySha256" to sha256Hex(canonicalEvents),
                "recorderState" to request.recorderState.toJson(),
                "events" to events,
            ),
        ).toOperation()
    }

    fun uploadScreenshot(
        sessionId: String,
        idempotencyKey: String,
        recorderState: TestSessionRecorderWireState,
        screenshot: TestSessionRedactedScreenshot,
    ): TestSessionOperationResult {
        // Without a message this throws a bare IllegalArgumentException. The key length range is
        // inclusive, so 12 and 160 characters pass and 11 fails.
        require(sessionId.isNotBlank() && idempotencyKey.length in 12..160)
        // A random UUID in the boundary makes it unlikely that the marker appears inside the
        // screenshot bytes or the field values.
        val boundary = "----ElnelorTestSession${UUID.randomUUID()}"
        // Multipart fields are text, so booleans are sent as "true" or "false" and recorderState
        // as a canonical JSON string. redactionApplied is sent as "true" on every call.
        val body = multipartBody(
            boundary,
            mapOf(
                "sessionId" to sessionId,
                "idempotencyKey" to idempotencyKey,
                "fileName" to screenshot.fileName,
                "sha256" to screenshot.sha256,
                "redactionVersion" to screenshot.redactionVersion,
                "redactionApplied" to true.toString(),
                "captureSource" to screenshot.captureSource,
                "recorderVisible" to recorderState.visible.toString(),
                "recordingIndicator" to recorderState.recordingIndicator,
                "timerVisible" to recorderState.timerVisible.toString(),
                "eventCountVisible" to recorderState.eventCountVisible.toString(),
                "screenshotCountVisible" to recorderState.screenshotCountVisible.toString(),
                "recorderState" to canonicalJson(recorderState.toJson()),
            ),
            screenshot,
        )
        return execute(
            TestSessionHttpRequest(
                method = "POST",
                path = "",
                headers = headers(idempotencyKey) +
                    ("Content-Type" to "multipart/form-data; boundary=$boundary"),
                body = body,
            ),
        ).toOperation()
    }

    /**
     * No idempotency key is passed, so headers() omits X-Idempotency-Key for this GET request.
     */
    fun getStatus(sessionId: String): TestSessionRemoteState {
        val response = execute(
            TestSessionHttpRequest(
                method = "GET",
                path = "?sessionId=${urlEncode(sessionId)}",
                headers = headers(),
            ),
        )
        val json = response.root
        return TestSessionRemoteState(
            sessionId = json.string("sessionId"),
            operationStatus = json.string("status"),
            status = json.string("sessionStatus").ifBlank { json.string("status") },
            eventCount = json.int("eventCount"),
            screenshotCount = json.int("screenshotCount"),
            bytesUsed = json.long("bytesUsed"),
            correlationId = response.correlationId,
        )
    }

    fun finalizeAndReadBack(request: TestSessionFinalizeRequest): TestSessionRemoteState {
        // The response is discarded. A failed POST surfaces only as the exception from execute,
        // and success is judged by the status read that follows.
        executeJson(
            method = "POST",
            path = "",
            idempotencyKey = request.idempotencyKey,
            body = mapOf(
                "sessionId" to request.sessionId,
                "idempotencyKey" to request.idempotencyKey,
                "finalEventSequence" to request.finalEventSequence,
                "recorderState" to request.recorderState.toJson(),
            ),
        )
        val state = getStatus(request.sessionId)
        // If the state read back is any other value, this throws IllegalArgumentException even
        // though the finalize POST returned 2xx.
        require(state.status in setOf("FINALIZED", "DELETE_SCHEDULED")) {
            "Brak potwierdzenia finalizacji."
        }
        return state
    }

    /**
     * The idempotency key is sent twice, in the query string and in the header, and both values
     * are URL-encoded in the query.
     */
    fun delete(sessionId: String, idempotencyKey: String): TestSessionOperationResult =
        execute(
            TestSessionHttpRequest(
                method = "DELETE",
                path = "?sessionId=${urlEncode(sessionId)}" +
                    "&idempotencyKey=${urlEncode(idempotencyKey)}",
                headers = headers(idempotencyKey),
            ),
        ).toOperation()

    fun export(request: TestSessionExportRequest): TestSessionOperationResult {
        // The request is refused locally without confirmation, so the body always carries a
        // literal true.
        require(request.explicitUserConfirmation) { "Eksport wymaga jawnego potwierdzenia." }
        return executeJson(
            method = "POST",
            path = "",
            idempotencyKey = request.idempotencyKey,
            body = mapOf(
                "sessionId" to request.sessionId,
                "idempotencyKey" to request.idempotencyKey,
                "exportFormat" to request.exportFormat,
                "explicitUserConfirmation" to true,
            ),
        ).toOperation()
    }

    private fun executeJson(
        method: String,
        path: String,
        idempotencyKey: String,
        body: Map<String, Any?>,
    ): TestSessionJsonResponse = execute(
        TestSessionHttpRequest(
            method = method,
            path = path,
            headers = headers(idempotencyKey) +
                ("Content-Type" to "application/json; charset=utf-8"),
            body = canonicalJson(body).toByteArray(Charsets.UTF_8),
        ),
    )

    /**
     * The default empty key, and any blank key, leaves out the X-Idempotency-Key header.
     */
    private fun headers(idempotencyKey: String = ""): Map<String, String> = buildMap {
        put("Authorization", "Bearer ${configuration.bearerToken}")
        put("Accept", "application/json")
        if (idempotencyKey.isNotBlank()) put("X-Idempotency-Key", idempotencyKey)
    }

    private fun execute(request: TestSessionHttpRequest): TestSessionJsonResponse {
        val response = transport.execute(request)
        // The header name is matched without regard to case. A missing header yields an empty
        // correlation ID.
        val correlationId = response.headers.entries
            .firstOrNull { it.key.equals("X-Correlation-ID", ignoreCase = true) }
            ?.value.orEmpty()
        // The body is parsed before the status check so that error responses can supply errorCode.
        val json = TestSessionJsonFields(response.body)
        if (response.statusCode !in 200..299) {
            throw TestSessionApiException(
                statusCode = response.statusCode,
                errorCode = json.string("errorCode").ifBlank { json.string("error") }
                    .ifBlank { "TEST_SESSION_REQUEST_FAILED" },
                correlationId = correlationId,
            )
        }
        return TestSessionJsonResponse(json, correlationId)
    }
}
