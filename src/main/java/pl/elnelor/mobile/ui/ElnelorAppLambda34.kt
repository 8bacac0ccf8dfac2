/*
 * Stores the inputs of a text field composable, such as its value, change handler, label, optional
 * hints and handlers, modifier and keyboard options, and hands them to elnelorAppField34 when
 * invoked.
 */
package pl.elnelor.mobile.ui

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Nullable placeholder, onDone, supportingText and onClick are forwarded as null when absent.
 * `$changed` sits between modifier and keyboardOptions, matching the order of the call below.
 */
internal class ElnelorAppLambda34(
  private val value: String,
  private val onValueChange: (String) -> Unit,
  private val label: String,
  private val placeholder: String?,
  private val onDone: (() -> Unit)?,
  private val modifier: Modifier,
  private val `$changed`: Int,
  private val keyboardOptions: KeyboardOptions,
  private val supportingText: String?,
  private val onClick: (() -> Unit)?,
  private val `$changed1`: Int,
  private val `$changed2`: Int,
) : Function2<Composer, Int, Unit> {
  public override fun invoke(p0: Composer, p1: Int) {
    elnelorAppField34(value, onValueChange, label, placeholder, onDone, modifier, `$changed`, keyboardOptions,
        supportingText, onClick, `$changed1`, `$changed2`, p0, p1)
  }
}
