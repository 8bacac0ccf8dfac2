/*
 * Finishes a successful offer send by clearing the saving flag and showing the server message and
 * a toast, then closes the dialog and clears the message after a pause.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import pl.elnelor.mobile.data.MailCommandResponse

internal suspend fun sendStandaloneOfferConfirmation(
    response: MailCommandResponse?,
    context: Context,
    standaloneOfferSaving: MutableState<Boolean>,
    standaloneOfferMessage: MutableState<String?>,
    showStandaloneOfferDialog: MutableState<Boolean>,
) {
    standaloneOfferSaving.value = false
    // A null response or a blank built message falls back to the fixed confirmation text.
    standaloneOfferMessage.value = response?.let(::buildMailCommandServerMessage).orEmpty().ifBlank { "Oferta wysłana." }
    // The toast shows the response status, or a fallback when the status is null or blank.
    Toast.makeText(context, response?.status?.ifBlank { null } ?: "Oferta wysłana", Toast.LENGTH_SHORT).show()
    // Keep the confirmation visible briefly before closing the dialog.
    delay(800)
    showStandaloneOfferDialog.value = false
    standaloneOfferMessage.value = null
}
