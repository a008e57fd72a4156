package com.meldavo.ngenuity.models

/**
 * BandProfiles is keyed by category, and the defaults set SelectedCategory to one of its keys.
 */
data class EqualizerProfile(
    var EnableOnOff: Boolean,
    var BandProfiles: MutableMap<Int, BandProfile>,
    var SelectedCategory: Int
)
