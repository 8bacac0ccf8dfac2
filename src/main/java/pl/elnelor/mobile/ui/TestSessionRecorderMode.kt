/*
 * Five recorder states, ordered OFF through STOPPED, with no data attached.
 */
package pl.elnelor.mobile.ui

enum class TestSessionRecorderMode {
    OFF,
    STARTING,
    RECORDING,
    PAUSED_INDICATOR_LOST,
    STOPPED,
}
