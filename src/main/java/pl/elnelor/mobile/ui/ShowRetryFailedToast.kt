/*
 * Shows a long toast with the retry failure's message, or a fixed Polish fallback when there is
 * none.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import android.widget.Toast

internal fun showRetryFailedToast(context: Context, throwable: Throwable) {
    Toast.makeText(
        context,
        throwable.message ?: "Nie udało się ponowić wysyłki do zarządcy",
        Toast.LENGTH_LONG
    ).show()
}
