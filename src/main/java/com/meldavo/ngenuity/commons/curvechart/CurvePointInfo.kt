package com.meldavo.ngenuity.commons.curvechart

/**
 * Immutable point; equality and hashCode compare all three Float fields.
 */
data class CurvePointInfo(
    val Frequency: Float,
    val Percentage: Float,
    val QValue: Float
)
