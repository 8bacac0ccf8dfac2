/*
 * Compose effect result that removes a lifecycle observer from its owner once the effect is
 * disposed.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class RemoveLifecycleObserverOnDispose(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Removal ends further event delivery to this observer.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
