/*
 * Shows a short Toast with the error message, or with fixed Polish fallback text.
 */
package pl.elnelor.mobile.ui

import android.widget.Toast

internal fun assignTechnicianFailure(context: android.content.Context, throwable: Throwable) {
    Toast.makeText(context, throwable.message ?: "Nie udało się przypisać użytkownika", Toast.LENGTH_SHORT).show()
}
