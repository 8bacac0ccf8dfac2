/*
 * Asks the repository to create a water-meter protocol draft, tagged with the idempotency key
 * currently in shared state.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.WaterMeterProtocolDraftRequest
import pl.elnelor.mobile.data.WaterMeterProtocolDraftResponse

/**
 * The key is read once, at call time, so repeated calls made before that state changes send an
 * identical key.
 */
suspend fun createWaterMeterProtocolDraft(
    backendRepository: BackendRepository,
    requesterLogin: String,
    requesterRole: String,
    draftIdempotencyKey: MutableState<String>
): WaterMeterProtocolDraftResponse =
    backendRepository.createWaterMeterProtocolDraft(
        requesterLogin = requesterLogin,
        requesterRole = requesterRole,
        payload = WaterMeterProtocolDraftRequest(
            idempotencyKey = draftIdempotencyKey.value
        )
    )
