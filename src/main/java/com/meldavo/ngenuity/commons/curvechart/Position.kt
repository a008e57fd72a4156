/*
 * Touch coordinates in view pixels, kept between drag events to measure movement.
 */
package com.meldavo.ngenuity.commons.curvechart

data class Position(
    var X: Float,
    var Y: Float
)
