package pl.elnelor.mobile.data.local

import android.content.ContentValues
import android.content.Context
import android.content.res.AssetManager
import java.time.Instant
import pl.elnelor.mobile.data.OrderStatus

class LocalDatabaseRepository(
    context: Context,
    private val assetManager: AssetManager = context.assets
) {

    private val helper = SystemRegistryDatabaseHelper(context, assetManager)

    // Validates the admin's next-step decision, records it as an order note and updates the order row.
    fun saveAdminNextStep(
        orderId: String,
        nextStepLabel: String,
        note: String,
        decidedByName: String,
        decidedByRole: String,
        closeOrder: Boolean,
        waitingFor: String,
        closeFollowUp: String,
        scheduledAt: String,
        localNumber: String,
        contactPhone: String,
        detailScope: String,
        plannedPrice: String
    ) {
        // All later reads and writes use the stored id returned here, not the caller's orderId.
        val resolvedOrderId = resolveStoredOrderId(orderId)
            ?: throw IllegalStateException("Nie znaleziono zlecenia $orderId w SQLite")
        val trimmedNextStep = nextStepLabel.trim()
        if (trimmedNextStep.isBlank()) {
            throw IllegalArgumentException("Wybierz opcj? co dalej")
        }
        val trimmedNote = note.trim()
        val trimmedWaitingFor = waitingFor.trim()
        val trimmedCloseFollowUp = closeFollowUp.trim()
        val trimmedScheduledAt = scheduledAt.trim()
        val trimmedLocalNumber = localNumber.trim()
        val trimmedContactPhone = normalizeContactPhones(contactPhone)
        val trimmedScope = detailScope.trim()
        val trimmedPlannedPrice = plannedPrice.trim()
        // Steps are matched by their normalized key, while the trimmed label as entered is what
        // gets stored and shown.
        val stepKey = normalizeAdminStepKey(trimmedNextStep)
        val isCloseStep = stepKey == "zamknij"
        val isOfferReadyForClose = stepKey == "wyslij oferte"
        val isContactLandlord = stepKey == "skontaktowac sie z lokatorem"
        val isAwaitingAcceptance = stepKey == "czekamy na akceptacje"
        val closeFollowUpKey = normalizeAdminStepKey(trimmedCloseFollowUp)
        val isPlannedObservation = isCloseStep && closeFollowUpKey == "obserwacja"
        // The order closes when the caller asks for it, and also for the "wyslij oferte" and
        // "zamknij" steps, whatever closeOrder says.
        val shouldCloseOrder = closeOrder || isOfferReadyForClose || isCloseStep
        // Priority drops one level only for "zamknij" with an "obserwacja" follow-up. Every other
        // step leaves the priority column unwritten.
        val shouldLowerPriorityAfterClose = isPlannedObservation
        // All validation runs before the database is opened, so rejected input writes nothing.
        if (isAwaitingAcceptance && trimmedWaitingFor.isBlank()) {
            throw IllegalArgumentException("Wpisz, od kogo czekamy na akceptację")
        }
        if (isPlannedObservation) {
            if (trimmedScheduledAt.isBlank()) {
                throw IllegalArgumentException("Wpisz, kiedy umówiono obserwację")
            }
            if (trimmedLocalNumber.isBlank()) {
                throw IllegalArgumentException("Wpisz numer lokalu")
            }
        }
        if (isContactLandlord) {
            if (trimmedContactPhone.isBlank()) {
                throw IllegalArgumentException("Wpisz numer telefonu")
            }
            if (trimmedLocalNumber.isBlank() && trimmedScope.isBlank()) {
                throw IllegalArgumentException("Wpisz numer mieszkania albo opis")
            }
        }
        if (isAwaitingAcceptance && trimmedScope.isBlank()) {
            throw IllegalArgumentException("Wpisz zakres do akceptacji")
        }
        // A detail is appended to the label, so label "A" with waitingFor "B" is stored as "A: B".
        val stepForStorage = when {
            isAwaitingAcceptance && trimmedWaitingFor.isNotBlank() ->
                "$trimmedNextStep: $trimmedWaitingFor"

            isCloseStep && trimmedCloseFollowUp.isNotBlank() ->
                "$trimmedNextStep: $trimmedCloseFollowUp"

            else -> trimmedNextStep
        }
        // One timestamp is shared by the note's createdAt, closed_at and updated_at.
        val now = Instant.now().toString()
        val db = helper.writableDatabase
        // The note insert and the order update commit together, so a failure in either leaves
        // neither written.
        db.beginTransaction()
        try {
            // A blank author name or role falls back to a default before the user is looked up or
            // created.
            val resolvedAuthorName = decidedByName.trim().ifBlank { "Administrator" }
            val resolvedAuthorRole = decidedByRole.trim().ifBlank { "ADMIN" }
            val resolvedAuthorUserId = ensureOperationalUser(db, resolvedAuthorName, resolvedAuthorRole)
            val currentPriority = getOrderPriority(db, resolvedOrderId)
            val nextPriority = if (shouldLowerPriorityAfterClose) {
                downgradePriorityOneLevel(currentPriority)
            } else {
                currentPriority
            }

            // The note has one line per non-blank field, in this fixed order, after the "Co dalej"
            // line.
            val finalMessage = buildString {
                append("Co dalej: ")
                append(trimmedNextStep)
                if (isAwaitingAcceptance && trimmedWaitingFor.isNotBlank()) {
                    append("\nCzekamy na akceptację od: ")
                    append(trimmedWaitingFor)
                }
                if (isCloseStep && trimmedCloseFollowUp.isNotBlank()) {
                    append("\nPo zamknieciu: ")
                    append(trimmedCloseFollowUp)
                }
                if (trimmedScheduledAt.isNotBlank()) {
                    append("\nKiedy umówiono: ")
                    append(trimmedScheduledAt)
                }
                if (trimmedLocalNumber.isNotBlank()) {
                    append("\nNumer lokalu: ")
                    append(trimmedLocalNumber)
                }
                if (trimmedContactPhone.isNotBlank()) {
                    append("\nTelefon kontaktowy: ")
                    append(trimmedContactPhone)
                }
                if (trimmedScope.isNotBlank()) {
                    append("\nZakres / opis: ")
                    append(trimmedScope)
                }
                if (trimmedPlannedPrice.isNotBlank()) {
                    append("\nCena: ")
                    append(trimmedPlannedPrice)
                }
                if (trimmedNote.isNotBlank()) {
                    append("\nKomentarz: ")
                    append(trimmedNote)
                }
                if (shouldCloseOrder) {
                    append("\nStatus po decyzji: ZAMKNI?TE")
                }
                if (shouldLowerPriorityAfterClose) {
                    append("\nWa?no?? po decyzji: ")
                    append(nextPriority)
                }
            }

            saveOrderNote(
                db = db,
                orderId = resolvedOrderId,
                authorUserId = resolvedAuthorUserId,
                submittedRole = resolvedAuthorRole,
                content = finalMessage,
                createdAt = now
            )

            val values = ContentValues().apply {
                put("reminder_text", stepForStorage)
                if (shouldCloseOrder) {
                    put("current_status_code", OrderStatus.ZAMKNIETE.databaseValue)
                    put("raw_status", OrderStatus.ZAMKNIETE.label)
                    put("requires_review", 0)
                    put("to_verify_flag", 0)
                    put("closed_at", now)
                    // Closing resets the reopen tracking and clears both review flags.
                    put("reopened_at", "")
                    put("reopen_count", 0)
                    put("workflow_status_code", "COMPLETED")
                } else if (isContactLandlord) {
                    put("current_status_code", OrderStatus.W_TRAKCIE.databaseValue)
                    put("raw_status", OrderStatus.W_TRAKCIE.label)
                    put("closed_at", "")
                }
                if (shouldLowerPriorityAfterClose) {
                    put("priority", nextPriority)
                }
                put("updated_at", now)
            }
            db.update("orders", values, "order_id = ?", arrayOf(resolvedOrderId))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // This runs only after a committed transaction, because an exception skips it. A
        // non-closing decision clears any earlier forced-closed mark for the order.
        if (shouldCloseOrder) {
            rememberForcedClosedOrderId(resolvedOrderId)
        } else {
            forgetForcedClosedOrderId(resolvedOrderId)
        }
    }

}
