package com.meldavo.ngenuity.commons.curvechart

/**
 * Sizes are fixed at construction; selectedIndex and touchPosition may be null and reassigned.
 */
data class ChartDraggableInfo(
    val intervalWidth: Float,
    val maxWidth: Float,
    val maxHeight: Float,
    val margin: Int,
    var selectedIndex: Int?,
    var touchPosition: Position?
)
