package pl.elnelor.mobile.data

class BackendRepository {

    private fun parseOpenOrdersCsv(csv: String): List<OpenOrderItem> {
        // Blank lines are removed before indexing. The index below therefore counts non-blank rows
        // after the header, including rows later rejected for too few columns.
        val lines = csv.lineSequence().filter { it.isNotBlank() }.toList()
        // Any lines before the header are skipped. If there is no header, the result is an empty
        // list.
        val headerIndex = lines.indexOfFirst { it.startsWith("zlecenie_id;") }
        if (headerIndex == -1) return emptyList()
        return lines.drop(headerIndex + 1).mapIndexedNotNull { index, line ->
            val columns = parseDelimitedLine(line, ';')
            // Short rows are dropped silently. Columns up to 22 are then present, but getOrElse
            // still guards each read.
            if (columns.size < 23) return@mapIndexedNotNull null
            val externalOrderId = columns.getOrElse(0) { "" }
            // Rows without an order id get a display id built from the other columns
            val displayOrderId = externalOrderId.ifBlank {
                OrderDisplayIds.build(
                    rawId = columns.getOrElse(2) { "" }.ifBlank { columns.getOrElse(3) { "" } },
                    address = columns.getOrElse(4) { "" },
                    nazwa = columns.getOrElse(5) { "" },
                    zarzadca = columns.getOrElse(11) { "" },
                    stableFallback = columns.getOrElse(22) { "" } + "|open|$index"
                )
            }
            val zarzadca = columns.getOrElse(11) { "" }
            val reporter = columns.getOrElse(8) { "" }
            val address = columns.getOrElse(4) { "" }
            val questionnaireSource = columns.getOrElse(22) { "" }
            val identifiers = OrderIdentifiers(
                id = StableIds.entity(
                    "order",
                    externalOrderId,
                    address,
                    columns.getOrElse(5) { "" },
                    zarzadca,
                    questionnaireSource
                ),
                externalOrderId = displayOrderId,
                buildingId = StableIds.entity("building", address, zarzadca, columns.getOrElse(12) { "" }),
                zarzadcaId = buildEntityRef("manager", zarzadca).id,
                reporterId = buildEntityRef("user", reporter, address).id
            )
            OpenOrderItem(
                identifiers = identifiers,
                responsibility = OrderResponsibility(
                    reporter = buildEntityRef("user", reporter, address),
                    zarzadca = buildEntityRef("manager", zarzadca),
                    ownershipType = OwnershipType.infer(
                        nazwa = columns.getOrElse(5) { "" },
                        typByudowy = columns.getOrElse(16) { "" }
                    )
                ),
                request = OrderRequestData(
                    zgloszenie = columns.getOrElse(2) { "" },
                    dataWplywu = columns.getOrElse(3) { "" },
                    adres = columns.getOrElse(4) { "" },
                    miejscowosc = columns.getOrElse(6) { "" },
                    widzialnosc = columns.getOrElse(7) { "" },
                    uwagi = columns.getOrElse(9) { "" },
                    nazwa = columns.getOrElse(5) { "" },
                    typBudynku = columns.getOrElse(12) { "" }
                ),
                execution = OrderExecutionData(
                    zakres = columns.getOrElse(20) { "" }
                ),
                valuation = OrderValuationData(
                    typByudowy = columns.getOrElse(16) { "" }
                ),
                materials = OrderMaterialData(
                    nrZadaniaMagazynowego = columns.getOrElse(19) { "" }
                ),
                time = OrderTimeData(
                    dataWykonania = columns.getOrElse(17) { "" },
                    dataZakonczenia = columns.getOrElse(18) { "" }
                ),
                lifecycle = OrderLifecycleData(
                    liczbaDni = columns.getOrElse(1) { "" },
                    status = OrderStatus.fromRaw(columns.getOrElse(13) { "" }),
                    originalStatusValue = columns.getOrElse(13) { "" },
                    termin = columns.getOrElse(14) { "" },
                    dataWplydon = columns.getOrElse(21) { "" },
                    questionnaireSource = questionnaireSource
                )
            )
        }
    }

