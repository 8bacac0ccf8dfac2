/*
 * Fields the order list can be sorted by in OrderListSort.
 */
package pl.elnelor.mobile.ui

enum class OrderListSortField { DATE, ADDRESS, PRIORITY }
