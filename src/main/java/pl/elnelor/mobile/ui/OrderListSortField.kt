package pl.elnelor.mobile.ui

/**
 * DATE is OrderListSort's default field, and only ADDRESS starts ascending when newly chosen.
 */
private enum class OrderListSortField { DATE, ADDRESS, PRIORITY }
