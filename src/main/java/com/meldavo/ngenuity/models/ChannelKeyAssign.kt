/*
 * Maps actions to KeyTap values separately for general use, incoming calls and calls in progress.
 */
package com.meldavo.ngenuity.models

data class ChannelKeyAssign(
    var general : MutableMap<ActionType, KeyTap>,
    var inComing : MutableMap<ActionType, KeyTap>,
    var duringCall : MutableMap<ActionType, KeyTap>
)
