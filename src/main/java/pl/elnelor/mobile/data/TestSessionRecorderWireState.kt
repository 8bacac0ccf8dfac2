/*
 * Holds a snapshot of the recorder's display state and turns it into a map for sending, with one
 * entry per property.
 */
package pl.elnelor.mobile.data

/**
 * toJson keeps each value's Kotlin type, so Booleans and Ints stay unconverted.
 */
data class TestSessionRecorderWireState(
    val visible: Boolean, val recordingIndicator: String, val elapsedSeconds: Int,
    val eventCount: Int, val screenshotCount: Int, val timerVisible: Boolean,
    val eventCountVisible: Boolean, val screenshotCountVisible: Boolean
) { fun toJson() = mapOf("visible" to visible, "recordingIndicator" to recordingIndicator,
    "elapsedSeconds" to elapsedSeconds, "eventCount" to eventCount,
    "screenshotCount" to screenshotCount, "timerVisible" to timerVisible,
    "eventCountVisible" to eventCountVisible, "screenshotCountVisible" to screenshotCountVisible) }
