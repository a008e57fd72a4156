package com.meldavo.ngenuity.models

/**
 * Pairs each touch gesture with the single command byte that represents it.
 */
enum class KeyTap (val byteCMD: Byte) {
    Ignore(0x00),
    SingleTap(0x01),
    DoubleTap(0x02),
    TripleTap(0x03),
    Hold(0x04)
}
