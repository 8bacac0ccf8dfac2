/*
 * Turns an order's raw timestamp, address, place text and manager name into a display number of
 * the form ZL-yyyyMMdd-HHmm-manager-Bbuilding-Llocal-checksum. build calls each stateless helper
 * once. Every parser falls back to fixed placeholders (zeros, X, BRK) instead of failing, so any
 * input, empty strings included, yields a well-formed number. Only the checksum sees all raw
 * inputs, fallbackKey included, so it is what separates orders whose other segments coincide.
 */
package pl.elnelor.mobile.data

import java.text.Normalizer
import java.util.Locale

/**
 * Builds a human-readable ZL number for display:
 * date, time, manager code, building, local and a short checksum.
 */
object OrderDisplayIds {
    /**
     * Compared against tokens after normalizeAscii, so entries must be uppercase and without
     * diacritics.
     */
    private val managerNoiseTokens = setOf(
        "ADM",
        "ADMINISTRACJA",
        "BIURO",
        "BUDYNEK",
        "FIRMA",
        "LOKAL",
        "MIESZKANIOWA",
        "POGOTOWIE",
        "PRYWATNY",
        "PUH",
        "SP",
        "SPZOO",
        "TECHNICZNE",
        "WSPOLNOTA",
        "ZARZAD",
        "ZARZADCA"
    )

    fun build(
        rawTimestamp: String,
        address: String,
        place: String = "",
        managerName: String = "",
        fallbackKey: String = ""
    ): String {
        val (dateCode, timeCode) = extractDateAndTimeCode(rawTimestamp)
        val parsedAddress = parseAddressParts(address, place)
        val managerCode = buildManagerCode(managerName)
        val buildingCode = "B" + sanitizeSegment(parsedAddress.buildingNumber, maxLength = 6, fallback = "X")
        val localCode = "L" + sanitizeSegment(parsedAddress.localNumber, maxLength = 5, fallback = "X")
        // The checksum hashes the raw inputs, uppercased but not otherwise normalized, so a
        // difference in spacing alone changes it.
        val checksum = shortChecksum(rawTimestamp, address, place, managerName, fallbackKey)
        return listOf("ZL", dateCode, timeCode, managerCode, buildingCode, localCode, checksum)
            .joinToString("-")
    }

    private fun extractDateAndTimeCode(rawTimestamp: String): Pair<String, String> {
        val normalized = rawTimestamp.trim()
        if (normalized.isBlank()) return "00000000" to "0000"

        // Year-first dates with - or . separators; an optional hour:minute may follow after T or
        // whitespace, and the lazy gap takes the first HH:MM found, ignoring any seconds.
        Regex("(\\d{4})[-.](\\d{2})[-.](\\d{2})(?:[T\\s].*?(\\d{2}):(\\d{2}))?")
            .find(normalized)
            ?.let { match ->
                val dateCode = buildString {
                    append(match.groupValues[1])
                    append(match.groupValues[2])
                    append(match.groupValues[3])
                }
                val timeCode = if (match.groupValues[4].isNotBlank() && match.groupValues[5].isNotBlank()) {
                    "${match.groupValues[4]}${match.groupValues[5]}"
                } else {
                    "0000"
                }
                return dateCode to timeCode
            }

        // Day-first dates with ., - or / separators are reordered to yyyyMMdd, so both forms give
        // the same date code.
        Regex("(\\d{2})[.\\-/](\\d{2})[.\\-/](\\d{4})(?:.*?(\\d{2}):(\\d{2}))?")
            .find(normalized)
            ?.let { match ->
                val dateCode = buildString {
                    append(match.groupValues[3])
                    append(match.groupValues[2])
                    append(match.groupValues[1])
                }
                val timeCode = if (match.groupValues[4].isNotBlank() && match.groupValues[5].isNotBlank()) {
                    "${match.groupValues[4]}${match.groupValues[5]}"
                } else {
                    "0000"
                }
                return dateCode to timeCode
            }

        return "00000000" to "0000"
    }

