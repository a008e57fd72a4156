/*
 * Groups one device's settings by MAC address: ear detection, touch controls and equalizer.
 */
package com.meldavo.ngenuity.models

data class CloudMixBudsProfile(
    var macAddress: String,
    var isEarDetectionOn: Boolean,
    var touchControlConfigs: TouchControlProfile,
    var equalizerConfigs: EqualizerProfile
)
