package pl.elnelor.mobile.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import org.json.JSONArray
import org.json.JSONObject

class BackendRepository(private val baseUrl: String) {
    @Throws(IOException::class)
    fun saveBuildingIssueNote(payload: BuildingIssueNotePayload): String {
        val url = URL("$baseUrl/api/building-note")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 10_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        val json = """
            {
              "orderId": "${escapeJson(payload.orderId)}",
              "buildingAddress": "${escapeJson(payload.buildingAddress)}",
              "issueType": "${escapeJson(payload.issueType)}",
              "noteText": "${escapeJson(payload.noteText)}",
              "submittedBy": "${escapeJson(payload.submittedBy)}",
              "submittedRole": "${escapeJson(payload.submittedRole)}",
              "appVersion": "${escapeJson(payload.appVersion)}",
              "noteMode": "${escapeJson(payload.noteMode)}",
              "modifyTargetFileName": "${escapeJson(payload.modifyTargetFileName)}",
              "coSeasonStatus": "${escapeJson(payload.coSeasonStatus)}",
              "coSeasonChangedAt": "${escapeJson(payload.coSeasonChangedAt)}",
              "coSeasonChangedBy": "${escapeJson(payload.coSeasonChangedBy)}"
            }
        """.trimIndent()
        // The body is sent before the response is read.
        connection.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
        try {
            val body = parseResponseObject(connection, "Nie udało się zapisać uwagi do budynku")
            // A response without "path" returns "" rather than failing.
            return body.optString("path", "")
        } finally {
            connection.disconnect()
        }
    }

    private fun decodeCsvBytes(bytes: ByteArray): String {
        val candidates = listOf(
            String(bytes, Charsets.UTF_8),
            String(bytes, Charset.forName("windows-1250")),
            String(bytes, Charset.forName("ISO-8859-2"))
        )
        // minByOrNull keeps the first of equal scores, so UTF-8 wins ties, windows-1250 beats
        // ISO-8859-2, and the elvis branch is never reached because the list is never empty.
        return candidates.minByOrNull(::countEncodingArtifacts) ?: String(bytes, Charsets.UTF_8)
    }

    private fun countEncodingArtifacts(value: String): Int {
        // A replacement character weighs 12 times a marker. Two U+FFFD and three marker hits score
        // 2 * 12 + 3 = 27.
        val replacementCharPenalty = value.count { it == '\uFFFD' } * 12
        // Fragments typical of text decoded with the wrong charset
        val suspiciousPairs = listOf(
            "\u0102\u0083", "\u0102\u201e", "\u0102\u2026",
            "\u00c4\u201a", "\u00c4\u0105", "\u0102\u201a", "\u010f\u017c\u02dd"
        )
        // windowed counts overlapping occurrences, and a text shorter than a marker adds 0 for it.
        val markerPenalty = suspiciousPairs.sumOf { marker ->
            value.windowed(marker.length).count { it == marker }
        }
        return replacementCharPenalty + markerPenalty
    }

    private fun parseBuildingsCsv(csv: String): List<BuildingItem> {
        // Blank lines are dropped before the header is taken, so the header is the first non-blank
        // line. A file with only a header returns an empty list.
        val lines = csv.lines().filter { it.isNotBlank() }
        if (lines.size <= 1) return emptyList()
        val header = parseCsvLine(lines.first()).map { it.trim() }
        return lines.drop(1).mapNotNull { line ->
            val values = parseCsvLine(line)
            // Rows with fewer than 7 fields are skipped. Index 7 for the billing mode needs an
            // eighth field and otherwise gives "".
            if (values.size < 7) return@mapNotNull null
            val title = pickValue(header, values, 1, "adres_budynku", "address", "address_display")
            val manager = pickValue(header, values, 2, "zarzadca", "manager", "manager_name", "manager_company_name")
            val managerContactEmail = pickValue(header, values, -1, "manager_contact_email", "managerContactEmail", "contactEmail", "email", "mail")
            val branch = pickValue(header, values, 3, "oddzial", "branch", "adm_branch")
            val customName = pickValue(header, values, 4, "nazwa_wlasna", "custom_name", "common_name")
            val stableBuildingId = StableIds.entity("building", title, manager, branch, customName)
            val stableManagerId = StableIds.entity("manager", manager)
            BuildingItem(
                buildingId = stableBuildingId,
                lp = values.getOrElse(0) { "" },
                title = title,
                manager = manager,
                managerContactEmail = managerContactEmail,
                branch = branch,
                customName = customName,
                emergencyOperator = pickValue(header, values, 5, "kto_obsluguje_pogotowie", "emergency_operator"),
                emergencyBillingMode = pickValue(header, values, 7, "tryb_rozliczenia_pogotowia", "emergency_billing_mode"),
                notes = pickValue(header, values, 6, "uwagi", "notes", "general_info"),
                registryData = BuildingRegistryData(
                    buildingId = stableBuildingId,
                    managerCompanyId = stableManagerId,
                    addressDisplay = title
                )
            )
        }
    }

