package com.meldavo.ngenuity.models

data class BandProfile(
    var Name: String,
    var BandCategory: Int,
    var AllBandInfo: ArrayList<BandInfo>?,
    var IsFavorite: Boolean
)
