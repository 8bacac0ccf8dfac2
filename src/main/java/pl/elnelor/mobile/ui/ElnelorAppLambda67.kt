/*
 * Captures what the home screen is drawn from: the role, the current screen, and the building,
 * open-order, completed-order and review lists. It also holds each list's search query with its
 * change handler, the sort values and sort handlers, and the tap handlers. When invoked with a
 * Composer and an Int, it replays all of these into elnelorAppHome67. Nothing is filtered or
 * sorted here; lists and queries pass through exactly as stored.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.Composer
import pl.elnelor.mobile.auth.UserRole
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.CompletedOrderItem
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.ReviewItem

/**
 * Captures the home screen's lists, each list's query and sort value, and their change handlers
 * for elnelorAppHome67. Reviews get a query and a sort-change handler but no captured sort
 * value.
 */
internal class ElnelorAppLambda67(
  private val userRole: UserRole,
  private val screen: HomeScreen,
  private val buildings: List<BuildingItem>,
  private val openOrders: List<OpenOrderItem>,
  private val completedOrders: List<CompletedOrderItem>,
  private val reviews: List<ReviewItem>,
  private val buildingQuery: String,
  private val onBuildingQueryChange: (String) -> Unit,
  private val buildingSort: BuildingListSort,
  private val onBuildingSortChange: (BuildingListSort) -> Unit,
  private val openOrderQuery: String,
  private val onOpenOrderQueryChange: (String) -> Unit,
  private val openOrderSort: OrderListSort,
  private val onOpenOrderSortChange: (OrderListSort) -> Unit,
  private val completedOrderQuery: String,
  private val onCompletedOrderQueryChange: (String) -> Unit,
  private val completedOrderSort: OrderListSort,
  private val onCompletedOrderSortChange: (OrderListSort) -> Unit,
  private val reviewQuery: String,
  private val onReviewQueryChange: (String) -> Unit,
  private val onReviewSortChange: (String) -> Unit,
  private val onBuildingTap: (String) -> Unit,
  private val onOrderTap: (OpenOrderItem) -> Unit,
  private val onReviewTap: (ReviewItem) -> Unit,
  private val `$changed`: Int,
  private val `$changed1`: Int,
  private val `$changed2`: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * Each invoke forwards the three stored `$changed` values, followed by the given Composer and
   * Int.
   */
  public override fun invoke(p0: Composer, p1: Int) {
    // The four String queries and four (String) -> Unit query handlers sit in parallel, and
    // openOrderSort and completedOrderSort share OrderListSort. Swapping entries between lists
    // would therefore compile but tie one list's query or sort to another. onReviewSortChange
    // takes a String rather than a sort type.
    elnelorAppHome67(userRole, screen, buildings, openOrders, completedOrders, reviews,
        buildingQuery, onBuildingQueryChange, buildingSort, onBuildingSortChange, openOrderQuery,
        onOpenOrderQueryChange, openOrderSort, onOpenOrderSortChange, completedOrderQuery,
        onCompletedOrderQueryChange, completedOrderSort, onCompletedOrderSortChange, reviewQuery,
        onReviewQueryChange, onReviewSortChange, onBuildingTap, onOrderTap, onReviewTap,
        `$changed`, `$changed1`, `$changed2`, p0, p1)
  }
}
