/*
 * Holds one equalizer band's frequency, gain and Q as mutable floats.
 */
package com.meldavo.ngenuity.models

data class BandInfo(
    var Frequency: Float,
    var GainValue: Float,
    var QValue: Float
)
