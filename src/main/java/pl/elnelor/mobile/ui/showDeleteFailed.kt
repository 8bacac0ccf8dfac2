/*
 * Toasts a failed delete's message, or a fixed text when the message is null.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import android.widget.Toast

internal fun showDeleteFailed(context: Context, error: Throwable) {
    Toast.makeText(
        context,
        error.message ?: "Nie udało się usunąć zlecenia",
        Toast.LENGTH_SHORT
    ).show()
}
