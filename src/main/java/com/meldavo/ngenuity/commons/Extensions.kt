/*
 * Converts dp to rounded pixels using display density; for example, 8 at density 2.75 gives 22.
 */
package com.meldavo.ngenuity.commons

import android.content.Context
import kotlin.math.roundToInt

fun Int.toPixel(context: Context): Int {
    return (this * context.resources.displayMetrics.density).roundToInt()
}
