/*
 * Shows a short toast with the throwable's message, or a fixed fallback text when the message is
 * null.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import android.widget.Toast

internal fun acceptWorkOrderFailureToast(context: Context, throwable: Throwable) {
    Toast.makeText(
        context,
        throwable.message ?: "Nie udało się przyjąć zlecenia",
        Toast.LENGTH_SHORT
    ).show()
}
