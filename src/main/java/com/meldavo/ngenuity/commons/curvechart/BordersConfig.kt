package com.meldavo.ngenuity.commons.curvechart

import java.util.ArrayList

/**
 * Mutable config; copy() is shallow, so both copies share one borderCoordinates list.
 */
data class BordersConfig(
    var enable: Boolean,
    var margin: Int,
    var borderCoordinates: ArrayList<BorderCoordinate>,
    var notifyBorderReady: Boolean
)
