/*
 * Asks the repository for a vision draft that covers the given photo ids of one protocol.
 */
package pl.elnelor.mobile.ui

import java.util.UUID
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.WaterMeterVisionDraftRequest
import pl.elnelor.mobile.data.WaterMeterVisionDraftResponse

/**
 * The idempotency key is the fixed prefix plus batchKey, so a caller that keeps one UUID per batch
 * sends the same key on every retry.
 */
suspend fun requestWaterMeterVisionDraft(
    backendRepository: BackendRepository,
    requesterLogin: String,
    requesterRole: String,
    protocolId: String,
    photoIds: List<String>,
    batchKey: UUID
): WaterMeterVisionDraftResponse =
    backendRepository.requestWaterMeterVisionDraft(
        requesterLogin = requesterLogin,
        requesterRole = requesterRole,
        payload = WaterMeterVisionDraftRequest(
            protocolId = protocolId,
            photoIds = photoIds,
            idempotencyKey = "water-meter-vision-$batchKey"
        )
    )
