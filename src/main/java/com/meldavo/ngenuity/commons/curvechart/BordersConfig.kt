package com.meldavo.ngenuity.commons.curvechart

import java.util.ArrayList

/**
 * Mutable config; copy() is shallow, so both copies share one BorderCoordinates list.
 */
data class BordersConfig(
    var Enable: Boolean,
    var Margin: Int,
    var BorderCoordinates: ArrayList<BorderCoordinate>,
    var NotifyBorderReady: Boolean
)
