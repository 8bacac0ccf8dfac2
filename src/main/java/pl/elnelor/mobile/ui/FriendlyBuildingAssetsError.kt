package pl.elnelor.mobile.ui

import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** The text shown in place of building assets that could not be fetched. */
internal fun friendlyBuildingAssetsError(throwable: Throwable): String = when (throwable) {
    is SocketTimeoutException -> "Serwer nie odpowiedział na czas. Spróbuj ponownie."
    is UnknownHostException -> "Brak połączenia z serwerem."
    else -> throwable.message?.takeIf { it.isNotBlank() } ?: "Nie udało się pobrać urządzeń i kontaktów budynku"
}
