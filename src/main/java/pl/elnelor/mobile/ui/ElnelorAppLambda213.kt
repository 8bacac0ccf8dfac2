/*
 * Stores a title, two flags, a demo user and four list view models. On each invoke it calls
 * elnelorAppContent213 with them, then the two stored `$changed` values, then the supplied
 * Composer and Int.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.Composer
import pl.elnelor.mobile.auth.DemoUser

/**
 * Captures the arguments of elnelorAppContent213, including the four view models, so the call
 * can be repeated unchanged.
 */
internal class ElnelorAppLambda213(
  private val title: String,
  private val isCompact: Boolean,
  private val isEnabled: Boolean,
  private val demoUser: DemoUser,
  private val buildingsViewModel: BuildingsViewModel,
  private val openOrdersViewModel: OpenOrdersViewModel,
  private val completedOrdersViewModel: CompletedOrdersViewModel,
  private val reviewItemsViewModel: ReviewItemsViewModel,
  private val `$changed`: Int,
  private val `$changed1`: Int,
) : Function2<Composer, Int, Unit> {
  public override fun invoke(p0: Composer, p1: Int) {
    // isCompact and isEnabled are both Boolean, so their order here must match the target's
    // parameters exactly or the two flags would silently trade places.
    elnelorAppContent213(title,
        isCompact, isEnabled, demoUser, buildingsViewModel, openOrdersViewModel, completedOrdersViewModel,
        reviewItemsViewModel, `$changed`, `$changed1`, p0, p1)
  }
}
