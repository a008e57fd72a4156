/*
 * Describes a named equalizer preset with its category, an optional band list and a favorite flag.
 */
package com.meldavo.ngenuity.models

data class BandProfile(
    var name: String,
    var bandCategory: Int,
    var allBandInfo: ArrayList<BandInfo>?,
    var isFavorite: Boolean
)
