/*
 * Pairs one labelled photo slot with its chosen attachment.
 */
package pl.elnelor.mobile.ui

import pl.elnelor.mobile.data.SelectedReviewAttachment

/**
 * photoStage is GENERAL unless a stage is given.
 */
data class WaterMeterPhotoSlot(
    val id: String,
    val label: String,
    val attachment: SelectedReviewAttachment,
    val photoStage: String = "GENERAL"
)
