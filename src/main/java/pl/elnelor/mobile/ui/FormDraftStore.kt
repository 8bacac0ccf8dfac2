/*
 * Keeps unsent form drafts for several employee screens in one private SharedPreferences file,
 * with one JSON string per form key. Each form has a load, save and clear method. Save turns the
 * state into a JSONObject and stores it only when some field differs from that form's defaults;
 * otherwise it removes the key, so a later load returns null. Load reads through json(), which
 * turns unreadable data into null, and rebuilds the state using empty strings and enum fallbacks.
 * The technician-note and assign-order drafts also store an order id and are returned only for
 * that id.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

internal class FormDraftStore(context: Context) {
    /**
     * All nine draft keys share this one file. Every write goes through apply(), so it is
     * committed in the background after the call returns.
     */
    private val prefs = context.getSharedPreferences("elnelor_form_drafts_employee", Context.MODE_PRIVATE)

    /**
     * Returns null when the key is absent or its JSON cannot be read. A field that is missing from
     * the JSON becomes an empty string through optString.
     */
    fun loadBuildingContacts(): BuildingContactsState? = json(KEY_BUILDING_CONTACTS)?.let {
        BuildingContactsState(
            localNumber = it.optString("localNumber"),
            phoneNumber = it.optString("phoneNumber")
        )
    }

    fun saveBuildingContacts(state: BuildingContactsState) {
        // When both numbers are blank, the key is removed instead of written, so
        // loadBuildingContacts then returns null rather than a blank state.
        save(KEY_BUILDING_CONTACTS, JSONObject()
            .put("localNumber", state.localNumber)
            .put("phoneNumber", state.phoneNumber), hasContent = state.localNumber.isNotBlank() || state.phoneNumber.isNotBlank())
    }

    fun clearBuildingContacts() = clear(KEY_BUILDING_CONTACTS)

    /**
     * When the raw issue type or season status is not recognised, the INNE and NIEUSTALONY
     * defaults are used. A blank file name becomes null again, which undoes the orEmpty() applied
     * in saveBuildingIssueNotes.
     */
    fun loadBuildingIssueNotes(): BuildingIssueNotesState? = json(KEY_BUILDING_ISSUE_NOTES)?.let {
        BuildingIssueNotesState(
            issueType = buildingIssueTypeFromRaw(it.optString("issueType")) ?: BuildingIssueType.INNE,
            noteText = it.optString("noteText"),
            coSeasonStatus = buildingCoSeasonStatusFromRaw(it.optString("coSeasonStatus")) ?: BuildingCoSeasonStatus.NIEUSTALONY,
            coSeasonDate = it.optString("coSeasonDate"),
            selectedForModifyFileName = it.optString("selectedForModifyFileName").takeIf(String::isNotBlank)
        )
    }

    fun saveBuildingIssueNotes(state: BuildingIssueNotesState) {
        // The season status and date alone never keep a draft. For example, type INNE with a blank
        // note, no file and a season date of "x" gives changed = false, so the stored draft is
        // removed.
        val changed = state.noteText.isNotBlank() ||
            !state.selectedForModifyFileName.isNullOrBlank() ||
            state.issueType != BuildingIssueType.INNE ||
            (state.issueType == BuildingIssueType.CO && state.coSeasonDate.isNotBlank())
        save(KEY_BUILDING_ISSUE_NOTES, JSONObject()
            .put("issueType", state.issueType.name)
            .put("noteText", state.noteText)
            .put("coSeasonStatus", state.coSeasonStatus.name)
            .put("coSeasonDate", state.coSeasonDate)
            .put("selectedForModifyFileName", state.selectedForModifyFileName.orEmpty()), hasContent = changed)
    }

    fun clearBuildingIssueNotes() = clear(KEY_BUILDING_ISSUE_NOTES)

    /** The draft comes back only on the order it was made for. */
    fun loadTechnicianNote(orderId: String): TechnicianNoteState? = json(KEY_TECHNICIAN_NOTE)?.takeIf { it.optString("orderId") == orderId }?.let {
        // The saved mode is matched by exact enum constant name. A name that is unknown or empty
        // falls back to UNSELECTED.
        TechnicianNoteState(
            saveMode = TechnicianSaveMode.entries.firstOrNull { mode -> mode.name == it.optString("saveMode") } ?: TechnicianSaveMode.UNSELECTED,
            workingTime = it.optString("workingTime"),
            material = it.optString("material"),
            findings = it.optString("findings"),
            workDone = it.optString("workDone"),
            cashCollected = it.optString("cashCollected"),
            invoiceData = it.optString("invoiceData"),
            photosInfo = it.optString("photosInfo")
        )
    }

    fun saveTechnicianNote(orderId: String, state: TechnicianNoteState) {
        // There is a single slot for all orders. Saving an all-default note for one order removes
        // the key outright, and this also discards a draft that was kept for a different order.
        val changed = state.saveMode != TechnicianSaveMode.UNSELECTED || state.workingTime.isNotBlank() || state.material.isNotBlank() ||
            state.findings.isNotBlank() || state.workDone.isNotBlank() || state.cashCollected.isNotBlank() ||
            state.invoiceData.isNotBlank() || state.photosInfo.isNotBlank()
        // The order id is written next to the fields so that loadTechnicianNote can ignore a draft
        // made for another order. A save with content for order B replaces order A's draft.
        save(KEY_TECHNICIAN_NOTE, JSONObject()
            .put("orderId", orderId)
            .put("saveMode", state.saveMode.name)
            .put("workingTime", state.workingTime)
            .put("material", state.material)
            .put("findings", state.findings)
            .put("workDone", state.workDone)
            .put("cashCollected", state.cashCollected)
            .put("invoiceData", state.invoiceData)
            .put("photosInfo", state.photosInfo), hasContent = changed)
    }

    fun clearTechnicianNote() = clear(KEY_TECHNICIAN_NOTE)

    /**
     * A missing comment field loads as an empty string.
     */
    fun loadReviewDecision(): ReviewDecisionState? = json(KEY_REVIEW_DECISION)?.let {
        ReviewDecisionState(comment = it.optString("comment"))
    }

    fun saveReviewDecision(state: ReviewDecisionState) {
        // A comment of only whitespace counts as empty, so it removes the draft.
        save(KEY_REVIEW_DECISION, JSONObject().put("comment", state.comment), hasContent = state.comment.isNotBlank())
    }

    fun clearReviewDecision() = clear(KEY_REVIEW_DECISION)

    /**
     * optJSONArray gives null when "localContacts" is absent or is not an array, and that null
     * goes straight to parseCreateOrderLocalContacts. Each enum falls back to the same default
     * that saveCreateOrder treats as "unchanged".
     */
    fun loadCreateOrder(): CreateOrderState? = json(KEY_CREATE_ORDER)?.let {
        val parsed = CreateOrderState(
            address = it.optString("address"),
            street = it.optString("street"),
            buildingNumber = it.optString("buildingNumber"),
            localNumber = it.optString("localNumber"),
            category = CreateOrderCategory.entries.firstOrNull { option -> option.name == it.optString("category") } ?: CreateOrderCategory.HYDRAULIKA,
            acceptedScope = it.optString("acceptedScope"),
            placeDescription = it.optString("placeDescription"),
            managerName = it.optString("managerName"),
            reportedBy = it.optString("reportedBy"),
            contactPhone = it.optString("contactPhone"),
            localContacts = parseCreateOrderLocalContacts(it.optJSONArray("localContacts")),
            priority = CreateOrderPriority.entries.firstOrNull { option -> option.name == it.optString("priority") } ?: CreateOrderPriority.NORMALNY,
            assignedTechnician = AssignedTechnician.entries.firstOrNull { option -> option.name == it.optString("assignedTechnician") } ?: AssignedTechnician.BRAK,
            reporterMode = ReporterMode.entries.firstOrNull { option -> option.name == it.optString("reporterMode") } ?: ReporterMode.WSPOLNOTA,
            plannedPrice = it.optString("plannedPrice"),
            plannedDate = it.optString("plannedDate")
        )
        // Split a combined address when the separate street and building parts are missing.
        if (parsed.address.isNotBlank() && parsed.street.isBlank() && parsed.buildingNumber.isBlank()) {
            // This runs only when address is set but both street and buildingNumber are blank. In
            // that case the parsed parts replace street, buildingNumber and also localNumber, even
            // if a stored localNumber was not blank.
            val legacyParts = parseUiAddressParts(parsed.address)
            parsed.copy(
                street = legacyParts.street,
                buildingNumber = legacyParts.buildingNumber,
                localNumber = legacyParts.localNumber
            )
        } else {
            // The state is returned as stored when the address is blank or when either split part
            // is already present.
            parsed
        }
    }

    fun saveCreateOrder(state: CreateOrderState) {
        // These defaults (HYDRAULIKA, NORMALNY, BRAK, WSPOLNOTA) match the fallbacks in
        // loadCreateOrder. A form left at defaults is therefore not stored, and loading with no
        // draft yields the same choices.
        val changed = listOf(
            state.address,
            state.street,
            state.buildingNumber,
            state.localNumber,
            state.acceptedScope,
            state.placeDescription,
            state.managerName,
            state.reportedBy,
            state.contactPhone,
            state.plannedPrice,
            state.plannedDate
        ).any(String::isNotBlank) || state.localContacts.isNotEmpty() || state.category != CreateOrderCategory.HYDRAULIKA || state.priority != CreateOrderPriority.NORMALNY ||
            state.assignedTechnician != AssignedTechnician.BRAK || state.reporterMode != ReporterMode.WSPOLNOTA
        // Enums are stored by constant name. If a constant is renamed, older drafts silently load
        // with the default for that field.
        save(KEY_CREATE_ORDER, JSONObject()
            .put("address", state.address)
            .put("street", state.street)
            .put("buildingNumber", state.buildingNumber)
            .put("localNumber", state.localNumber)
            .put("category", state.category.name)
            .put("acceptedScope", state.acceptedScope)
            .put("placeDescription", state.placeDescription)
            .put("managerName", state.managerName)
            .put("reportedBy", state.reportedBy)
            .put("contactPhone", state.contactPhone)
            .put("localContacts", createOrderLocalContactsJsonArray(state.localContacts))
            .put("priority", state.priority.name)
            .put("assignedTechnician", state.assignedTechnician.name)
            .put("reporterMode", state.reporterMode.name)
            .put("plannedPrice", state.plannedPrice)
            .put("plannedDate", state.plannedDate), hasContent = changed)
    }

    fun clearCreateOrder() = clear(KEY_CREATE_ORDER)

    /**
     * This uses its own key, separate from KEY_BUILDING_CONTACTS, so the two contact drafts never
     * overwrite each other.
     */
    fun loadCreateOrderBuildingContact(): CreateOrderBuildingContactState? = json(KEY_CREATE_ORDER_BUILDING_CONTACT)?.let {
        CreateOrderBuildingContactState(
            localNumber = it.optString("localNumber"),
            phoneNumber = it.optString("phoneNumber")
        )
    }

    fun saveCreateOrderBuildingContact(state: CreateOrderBuildingContactState) {
        // The draft is removed when both the local number and the phone number are blank.
        save(KEY_CREATE_ORDER_BUILDING_CONTACT, JSONObject()
            .put("localNumber", state.localNumber)
            .put("phoneNumber", state.phoneNumber), hasContent = state.localNumber.isNotBlank() || state.phoneNumber.isNotBlank())
    }

    fun clearCreateOrderBuildingContact() = clear(KEY_CREATE_ORDER_BUILDING_CONTACT)

    /** The draft comes back only on the order it was made for. */
    fun loadAssignOrder(orderId: String): AssignOrderState? = json(KEY_ASSIGN_ORDER)?.takeIf { it.optString("orderId") == orderId }?.let {
        // Here the technician fallback is TECHNICZNY_1, not BRAK as in loadCreateOrder.
        // saveAssignOrder uses the same default for its change check.
        AssignOrderState(
            street = it.optString("street"),
            buildingNumber = it.optString("buildingNumber"),
            localNumber = it.optString("localNumber"),
            scope = it.optString("scope"),
            description = it.optString("description"),
            placeDescription = it.optString("placeDescription"),
            reportedBy = it.optString("reportedBy"),
            contactPhone = it.optString("contactPhone"),
            reporterMode = ReporterMode.entries.firstOrNull { option -> option.name == it.optString("reporterMode") } ?: ReporterMode.WSPOLNOTA,
            assignedTechnician = AssignedTechnician.entries.firstOrNull { option -> option.name == it.optString("assignedTechnician") } ?: AssignedTechnician.TECHNICZNY_1,
            priority = CreateOrderPriority.entries.firstOrNull { option -> option.name == it.optString("priority") } ?: CreateOrderPriority.NORMALNY,
            completion = AssignOrderCompletion.entries.firstOrNull { option -> option.name == it.optString("completion") } ?: AssignOrderCompletion.DO_WYKONANIA
        )
    }

    fun saveAssignOrder(orderId: String, state: AssignOrderState) {
        // The draft is kept if any text field is non-blank or any choice differs from the loader's
        // fallbacks. An all-default save removes the key whatever the orderId, which drops a draft
        // held for another order.
        val changed = listOf(state.street, state.buildingNumber, state.localNumber, state.scope, state.description, state.placeDescription, state.reportedBy, state.contactPhone).any(String::isNotBlank) ||
            state.reporterMode != ReporterMode.WSPOLNOTA || state.assignedTechnician != AssignedTechnician.TECHNICZNY_1 ||
            state.priority != CreateOrderPriority.NORMALNY || state.completion != AssignOrderCompletion.DO_WYKONANIA
        // As with the technician note, one slot holds the draft for whichever order was saved last
        // with content.
        save(KEY_ASSIGN_ORDER, JSONObject()
            .put("orderId", orderId)
            .put("street", state.street)
            .put("buildingNumber", state.buildingNumber)
            .put("localNumber", state.localNumber)
            .put("scope", state.scope)
            .put("description", state.description)
            .put("placeDescription", state.placeDescription)
            .put("reportedBy", state.reportedBy)
            .put("contactPhone", state.contactPhone)
            .put("reporterMode", state.reporterMode.name)
            .put("assignedTechnician", state.assignedTechnician.name)
            .put("priority", state.priority.name)
            .put("completion", state.completion.name), hasContent = changed)
    }

    fun clearAssignOrder() = clear(KEY_ASSIGN_ORDER)

    /**
     * Returns null when nothing is stored, which happens after a blank save or after
     * clearFeedbackNote.
     */
    fun loadFeedbackNote(): FeedbackNoteState? = json(KEY_FEEDBACK_NOTE)?.let {
        FeedbackNoteState(noteText = it.optString("noteText"))
    }

    fun saveFeedbackNote(state: FeedbackNoteState) {
        // A note of only whitespace counts as empty and removes the stored draft.
        save(KEY_FEEDBACK_NOTE, JSONObject().put("noteText", state.noteText), hasContent = state.noteText.isNotBlank())
    }

    fun clearFeedbackNote() = clear(KEY_FEEDBACK_NOTE)

    /**
     * A context label or reference with no input text still restores, because saveFeedbackChat
     * keeps the draft when any of the three fields is non-blank.
     */
    fun loadFeedbackChat(): FeedbackChatState? = json(KEY_FEEDBACK_CHAT)?.let {
        FeedbackChatState(
            inputText = it.optString("inputText"),
            contextLabel = it.optString("contextLabel"),
            contextRef = it.optString("contextRef")
        )
    }

    fun saveFeedbackChat(state: FeedbackChatState) {
        save(KEY_FEEDBACK_CHAT, JSONObject()
            .put("inputText", state.inputText)
            .put("contextLabel", state.contextLabel)
            .put("contextRef", state.contextRef), hasContent = state.inputText.isNotBlank() || state.contextLabel.isNotBlank() || state.contextRef.isNotBlank())
    }

    fun clearFeedbackChat() = clear(KEY_FEEDBACK_CHAT)

    /**
     * Returns null when the key is absent. It also returns null when the stored string is not
     * valid JSON (JSONException) or the key holds a non-string value (ClassCastException from
     * getString), so a damaged draft behaves like no draft.
     */
    private fun json(key: String): JSONObject? = runCatching {
        prefs.getString(key, null)?.let(::JSONObject)
    }.getOrNull()

    private fun save(key: String, value: JSONObject, hasContent: Boolean) {
        // When hasContent is false, the key is removed instead of keeping a blank JSON. This is
        // what lets each load method report "no draft" as null.
        prefs.edit().also { editor ->
            if (hasContent) editor.putString(key, value.toString()) else editor.remove(key)
        }.apply()
    }

    /**
     * Removes the key with no orderId check, so it discards the draft for whichever order it
     * belongs to.
     */
    private fun clear(key: String) {
        prefs.edit().remove(key).apply()
    }

    /**
     * These strings are the stored key names. Changing one leaves existing drafts under the old
     * name, where no load method reads them.
     */
    private companion object {
        const val KEY_BUILDING_CONTACTS = "building_contacts"
        const val KEY_BUILDING_ISSUE_NOTES = "building_issue_notes"
        const val KEY_TECHNICIAN_NOTE = "technician_note"
        const val KEY_REVIEW_DECISION = "review_decision"
        const val KEY_CREATE_ORDER = "create_order"
        const val KEY_CREATE_ORDER_BUILDING_CONTACT = "create_order_building_contact"
        const val KEY_ASSIGN_ORDER = "assign_order"
        const val KEY_FEEDBACK_NOTE = "feedback_note"
        const val KEY_FEEDBACK_CHAT = "feedback_chat"
    }
}
