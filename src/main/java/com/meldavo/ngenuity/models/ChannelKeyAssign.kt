package com.meldavo.ngenuity.models

data class ChannelKeyAssign(
    var General : Map<ActionType, KeyTap>,
    var InComing : Map<ActionType, KeyTap>,
    var DuringCall : Map<ActionType, KeyTap>
)
