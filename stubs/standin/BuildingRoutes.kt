// Stands in for the backend's building calls (shared/map/data.md §2, rows 9, 18, 24-26): the buildings
// and their assets come from seed.json ("buildings", each with its "assets"); building notes start
// empty and are kept as the app sends them, with the administrator's decisions.
package standin

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

fun StandInServer.installBuildingRoutes(seed: JSONObject) {
    val buildings = seed.optJSONArray("buildings") ?: JSONArray()
    val notes = ArrayList<JSONObject>()

    fun normalized(text: String) = text.trim().replace(Regex("\\s+"), " ").lowercase()
    fun addressKey(address: String) = normalized(address).replace(Regex("[^\\p{L}\\d]+"), "-").trim('-')
    // An address names a building when it is the building's address, alone or followed by a unit.
    fun ofBuilding(address: String, building: JSONObject): Boolean {
        val wanted = normalized(address)
        val own = normalized(building.getString("address"))
        return wanted == own || wanted.startsWith("$own/") || wanted.startsWith("$own ")
    }
    fun seeded() = (0 until buildings.length()).map(buildings::getJSONObject)
    // Notes of one building match whatever unit of it the order names.
    fun buildingKey(address: String) = seeded().firstOrNull { ofBuilding(address, it) }?.getString("address")?.let(::normalized) ?: normalized(address)

    route("GET", "/api/buildings") {
        list(seeded().map { building ->
            JSONObject(building, building.keys().asSequence().filter { it != "assets" }.toList().toTypedArray())
        })
    }
    route("GET", "/api/building-assets") { request ->
        val address = request.query["address"].orEmpty()
        val key = request.query["buildingAddressKey"].orEmpty()
        val building = seeded().firstOrNull {
            (address.isNotBlank() && ofBuilding(address, it)) || (key.isNotBlank() && key == addressKey(it.getString("address")))
        }
        if (building == null) {
            error(404, "Nie znaleziono budynku")
        } else {
            val search = normalized(request.query["q"].orEmpty())
            val assets = building.optJSONArray("assets") ?: JSONArray()
            val all = (0 until assets.length()).map { index ->
                JSONObject(assets.getJSONObject(index).toString())
                    .put("buildingAddressKey", addressKey(building.getString("address")))
                    .put("addressDisplay", building.getString("address"))
            }
            // A search matches any text of an asset; digits also match the phone without its spaces.
            val found = all.filter { asset ->
                search.isBlank() || asset.keys().asSequence().any { normalized(asset.optString(it)).contains(search) } ||
                    (search.any(Char::isDigit) && asset.optString("contactPhone").filter(Char::isDigit).contains(search.filter(Char::isDigit)))
            }
            ok(JSONObject()
                .put("buildingAddressKey", addressKey(building.getString("address")))
                .put("accessMode", "FULL")
                .put("ttlSeconds", 300)
                .put("searchQuery", search)
                .put("totalMatches", found.size)
                .put("truncated", false)
                .put("items", JSONArray(found)))
        }
    }
    route("GET", "/api/building-notes") { request ->
        val address = request.query["buildingAddress"].orEmpty()
        val status = request.query["approvalStatus"].orEmpty()
        list(notes.filter { note ->
            (address.isBlank() || buildingKey(note.getString("buildingAddress")) == buildingKey(address)) &&
                (status.isBlank() || note.getString("approvalStatus").equals(status, ignoreCase = true))
        })
    }
    // An administrator's own note stands at once; any other note, and every modification request, waits for a decision.
    route("POST", "/api/building-note") { request ->
        val note = request.json()
        if (note.optString("buildingAddress").isBlank()) {
            error(400, "Brak adresu budynku")
        } else {
            val approved = note.optString("submittedRole") == "ADMIN" && note.optString("noteMode") != "MODIFY_REQUEST"
            note.put("fileName", "building-notes/${notes.size + 1}.json")
                .put("savedAt", Instant.now().toString())
                .put("approvalStatus", if (approved) "APPROVED" else "PENDING")
            notes += note
            ok(JSONObject().put("path", note.getString("fileName")))
        }
    }
    route("POST", "/api/building-note-action") { request ->
        val action = request.json()
        val note = notes.firstOrNull { it.getString("fileName") == action.optString("fileName") }
        val status = when (action.optString("action")) {
            "APPROVE" -> "APPROVED"
            "REJECT" -> "REJECTED"
            else -> ""
        }
        when {
            note == null -> error(404, "Nie znaleziono uwagi")
            status.isEmpty() -> error(400, "Nieznana decyzja")
            action.optString("decidedRole") != "ADMIN" -> error(403, "Decyzję podejmuje administrator")
            else -> {
                note.put("approvalStatus", status)
                    .put("decidedBy", action.optString("decidedBy"))
                    .put("decisionComment", action.optString("comment"))
                ok(JSONObject().put("status", status))
            }
        }
    }
}
