/*
 * Lists media and call actions, each tagged with a byte code from 0 to 10.
 */
package com.meldavo.ngenuity.models

enum class ActionType(val byteCMD: Byte) {
    PlayPause(0),
    PreviousTrack(1),
    NextTrack(2),
    AnswerCall(3),
    EndCall(4),
    RejectCall(5),
    MicMute(6),
    Assistant(7),
    VolumeUp(8),
    VolumeDown(9),
    VolumeMute(10),
}
