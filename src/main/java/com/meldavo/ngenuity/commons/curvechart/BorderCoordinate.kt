package com.meldavo.ngenuity.commons.curvechart

/**
 * Read-only start and stop coordinates; every field is fixed at construction.
 */
data class BorderCoordinate(
    val StartX: Float,
    val StartY: Float,
    val StopX: Float,
    val StopY: Float
)
