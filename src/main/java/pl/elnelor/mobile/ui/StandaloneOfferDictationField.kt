/*
 * Lists seven standalone offer fields, each a separate constant that dictation input can target.
 */
package pl.elnelor.mobile.ui

internal enum class StandaloneOfferDictationField {
    AI_INSTRUCTIONS,
    SUBJECT,
    BODY,
    DOCUMENT,
    REALIZATION_TERM,
    MATERIALS,
    ADDITIONAL_TERMS
}
