// Stands in for the backend's order calls (shared/map/data.md §2, rows 10–17): /api/order-item and /api/app-request-intake.
// Each order is kept with its status, assignment and history; the seed file's "orders" are there from the start.
package standin

import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

private val META_KEYS = setOf("updatedByName", "updatedByRole", "sourceApp", "workflowActionKey", "workflowComment")
private val CLOSED_CODES = setOf("COMPLETED", "ARCHIVED", "FORWARDED_TO_MANAGER")
// The status text the app sends beside each code (for ARCHIVED its closed status's label), for a call that gives the code alone.
private val STATUS_TEXTS = mapOf("OPEN" to "Otwarte", "IN_PROGRESS" to "W trakcie", "COMPLETED" to "WYKONANE",
    "FORWARDED_TO_MANAGER" to "Przekazane do zarzadcy", "ARCHIVED" to "ZAMKNIĘTE")

/** Installs the order routes; gives how another route moves an order (by its id) to a status code, with its status text. */
fun StandInServer.installOrderRoutes(seed: JSONObject): (String, String) -> Unit {
    val orders = LinkedHashMap<String, JSONObject>()
    val history = HashMap<String, JSONArray>()
    val seeded = seed.optJSONArray("orders") ?: JSONArray()
    for (index in 0 until seeded.length()) {
        val order = seeded.getJSONObject(index)
        orders[order.getString("orderId")] = order
    }

    fun find(id: String) = orders[id] ?: orders.values.firstOrNull { it.optString("externalOrderId") == id && id.isNotBlank() }

    fun record(order: JSONObject, body: JSONObject, action: String) {
        history.getOrPut(order.getString("orderId")) { JSONArray() }.put(JSONObject()
            .put("at", Instant.now().toString())
            .put("action", body.optString("workflowActionKey").ifBlank { action })
            .put("comment", body.optString("workflowComment"))
            .put("by", body.optString("updatedByName").ifBlank { body.optString("createdByName").ifBlank { body.optString("login") } })
            .put("statusCode", order.optString("statusCode")))
    }

    fun accepted(order: JSONObject) = ok(JSONObject().put("status", "accepted").put("orderId", order.getString("orderId"))
        .put("externalOrderId", order.optString("externalOrderId")).put("fileName", "orders/${order.getString("orderId")}.json")
        .put("acceptedAt", order.optString("acceptedAt")))

    route("GET", "/api/order-item") { request ->
        val completed = request.query["mode"] == "completed"
        list(orders.values.filter { (it.optString("statusCode").uppercase() in CLOSED_CODES) == completed }.map { order ->
            JSONObject(order.toString()).put("workflowHistoryJson", (history[order.getString("orderId")] ?: JSONArray()).toString())
        })
    }
    route("POST", "/api/order-item") { request ->
        val body = request.json()
        val existing = find(body.optString("orderId"))
        when {
            // Create: the creator's fields and no updater; upsert: updatedByName and workDone; workflow: no createdByName.
            !body.has("updatedByName") || body.has("workDone") -> {
                val order = existing ?: JSONObject().put("orderId", body.optString("orderId").ifBlank { UUID.randomUUID().toString() })
                    .put("acceptedAt", Instant.now().toString())
                body.keys().forEach { key -> if (key != "orderId") order.put(key, body.get(key)) }
                orders[order.getString("orderId")] = order
                record(order, body, if (existing == null) "CREATE_ORDER" else "UPSERT_SUBMITTED_ORDER")
                accepted(order)
            }
            body.has("createdByName") -> error(400, "Nieznany rodzaj zapisu zlecenia")
            existing == null -> error(404, "Nie znaleziono zlecenia ${body.optString("orderId")}")
            else -> {
                body.keys().forEach { key -> if (key != "orderId" && key !in META_KEYS) existing.put(key, body.get(key)) }
                if (body.has("statusCode") && !body.has("status")) {
                    existing.put("status", STATUS_TEXTS[body.getString("statusCode").uppercase()] ?: body.getString("statusCode"))
                }
                record(existing, body, "WORKFLOW")
                ok(JSONObject().put("status", "ok").put("orderId", existing.getString("orderId")))
            }
        }
    }
    route("DELETE", "/api/order-item") { request ->
        val order = find(request.query["orderId"].orEmpty()) ?: find(request.query["externalOrderId"].orEmpty())
        when {
            request.query["deletedByRole"].orEmpty().uppercase() !in setOf("ADMIN", "ADMINISTRATOR GLOWNY") ->
                error(403, "Brak uprawnień do usunięcia zlecenia")
            order == null -> error(404, "Nie znaleziono zlecenia ${request.query["orderId"]}")
            else -> {
                orders.remove(order.getString("orderId"))
                ok(JSONObject().put("status", "deleted").put("orderId", order.getString("orderId")))
            }
        }
    }
    route("POST", "/api/app-request-intake") { request ->
        val body = request.json()
        val order = find(body.optString("orderId")) ?: return@route error(404, "Nie znaleziono zlecenia ${body.optString("orderId")}")
        record(order, body, body.optString("requestType"))
        ok(JSONObject().put("status", "accepted").put("requestId", body.optString("requestId")).put("shadowMode", body.optBoolean("shadowMode")))
    }
    return { id, statusCode -> find(id)?.put("statusCode", statusCode)?.put("status", STATUS_TEXTS[statusCode]) }
}
