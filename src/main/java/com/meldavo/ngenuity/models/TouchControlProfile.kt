package com.meldavo.ngenuity.models

/**
 * Holds a separate key assignment for each earbud tab: sync, left and right.
 */
data class TouchControlProfile(
    var EnableOnOff: Boolean,
    var CurrentTab: ChannelTab,
    var SyncEarBud: ChannelKeyAssign,
    var LeftEarBud: ChannelKeyAssign,
    var RightEarBud: ChannelKeyAssign
)
