/*
 * Shows a throwable's message in a short toast, or a fixed text when it is null.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import android.widget.Toast

internal fun showDeleteError(
    context: Context,
    throwable: Throwable
) {
    Toast.makeText(
        context,
        throwable.message ?: "Nie udało się usunąć zlecenia",
        Toast.LENGTH_SHORT
    ).show()
}
