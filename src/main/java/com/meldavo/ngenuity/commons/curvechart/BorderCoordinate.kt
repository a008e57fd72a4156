/*
 * One border line segment, from its start point to its stop point, in floats.
 */
package com.meldavo.ngenuity.commons.curvechart

data class BorderCoordinate(
    val startX: Float,
    val startY: Float,
    val stopX: Float,
    val stopY: Float
)
