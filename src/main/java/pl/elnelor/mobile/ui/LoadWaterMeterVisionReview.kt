/*
 * Fetches a protocol's water meter vision review from the backend for the given requester.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.WaterMeterVisionReviewResponse

suspend fun loadWaterMeterVisionReview(
    backendRepository: BackendRepository,
    requesterLogin: String,
    requesterRole: String,
    protocolId: String,
    selectedDraftId: MutableState<String>
): WaterMeterVisionReviewResponse {
    // Reads the selected draft id once at call time, so later state changes don't affect this
    // request.
    return backendRepository.getWaterMeterVisionReview(
        requesterLogin,
        requesterRole,
        protocolId,
        selectedDraftId.value
    )
}
