package com.meldavo.ngenuity.models

/**
 * Touch-control settings: an on/off flag, the selected tab, and key assignments per earbud.
 */
data class TouchControlProfile(
    var enableOnOff: Boolean,
    var currentTab: ChannelTab,
    var syncEarBud: ChannelKeyAssign,
    var leftEarBud: ChannelKeyAssign,
    var rightEarBud: ChannelKeyAssign
)
