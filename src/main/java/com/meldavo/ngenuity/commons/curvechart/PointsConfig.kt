/*
 * Whether point dots are drawn, and their radius, set through setPointEnable.
 */
package com.meldavo.ngenuity.commons.curvechart

data class PointsConfig(
    var enable: Boolean,
    var radiusSize: Float
)
