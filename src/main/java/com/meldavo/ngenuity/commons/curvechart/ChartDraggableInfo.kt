package com.meldavo.ngenuity.commons.curvechart

/**
 * Sizes are fixed at construction; SelectedIndex and TouchPosition may be null and reassigned.
 */
data class ChartDraggableInfo(
    val IntervalWidth: Float,
    val MaxWidth: Float,
    val MaxHeight: Float,
    val Margin: Int,
    var SelectedIndex: Int?,
    var TouchPosition: Position?
)
