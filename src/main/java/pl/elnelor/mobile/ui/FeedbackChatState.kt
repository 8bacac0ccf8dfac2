/*
 * Immutable state for a feedback chat, with separate flags for loading the conversation and
 * sending a message, plus the items, the draft input, an optionally picked attachment, and
 * optional status or error text.
 */
package pl.elnelor.mobile.ui

import pl.elnelor.mobile.data.FeedbackItem
import pl.elnelor.mobile.data.SelectedReviewAttachment

/**
 * The context label and reference default to fixed admin-chat values rather than empty strings.
 */
data class FeedbackChatState(
    val loading: Boolean = false,
    val sending: Boolean = false,
    val items: List<FeedbackItem> = emptyList(),
    val inputText: String = "",
    val contextLabel: String = "Czat administratora",
    val contextRef: String = "ADMIN_CHAT",
    val selectedAttachment: SelectedReviewAttachment? = null,
    val message: String? = null,
    val error: String? = null
)
