/*
 * Pairs an enable flag with the Paint used to draw a line path.
 */
package com.meldavo.ngenuity.commons.curvechart

import android.graphics.Paint

data class CurveLineConfig(
    var enable: Boolean,
    var paintPath: Paint
)
