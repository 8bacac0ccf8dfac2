/*
 * Converts local contact entries to and from JSON arrays of localNumber/phoneNumber objects.
 */
package pl.elnelor.mobile.ui

/** Numer lokalu i numer telefonu kontaktu. */
data class CreateOrderLocalContactEntry(
    val localNumber: String,
    val phoneNumber: String,
)

/**
 * Null array gives an empty list; non-object elements are skipped; missing keys read as empty
 * strings.
 */
internal fun parseCreateOrderLocalContacts(array: org.json.JSONArray?): List<CreateOrderLocalContactEntry> =
    (0 until (array?.length() ?: 0)).mapNotNull { index -> array?.optJSONObject(index) }.map {
        CreateOrderLocalContactEntry(it.optString("localNumber"), it.optString("phoneNumber"))
    }

/**
 * Builds one object per entry, in list order.
 */
internal fun createOrderLocalContactsJsonArray(contacts: List<CreateOrderLocalContactEntry>): org.json.JSONArray =
    org.json.JSONArray(contacts.map { org.json.JSONObject().put("localNumber", it.localNumber).put("phoneNumber", it.phoneNumber) })
