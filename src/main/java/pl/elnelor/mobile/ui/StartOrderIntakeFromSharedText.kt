/*
 * Asks the backend for an AI-built order draft and adds building context gathered from the local
 * database. The shared text and sender only shape that building context. The separate aiSourceText
 * is what goes to the backend as the source text, so the two texts can differ.
 */
package pl.elnelor.mobile.ui

import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.OrderIntakeAiDraftRequest
import pl.elnelor.mobile.data.OrderIntakeAiDraftResponse
import pl.elnelor.mobile.data.local.LocalDatabaseRepository

internal suspend fun startOrderIntakeFromSharedText(
    sharedText: String,
    sourceSender: String,
    backendRepository: BackendRepository,
    currentUser: DemoUser,
    sourceType: String,
    aiSourceText: String,
    localDatabaseRepository: LocalDatabaseRepository
): OrderIntakeAiDraftResponse {
    // If the local read fails, an empty list is used instead, so the draft request is still sent.
    val localBuildings = runCatching { localDatabaseRepository.getBuildings() }.getOrDefault(emptyList())
    val buildingContext = buildOrderIntakeAiBuildingContext(
        sharedText = sharedText,
        sourceSender = sourceSender,
        localBuildings = localBuildings
    )
    return backendRepository.generateOrderIntakeAiDraft(
        OrderIntakeAiDraftRequest(
            requesterLogin = currentUser.login,
            requesterRole = currentUser.role.name,
            sourceType = sourceType,
            sourceText = aiSourceText,
            buildingContext = buildingContext
        )
    )
}
