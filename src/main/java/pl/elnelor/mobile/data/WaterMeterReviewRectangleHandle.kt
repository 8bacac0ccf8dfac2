/*
 * Names the rectangle handles: none, move, or one of the four corners.
 */
package pl.elnelor.mobile.data

enum class WaterMeterReviewRectangleHandle {
    NONE,
    MOVE,
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT,
}
