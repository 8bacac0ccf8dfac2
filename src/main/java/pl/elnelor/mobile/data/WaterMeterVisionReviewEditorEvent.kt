/*
 * Declares a closed set of editor events, each an immutable data class holding only its action's
 * values, so a `when` over them can be exhaustive.
 */
package pl.elnelor.mobile.data

sealed interface WaterMeterVisionReviewEditorEvent {
    data class SelectPhoto(val photoId: String) : WaterMeterVisionReviewEditorEvent
    /**
     * A data class needs at least one constructor parameter, so this Unit field, defaulting to
     * Unit, keeps parameterless events as data classes whose instances are all equal.
     */
    data class UndoRectangles(val unused: Unit = Unit) : WaterMeterVisionReviewEditorEvent
    data class RemoveActiveRectangle(val unused: Unit = Unit) : WaterMeterVisionReviewEditorEvent
    data class ClearRectangles(val unused: Unit = Unit) : WaterMeterVisionReviewEditorEvent
    data class SelectRectangle(val rectangleId: String) : WaterMeterVisionReviewEditorEvent
    data class AddRectangle(val rectangle: WaterMeterReviewRectangleEntry) : WaterMeterVisionReviewEditorEvent
    /**
     * Unlike UpdateRectangle, no rectangle id is given, and the rectangle may be null.
     */
    data class ChangeRectangle(val rectangle: WaterMeterReviewRectangle?) : WaterMeterVisionReviewEditorEvent
    data class UpdateRectangle(
        val rectangleId: String,
        val rectangle: WaterMeterReviewRectangle
    ) : WaterMeterVisionReviewEditorEvent
    data class SelectField(val fieldName: String) : WaterMeterVisionReviewEditorEvent
    data class ChangeUserValue(val value: String) : WaterMeterVisionReviewEditorEvent
    data class SelectDecision(val decision: WaterMeterReviewDecision) : WaterMeterVisionReviewEditorEvent
}
