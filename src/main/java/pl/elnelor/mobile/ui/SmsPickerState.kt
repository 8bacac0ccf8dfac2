/*
 * SMS picker state whose defaults describe an idle, empty picker with no error.
 */
package pl.elnelor.mobile.ui

internal data class SmsPickerState(
    val loading: Boolean = false,
    val items: List<SmsInboxItem> = emptyList(),
    val error: String? = null
)
