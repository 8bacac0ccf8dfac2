package pl.elnelor.mobile.ui

import android.content.Context
import android.provider.Telephony
import java.io.File
import java.time.Instant
import java.util.Base64
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.CreateOrderAudioField
import pl.elnelor.mobile.data.CreateOrderAudioSuggestion
import pl.elnelor.mobile.data.CreateOrderAudioSuggestionDecision
import pl.elnelor.mobile.data.OrderIntakeAiDraftResponse
import pl.elnelor.mobile.data.shouldAutofill

/**
 * The sender and the local buildings whose street the text names, one per line, for the AI draft.
 */
internal fun buildOrderIntakeAiBuildingContext(
    sharedText: String,
    sourceSender: String,
    localBuildings: List<BuildingItem>
): String = buildString {
    if (sourceSender.isNotBlank()) appendLine("Nadawca: ${sourceSender.trim()}")
    localBuildings
        .filter { building ->
            building.address.split(' ', ',').any { word -> word.length > 3 && word.none(Char::isDigit) && sharedText.contains(word, ignoreCase = true) }
        }
        .take(10)
        .forEach { appendLine("Budynek: ${it.address} (${it.manager})") }
}.trim()

/**
 * The newest SMS of the inbox first, read through the SMS content provider; needs READ_SMS.
 */
internal fun Context.readRecentSmsInbox(limit: Int = 50): List<SmsInboxItem> {
    val items = ArrayList<SmsInboxItem>()
    contentResolver.query(
        Telephony.Sms.Inbox.CONTENT_URI,
        arrayOf(Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE),
        null,
        null,
        Telephony.Sms.DEFAULT_SORT_ORDER
    )?.use { cursor ->
        while (items.size < limit && cursor.moveToNext()) {
            items += SmsInboxItem(
                id = cursor.getString(0).orEmpty(),
                sender = cursor.getString(1).orEmpty(),
                body = cursor.getString(2).orEmpty(),
                dateMillis = cursor.getLong(3)
            )
        }
    }
    return items
}

/**
 * Fills the form from an AI draft; a blank field of the draft keeps what the form holds.
 */
internal fun applyOrderIntakeAiDraft(state: CreateOrderState, draft: OrderIntakeAiDraftResponse): CreateOrderState = state.copy(
    address = draft.address.ifBlank { state.address },
    street = draft.street.ifBlank { state.street },
    buildingNumber = draft.buildingNumber.ifBlank { state.buildingNumber },
    localNumber = draft.localNumber.ifBlank { state.localNumber },
    category = CreateOrderCategory.entries.firstOrNull { it.value.equals(draft.category.trim(), ignoreCase = true) } ?: state.category,
    acceptedScope = draft.description.ifBlank { draft.scope }.ifBlank { state.acceptedScope },
    placeDescription = draft.placeDescription.ifBlank { state.placeDescription },
    reportedBy = draft.reportedBy.ifBlank { state.reportedBy },
    contactPhone = draft.contactPhone.ifBlank { state.contactPhone },
    priority = CreateOrderPriority.entries.firstOrNull { it.value.equals(draft.priority.trim(), ignoreCase = true) } ?: state.priority,
    saving = false,
    message = listOf(draft.warnings, draft.missingFields.takeIf { it.isNotBlank() }?.let { "Brakuje: $it" }.orEmpty())
        .filter { it.isNotBlank() }
        .joinToString(" ")
        .ifBlank { "Uzupełniono formularz ze zgłoszenia." },
    error = null
)

internal fun encodeFileToBase64(file: File, maxBytes: Long): String {
    require(file.length() in 1L..maxBytes) { "Nagranie jest puste albo większe niż ${maxBytes / (1024L * 1024L)} MB" }
    return Base64.getEncoder().encodeToString(file.readBytes())
}

internal fun buildVoiceIntakeFeedbackNote(state: VoiceIntakeState, login: String, role: String): String = buildString {
    appendLine("Nagranie zgłoszenia (${state.durationMillis / 1000L} s)")
    appendLine("Nagrano: ${Instant.ofEpochMilli(state.recordedAtMillis)}")
    append("Zgłaszający: $login ($role)")
}

/** What the form holds in the field a recording suggestion is for. */
internal fun CreateOrderState.audioFieldValue(field: CreateOrderAudioField): String = when (field) {
    CreateOrderAudioField.ADDRESS -> buildCreateOrderAddress(street, buildingNumber, "", address)
    CreateOrderAudioField.LOCAL -> localNumber
    CreateOrderAudioField.REPORTER -> reportedBy
    CreateOrderAudioField.PHONE -> contactPhone
    CreateOrderAudioField.CATEGORY -> ""
    CreateOrderAudioField.DESCRIPTION -> acceptedScope
    CreateOrderAudioField.PRIORITY -> ""
    CreateOrderAudioField.TERM -> plannedDate
}

private fun CreateOrderState.withAudioSuggestion(suggestion: CreateOrderAudioSuggestion): CreateOrderState {
    val value = suggestion.value.trim()
    return when (suggestion.field) {
        CreateOrderAudioField.ADDRESS -> parseUiAddressParts(value).let {
            copy(address = value, street = it.street, buildingNumber = it.buildingNumber, localNumber = it.localNumber.ifBlank { localNumber })
        }
        CreateOrderAudioField.LOCAL -> copy(localNumber = value)
        CreateOrderAudioField.REPORTER -> copy(reportedBy = value)
        CreateOrderAudioField.PHONE -> copy(contactPhone = value)
        CreateOrderAudioField.CATEGORY -> copy(category = CreateOrderCategory.entries.firstOrNull { it.value.equals(value, true) || it.label.equals(value, true) } ?: category)
        CreateOrderAudioField.DESCRIPTION -> copy(acceptedScope = value)
        CreateOrderAudioField.PRIORITY -> copy(priority = CreateOrderPriority.entries.firstOrNull { it.value.equals(value, true) } ?: priority)
        CreateOrderAudioField.TERM -> copy(plannedDate = value)
    }
}

/** Records the decision on one suggestion; an accepted or edited one puts its value into the form. */
internal fun applyCreateOrderAudioSuggestion(
    state: CreateOrderState,
    suggestions: List<CreateOrderAudioSuggestion>,
    suggestionId: String,
    decision: CreateOrderAudioSuggestionDecision,
): CreateOrderAudioSuggestionApplyResult {
    val suggestion = suggestions.firstOrNull { it.id == suggestionId }
    return CreateOrderAudioSuggestionApplyResult(
        state = if (suggestion == null || decision == CreateOrderAudioSuggestionDecision.REJECTED) state else state.withAudioSuggestion(suggestion),
        suggestions = suggestions.map { if (it.id == suggestionId) it.copy(decision = decision) else it },
    )
}

/** Fills the empty fields from the recognised recording; the others wait for a decision. */
internal fun autofillCreateOrderAudioSuggestions(state: CreateOrderState, suggestions: List<CreateOrderAudioSuggestion>): CreateOrderAudioSuggestionApplyResult =
    suggestions.fold(CreateOrderAudioSuggestionApplyResult(state, suggestions)) { result, suggestion ->
        if (suggestion.shouldAutofill(result.state.audioFieldValue(suggestion.field))) {
            applyCreateOrderAudioSuggestion(result.state, result.suggestions, suggestion.id, CreateOrderAudioSuggestionDecision.ACCEPTED)
        } else {
            result
        }
    }
