/*
 * Holds identity, firmware, battery and connection details for one earphone, using the SDK's role,
 * protocol and channel types; only MAC may be null.
 */
package com.meldavo.ngenuity.models

import com.airoha.sdk.api.utils.AudioChannel
import com.airoha.sdk.api.utils.ConnectionProtocol
import com.airoha.sdk.api.utils.DeviceRole

data class EarphoneInfo (
    var PID: String,
    var VID: String,
    var MAC: String?,
    var firmwareVersion: String,
    var name: String,
    var batteryLevel: Int,
    var role: DeviceRole,
    var isConnectable: Boolean,
    var protocol: ConnectionProtocol,
    var channel: AudioChannel
)
