package pl.elnelor.mobile.ui

import org.json.JSONArray
import org.json.JSONObject

/** The unit phones of a create-order draft; entries without a unit or a phone are skipped. */
internal fun parseCreateOrderLocalContacts(array: JSONArray?): List<CreateOrderLocalContactEntry> {
    if (array == null) return emptyList()
    return (0 until array.length()).mapNotNull { index ->
        val item = array.optJSONObject(index) ?: return@mapNotNull null
        CreateOrderLocalContactEntry(item.optString("localNumber"), item.optString("phoneNumber"))
            .takeIf { it.localNumber.isNotBlank() && it.phoneNumber.isNotBlank() }
    }
}

internal fun createOrderLocalContactsJsonArray(contacts: List<CreateOrderLocalContactEntry>): JSONArray =
    JSONArray(contacts.map { JSONObject().put("localNumber", it.localNumber).put("phoneNumber", it.phoneNumber) })