    private fun parseCompletedOrdersCsv(csv: String): List<CompletedOrderItem> {
        val lines = csv.lineSequence().filter { it.isNotBlank() }.toList()
        val headerIndex = lines.indexOfFirst { it.startsWith("zlecenie_id;") }
        if (headerIndex == -1) return emptyList()
        return lines.drop(headerIndex + 1).mapIndexedNotNull { index, line ->
            val columns = parseDelimitedLine(line, ';')
            // Completed exports need 27 columns, since the questionnaire source is in column 26.
            if (columns.size < 27) return@mapIndexedNotNull null
            val externalOrderId = columns.getOrElse(0) { "" }
            // Rows without an order id get a display id built from the other columns
            val displayOrderId = externalOrderId.ifBlank {
                OrderDisplayIds.build(
                    rawId = columns.getOrElse(3) { "" }.ifBlank { columns.getOrElse(2) { "" } },
                    address = columns.getOrElse(4) { "" },
                    nazwa = columns.getOrElse(5) { "" },
                    zarzadca = columns.getOrElse(11) { "" },
                    stableFallback = columns.getOrElse(26) { "" } + "|done|$index"
                )
            }
            val zarzadca = columns.getOrElse(11) { "" }
            val reporter = columns.getOrElse(8) { "" }
            val address = columns.getOrElse(4) { "" }
            val questionnaireSource = columns.getOrElse(26) { "" }
            val identifiers = OrderIdentifiers(
                id = StableIds.entity(
                    "order",
                    externalOrderId,
                    address,
                    columns.getOrElse(5) { "" },
                    zarzadca,
                    columns.getOrElse(3) { "" },
                    questionnaireSource
                ),
                externalOrderId = displayOrderId,
                buildingId = StableIds.entity("building", address, zarzadca, columns.getOrElse(12) { "" }),
                zarzadcaId = buildEntityRef("manager", zarzadca).id,
                reporterId = buildEntityRef("user", reporter, address).id
            )
            CompletedOrderItem(
                identifiers = identifiers,
                responsibility = OrderResponsibility(
                    reporter = buildEntityRef("user", reporter, address),
                    zarzadca = buildEntityRef("manager", zarzadca),
                    ownershipType = OwnershipType.infer(
                        nazwa = columns.getOrElse(5) { "" },
                        typByudowy = columns.getOrElse(15) { "" }
                    )
                ),
                request = OrderRequestData(
                    zgloszenie = columns.getOrElse(2) { "" },
                    adres = columns.getOrElse(4) { "" },
                    miejscowosc = columns.getOrElse(6) { "" },
                    nazwa = columns.getOrElse(5) { "" },
                    uwagi = columns.getOrElse(9) { "" },
                    typBudynku = columns.getOrElse(12) { "" }
                ),
                execution = OrderExecutionData(
                    dataPrzyjecia = columns.getOrElse(3) { "" },
                    wykonawca = columns.getOrElse(7) { "" },
                    zakres = columns.getOrElse(16) { "" }
                ),
                valuation = OrderValuationData(
                    typByudowy = columns.getOrElse(15) { "" },
                    roboczogodziny = columns.getOrElse(21) { "" },
                    wartoscRobocizny = columns.getOrElse(22) { "" }
                ),
                materials = OrderMaterialData(
                    wartoscMaterialow = columns.getOrElse(19) { "" },
                    wartoscBrutto = columns.getOrElse(20) { "" }
                ),
                time = OrderTimeData(
                    dataWykonaniaKoniec = columns.getOrElse(17) { "" },
                    zuzyte = columns.getOrElse(18) { "" }
                ),
                lifecycle = OrderLifecycleData(
                    liczbaDni = columns.getOrElse(1) { "" },
                    status = columns.getOrElse(13) { "" }.takeIf { it.isNotBlank() }
                        ?.let { OrderStatus.fromRaw(it) } ?: OrderStatus.ZAMKNIETE,
                    originalStatusValue = columns.getOrElse(13) { "" },
                    questionnaireSource = questionnaireSource
                )
            )
        }
    }

    /**
     * The name is kept as given, and the id is built from the prefix, the name and any extra
     * parts. Reporters pass the address, so the same name at two addresses gets two ids.
     */
    private fun buildEntityRef(prefix: String, name: String, vararg extraParts: String): EntityRef {
        return EntityRef(
            id = StableIds.entity(prefix, name, *extraParts),
            name = name
        )
    }

    /**
     * Splits on the delimiter except inside double quotes, and the quotes themselves are not kept.
     * Example: a;"b;c";x gives [a, b;c, x]. An empty line gives one empty field, and a trailing
     * delimiter adds a trailing empty field.
     */
    private fun parseDelimitedLine(line: String, delimiter: Char): List<String> {
        val result = mutableListOf<String>()
        val current = StringBuilder()
        var inQuotes = false
        var index = 0
        while (index < line.length) {
            val char = line[index]
            when {
                // This check must come before the plain quote toggle below. Otherwise a doubled
                // quote inside a quoted field would flip the state twice and lose the literal
                // quote. Example: "say ""hi""" yields say "hi".
                char == '"' && inQuotes && index + 1 < line.length && line[index + 1] == '"' -> {
                    current.append('"')
                    index++
                }

                char == '"' -> inQuotes = !inQuotes
                char == delimiter && !inQuotes -> {
                    result += current.toString()
                    current.clear()
                }

                else -> current.append(char)
            }
            index++
        }
        // The last field has no delimiter after it, so it is added here. This means the result
        // always has at least one element.
        result += current.toString()
        return result
    }

    private fun escapeJson(value: String): String {
        // Backslashes are escaped first. If the quote were escaped first, its added backslash
        // would be doubled.
        return value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
    }
}
