/*
 * Tells EqualizerListener whether a reply answers a read request or a write.
 */
package com.meldavo.ngenuity.models

enum class CommandsType{
    ReadRequest,
    WriteResult
}
