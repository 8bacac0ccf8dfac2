/*
 * Shows a short toast with the failure message, or a fixed fallback text when the message is null.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import android.widget.Toast

suspend fun showDeleteErrorToast(
    context: Context,
    throwable: Throwable
) {
    Toast.makeText(
        context,
        throwable.message ?: "Nie udało się usunąć wpisów z kolejki",
        Toast.LENGTH_SHORT
    ).show()
}