    private fun parseAddressParts(address: String, place: String): DisplayAddressParts {
        val normalizedAddress = address.trim().replace(Regex("\\s+"), " ")
        if (normalizedAddress.isBlank()) {
            return DisplayAddressParts(
                buildingNumber = "",
                localNumber = extractLocalNumber(place)
            )
        }

        // Spaces around a slash are removed first, so 'Street 12 / 4a' becomes 'Street 12/4a' and
        // yields building 12, local 4a.
        val compactAddress = normalizedAddress.replace(Regex("\\s*/\\s*"), "/")
        Regex("^(.*?)(\\d+[A-Za-z]?)(?:/(\\d+[A-Za-z]?))$")
            .matchEntire(compactAddress)
            ?.let { match ->
                return DisplayAddressParts(
                    buildingNumber = match.groupValues[2].trim(),
                    localNumber = match.groupValues[3].trim()
                )
            }

        // Without a trailing slash pair, a trailing number is the building and the local comes
        // from place; e.g. 'Street 7' gives building 7.
        Regex("^(.*?)(\\d+[A-Za-z]?(?:[/-]\\d+[A-Za-z]?)?)$")
            .matchEntire(normalizedAddress)
            ?.let { match ->
                return DisplayAddressParts(
                    buildingNumber = match.groupValues[2].trim(),
                    localNumber = extractLocalNumber(place)
                )
            }

        return DisplayAddressParts(
            buildingNumber = "",
            localNumber = extractLocalNumber(place)
        )
    }

    private fun extractLocalNumber(place: String): String {
        val normalized = place.trim()
        if (normalized.isBlank()) return ""

        // Finds lokal, mieszkanie, m or m. as a whole word in any case, then takes the run of
        // letters, digits, / and - after it; e.g. 'm. 7' gives 7.
        Regex("(?<!\\p{L})(?:lokal|mieszkanie|m\\.?)(?!\\p{L})\\s*([\\dA-Za-z/-]+)", RegexOption.IGNORE_CASE)
            .find(normalized)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
            ?.let { return it }

        return ""
    }

    private fun buildManagerCode(managerName: String): String {
        val normalized = normalizeAscii(managerName)
        if (normalized.isBlank()) return "BRK"

        val tokens = Regex("[^A-Z0-9]+")
            .split(normalized)
            .filter { it.isNotBlank() }
            .filterNot { it in managerNoiseTokens }
            .filter { token -> token.any { it.isLetterOrDigit() } }

        // Takes the first letter of up to three remaining tokens; e.g. 'Wspolnota Mieszkaniowa Pod
        // Lipami' drops two noise tokens and gives PL.
        val initialsCode = tokens.take(3).joinToString(separator = "") { it.first().toString() }.take(3)
        if (initialsCode.length >= 2) {
            return initialsCode
        }

        // With fewer than two initials, the first three characters of the lone token are used, or
        // of the first raw token when all were noise; e.g. 'SP' alone gives SPX.
        val fallbackToken = tokens.firstOrNull()?.take(3).orEmpty().ifBlank {
            Regex("[^A-Z0-9]+")
                .split(normalized)
                .firstOrNull { it.isNotBlank() }
                ?.take(3)
                .orEmpty()
        }
        return fallbackToken.padEnd(3, 'X').take(3).ifBlank { "BRK" }
    }

    private fun sanitizeSegment(rawValue: String, maxLength: Int, fallback: String): String {
        // Uppercased and stripped of every non-alphanumeric character before truncation, so '12a'
        // gives 12A.
        return normalizeAscii(rawValue)
            .replace(Regex("[^A-Z0-9]+"), "")
            .take(maxLength)
            .ifBlank { fallback }
    }

    private fun normalizeAscii(rawValue: String): String {
        // NFD splits accented letters into a base letter plus a combining mark, which is removed;
        // letters without a decomposition, such as Ł, remain.
        return Normalizer.normalize(rawValue.trim(), Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .uppercase(Locale.ROOT)
    }

    private fun shortChecksum(vararg parts: String): String {
        // Each step computes acc*33 plus the char code, kept below 46656 (36^3), so the base-36
        // form has at most three characters and is left-padded with 0; e.g. acc 35 gives 00Z.
        val source = parts.joinToString(separator = "|").uppercase(Locale.ROOT)
        var acc = 0
        source.forEach { char ->
            acc = ((acc * 33) + char.code) % 46656
        }
        return acc.toString(36).uppercase(Locale.ROOT).padStart(3, '0')
    }

    private data class DisplayAddressParts(
        val buildingNumber: String,
        val localNumber: String
    )
}
