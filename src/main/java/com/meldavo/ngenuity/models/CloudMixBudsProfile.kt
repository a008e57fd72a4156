package com.meldavo.ngenuity.models

data class CloudMixBudsProfile(
    var MacAddress: String,
    var IsEarDetectionOn: Boolean,
    var TouchControlConfigs: TouchControlProfile,
    var EqualizerConfigs: EqualizerProfile
)