    /**
     * Header names are tried in order, and a name whose column exists but holds a blank value
     * falls through to the next name. Only then is the positional column used. A fallbackIndex of
     * -1 is never in range, so that field has no positional fallback and yields "".
     */
    private fun pickValue(header: List<String>, values: List<String>, fallbackIndex: Int, vararg names: String): String {
        for (name in names) {
            val index = header.indexOfFirst { it.equals(name, ignoreCase = true) }
            val value = values.getOrNull(index)
            if (index >= 0 && !value.isNullOrBlank()) return value
        }
        return if (fallbackIndex in values.indices) values[fallbackIndex] else ""
    }

    private fun parseBuildingsJson(root: JSONObject): List<BuildingItem> {
        val items = root.optJSONArray("items") ?: JSONArray()
        val result = mutableListOf<BuildingItem>()
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val title = item.optString("title").trim().ifBlank { item.optString("address").trim() }.ifBlank { item.optString("addressDisplay").trim() }
            // Entries with no title, address or addressDisplay are dropped.
            if (title.isBlank()) continue
            val manager = item.optString("managerCompanyName").trim().ifBlank { item.optString("manager").trim() }
            val branch = item.optString("branch").trim().ifBlank { item.optString("metaLeft").trim() }
            val customName = item.optString("customName").trim()
            // A server-supplied buildingId or _key takes precedence. The derived id is used only
            // when both are blank.
            val stableBuildingId = item.optString("buildingId").trim().ifBlank { item.optString("_key").trim() }.ifBlank {
                StableIds.entity("building", title, manager, branch, customName)
            }
            val stableManagerId = item.optString("managerCompanyId").trim().ifBlank {
                StableIds.entity("manager", manager)
            }
            result.add(
                BuildingItem(
                    buildingId = stableBuildingId,
                    lp = item.optString("lp").trim().ifBlank { (index + 1).toString() },
                    title = title,
                    manager = manager,
                    managerContactEmail = item.optString("managerContactEmail").trim().ifBlank { item.optString("contactEmail").trim() },
                    branch = branch,
                    customName = customName,
                    emergencyOperator = item.optString("emergencyOperator").trim().ifBlank {
                        item.optString("serviceOperator").trim().ifBlank { item.optString("metaRight").trim() }
                    },
                    emergencyBillingMode = item.optString("emergencyBillingMode").trim().ifBlank { item.optString("buildingBillingMode").trim() },
                    notes = item.optString("notes").trim().ifBlank { item.optString("generalInfo").trim().ifBlank { item.optString("note").trim() } },
                    registryData = BuildingRegistryData(
                        buildingId = stableBuildingId,
                        managerCompanyId = stableManagerId,
                        addressDisplay = title
                    )
                )
            )
        }
        return result
    }

    private fun parseCsvLine(line: String): List<String> {
        val values = mutableListOf<String>()
        val current = StringBuilder()
        var inQuotes = false
        var index = 0
        while (index < line.length) {
            val char = line[index]
            when {
                // Inside quotes, a doubled quote becomes one literal quote and the second one is
                // skipped. A lone quote only toggles state and is not kept.
                char == '"' && inQuotes && index + 1 < line.length && line[index + 1] == '"' -> {
                    current.append('"')
                    index++
                }
                char == '"' -> inQuotes = !inQuotes
                char == ',' && !inQuotes -> {
                    values.add(current.toString())
                    current.clear()
                }
                else -> current.append(char)
            }
            index++
        }
        // The last field is always added, so "a,,b" gives ["a", "", "b"] and an empty line gives
        // [""].
        values.add(current.toString())
        return values
    }

}
