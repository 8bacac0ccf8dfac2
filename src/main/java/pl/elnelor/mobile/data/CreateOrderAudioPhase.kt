/*
 * Steps of an audio intake, from idle through recording, sending and review.
 */
package pl.elnelor.mobile.data

enum class CreateOrderAudioPhase { IDLE, RECORDING, READY_TO_SEND, SENDING, NEEDS_REVIEW, ERROR }
