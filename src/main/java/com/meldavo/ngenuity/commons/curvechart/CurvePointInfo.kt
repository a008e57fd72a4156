/*
 * Immutable curve point holding frequency, percentage and qValue as floats.
 */
package com.meldavo.ngenuity.commons.curvechart

data class CurvePointInfo(
    val frequency: Float,
    val percentage: Float,
    val qValue: Float
)
