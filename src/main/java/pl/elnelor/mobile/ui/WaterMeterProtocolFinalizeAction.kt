/*
 * Packages the state holders, repository, context and requester identity that protocol
 * finalization needs into one object that takes no arguments, so a UI callback can start
 * finalization without passing anything. Calling it forwards every captured value, in a fixed
 * order, to the finalizeProtocol function, which does all the work; this class holds no logic or
 * state of its own.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.WaterMeterProtocolRecord

/**
 * Implementing () -> Unit lets an instance be passed directly wherever a plain callback is
 * expected, such as a button's onClick. Every field is a val and is only read in invoke.
 */
internal class WaterMeterProtocolFinalizeAction(
    private val scope: CoroutineScope,
    private val createdProtocolIdState: MutableState<String>,
    private val errorMessageState: MutableState<String?>,
    private val buildingAddressState: MutableState<String>,
    private val buildingIdState: MutableState<String>,
    private val unitNumberState: MutableState<String>,
    private val protocolDateState: MutableState<String>,
    private val oldSerialState: MutableState<String>,
    private val oldManufactureDateState: MutableState<String>,
    private val oldSealNumberState: MutableState<String>,
    private val newSerialState: MutableState<String>,
    private val newSealNumberState: MutableState<String>,
    private val savingState: MutableState<Boolean>,
    private val progressState: MutableState<Float>,
    private val statusMessageState: MutableState<String?>,
    private val context: Context,
    private val backendRepository: BackendRepository,
    private val requesterLogin: String,
    private val requesterRole: String,
    private val finalizeIdempotencyKeyState: MutableState<String>,
    private val oldWaterTypeState: MutableState<String>,
    private val newWaterTypeState: MutableState<String>,
    private val historyState: MutableState<List<WaterMeterProtocolRecord>>,
    private val draftIdempotencyKeyState: MutableState<String>,
    private val uploadedPhotoUrisState: MutableState<Set<String>>,
    private val uploadedPhotoIdsState: MutableState<Map<String, String>>
) : () -> Unit {
    override fun invoke() {
        // The arguments are positional and many of them share the type MutableState<String>.
        // Reordering either this call or finalizeProtocol's parameters could still compile but
        // would wire the wrong states together.
        finalizeProtocol(scope, createdProtocolIdState, errorMessageState, buildingAddressState, buildingIdState, unitNumberState, protocolDateState, oldSerialState, oldManufactureDateState, oldSealNumberState, newSerialState, newSealNumberState, savingState, progressState, statusMessageState, context, backendRepository, requesterLogin, requesterRole, finalizeIdempotencyKeyState, oldWaterTypeState, newWaterTypeState, historyState, draftIdempotencyKeyState, uploadedPhotoUrisState, uploadedPhotoIdsState)
    }
}
