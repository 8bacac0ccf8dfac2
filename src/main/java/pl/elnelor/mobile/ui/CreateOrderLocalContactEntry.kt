package pl.elnelor.mobile.ui

/** Numer lokalu i numer telefonu kontaktu. */
data class CreateOrderLocalContactEntry(
    val localNumber: String,
    val phoneNumber: String,
)
