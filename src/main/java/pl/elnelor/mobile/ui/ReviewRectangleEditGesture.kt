/*
 * Records an edit gesture's starting state: which rectangle, its shape before editing, the start
 * point and the grabbed handle.
 */
package pl.elnelor.mobile.ui

import pl.elnelor.mobile.data.WaterMeterReviewPoint
import pl.elnelor.mobile.data.WaterMeterReviewRectangle
import pl.elnelor.mobile.data.WaterMeterReviewRectangleHandle

internal data class ReviewRectangleEditGesture(
    val rectangleId: String,
    val original: WaterMeterReviewRectangle,
    val start: WaterMeterReviewPoint,
    val handle: WaterMeterReviewRectangleHandle,
)
