/*
 * Lists three channel choices for settings: Sync, Left and Right.
 */
package com.meldavo.ngenuity.models

enum class ChannelTab {
    Sync,
    Left,
    Right
}
