/*
 * Wraps the order action toolbar in a full-width Material card so it can be placed as one lazy
 * list item. The constructor captures permission flags, callbacks, a coroutine scope and
 * MutableState flags, and invoking the item forwards all of them unchanged to
 * appendOpenOrderDetailsCardToolbar. The MutableState holders are passed by reference, so the
 * caller and the toolbar work on the same state objects.
 */
package pl.elnelor.mobile.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

// Lazy list item of the open order details screen: a full-width card holding the order action sections.
internal class OrderDetailsCardItem(
    private val canAssign: Boolean,
    private val onAssignRequest: () -> Unit,
    private val isOrderAssigned: Boolean,
    private val showQuickAssignSection: MutableState<Boolean>,
    private val canUseNextStep: Boolean,
    private val showNextStepSection: MutableState<Boolean>,
    private val canUseMeetingReminder: Boolean,
    private val showMeetingReminderSection: MutableState<Boolean>,
    private val canUseRecommendations: Boolean,
    private val showRecommendationsSection: MutableState<Boolean>,
    private val canUseTechnicianForm: Boolean,
    private val showTechnicianFormSection: MutableState<Boolean>,
    private val canResendManagerForward: Boolean,
    private val resendManagerForwardSending: MutableState<Boolean>,
    private val onResendManagerForward: () -> Unit,
    private val coroutineScope: CoroutineScope,
    private val onOpenWaterMeterProtocol: () -> Unit,
) {
    /**
     * The operator lets the item be called as item(scope); the plain Boolean and callback fields
     * are fixed at construction and need a new instance to change, while the MutableState fields
     * can change in place.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // fillMaxWidth stretches the card to the list's width, and the toolbar is its only
        // content.
        Card(modifier = Modifier.fillMaxWidth()) {
            // Arguments are passed by name, so reordering the toolbar's parameters shifts no
            // values; a new toolbar parameter without a default needs a matching field here.
            appendOpenOrderDetailsCardToolbar(
                canAssign = canAssign,
                onAssignRequest = onAssignRequest,
                isOrderAssigned = isOrderAssigned,
                showQuickAssignSection = showQuickAssignSection,
                canUseNextStep = canUseNextStep,
                showNextStepSection = showNextStepSection,
                canUseMeetingReminder = canUseMeetingReminder,
                showMeetingReminderSection = showMeetingReminderSection,
                canUseRecommendations = canUseRecommendations,
                showRecommendationsSection = showRecommendationsSection,
                canUseTechnicianForm = canUseTechnicianForm,
                showTechnicianFormSection = showTechnicianFormSection,
                canResendManagerForward = canResendManagerForward,
                resendManagerForwardSending = resendManagerForwardSending,
                onResendManagerForward = onResendManagerForward,
                coroutineScope = coroutineScope,
                onOpenWaterMeterProtocol = onOpenWaterMeterProtocol,
            )
        }
    }
}
