/*
 * Groups the chart size with border, point, curve and fill settings; curve and fill share one
 * type.
 */
package com.meldavo.ngenuity.commons.curvechart

data class ChartConfig(
    var chartHeight: Float,
    var chartWidth: Float,
    val borderInfo: BordersConfig,
    val pointInfo: PointsConfig,
    val curveLineInfo: CurveLineConfig,
    val fillLineInfo: CurveLineConfig
)
