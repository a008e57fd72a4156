package com.meldavo.ngenuity.models

/**
 * bandProfiles is keyed by category, and the defaults set selectedCategory to one of its keys.
 */
data class EqualizerProfile(
    var enableOnOff: Boolean,
    var bandProfiles: MutableMap<Int, BandProfile>,
    var selectedCategory: Int
)
