package com.meldavo.ngenuity.models

import com.airoha.sdk.api.utils.AudioChannel
import com.airoha.sdk.api.utils.ConnectionProtocol
import com.airoha.sdk.api.utils.DeviceRole

/**
 * MAC is the only field that may be null.
 */
data class EarphoneInfo (
    var PID: String,
    var VID: String,
    var MAC: String?,
    var FirmwareVersion: String,
    var Name: String,
    var BatteryLevel: Int,
    var Role: DeviceRole,
    var IsConnectable: Boolean,
    var Protocol: ConnectionProtocol,
    var Channel: AudioChannel
)
