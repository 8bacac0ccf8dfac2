/*
 * Shows a short toast confirming the resend to the manager, then asks the open-orders view model
 * to refresh.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import android.widget.Toast

internal fun showRetrySentToast(context: Context, openOrdersViewModel: OpenOrdersViewModel) {
    Toast.makeText(context, "Ponowiono wysyłkę do zarządcy", Toast.LENGTH_SHORT).show()
    openOrdersViewModel.refresh(true, false)
}
