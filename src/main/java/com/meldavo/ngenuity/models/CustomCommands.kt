/*
 * Pairs each touch-control custom command with the byte buffer it carries.
 */
package com.meldavo.ngenuity.models

enum class CustomCommands(val buffer : ByteArray) {
    SendTouchControl(byteArrayOf()),
    ReadTouchControl(byteArrayOf())
}
