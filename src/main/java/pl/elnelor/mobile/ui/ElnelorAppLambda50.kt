/*
 * Wraps a recorder state and its availability with start, stop, pause, resume, save, discard and
 * dismiss handlers. It replays them into elnelorAppRecorder50 with the given Composer and Int on
 * each invoke.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Captures the recorder state, availability and seven () -> Unit handlers for
 * elnelorAppRecorder50.
 */
internal class ElnelorAppLambda50(
  private val recorderState: TestSessionRecorderState,
  private val availability: TestSessionRecorderAvailability,
  private val onStart: () -> Unit,
  private val onStop: () -> Unit,
  private val onPause: () -> Unit,
  private val onResume: () -> Unit,
  private val onSave: () -> Unit,
  private val onDiscard: () -> Unit,
  private val onDismiss: () -> Unit,
  private val modifier: Modifier,
  private val `$changed`: Int,
  private val `$changed1`: Int,
) : Function2<Composer, Int, Unit> {
  public override fun invoke(p0: Composer, p1: Int) {
    // All seven handlers share the () -> Unit type, so only their position links each one to its
    // role in the target.
    elnelorAppRecorder50(recorderState, availability, onStart, onStop, onPause, onResume, onSave, onDiscard,
        onDismiss, modifier, `$changed`, `$changed1`, p0, p1)
  }
}
