/*
 * Compose effect result that detaches a lifecycle observer from its owner when disposed.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Stops the observer receiving further lifecycle events from this owner.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
