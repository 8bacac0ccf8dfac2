/*
 * Rectangle edges as four floats: left, top, right and bottom.
 */
package pl.elnelor.mobile.ui

data class NormalizedBounds(val left: Float, val top: Float, val right: Float, val bottom: Float)
