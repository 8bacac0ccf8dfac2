package pl.elnelor.mobile.ui

/** Numer lokalu i numer telefonu kontaktu. */
private data class CreateOrderLocalContactEntry(
    val localNumber: String,
    val phoneNumber: String,
)
