package com.meldavo.ngenuity.commons.curvechart

/**
 * Only the chart size can be reassigned; copy() shares the nested configs.
 */
data class ChartConfig(
    var ChartHeight: Float,
    var ChartWidth: Float,
    val BorderInfo: BordersConfig,
    val PointInfo: PointsConfig,
    val CurveLineInfo: CurveLineConfig,
    val FillLineInfo: CurveLineConfig
)
