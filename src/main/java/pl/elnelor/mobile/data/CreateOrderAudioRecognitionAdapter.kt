/*
 * Turns a recognition request into its response in a single direct call.
 */
package pl.elnelor.mobile.data

interface CreateOrderAudioRecognitionAdapter {
    fun recognize(request: CreateOrderAudioRecognitionRequest): CreateOrderAudioRecognitionResponse
}
