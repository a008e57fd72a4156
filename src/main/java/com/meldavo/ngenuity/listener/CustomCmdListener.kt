/*
 * Handles read results for custom commands, with one listener instance per command type and only
 * successful reads processed. A send result only has its leading bytes compared with a fixed
 * sequence and logged. A touch-control read is checked pair by pair against the app's stored
 * profile from HyperXCenter, and at the first difference the full app profile is sent back to the
 * firmware.
 */
package com.meldavo.ngenuity.listener

import android.util.Log
import com.airoha.sdk.api.control.AirohaDeviceListener
import com.airoha.sdk.api.message.AirohaBaseMsg
import com.airoha.sdk.api.utils.AirohaStatusCode
import com.meldavo.ngenuity.commons.KeyTapAssign
import com.meldavo.ngenuity.devices.HyperXCenter
import com.meldavo.ngenuity.models.ActionType
import com.meldavo.ngenuity.models.ChannelTab
import com.meldavo.ngenuity.models.CustomCommands
import com.meldavo.ngenuity.models.KeyTap

class CustomCmdListener(private val commandType: CustomCommands) : AirohaDeviceListener {
    override fun onChanged(code: AirohaStatusCode?, message: AirohaBaseMsg?) {}

    override fun onRead(statusCode: AirohaStatusCode?, message: AirohaBaseMsg?) {
        if (statusCode == AirohaStatusCode.STATUS_SUCCESS) {
            when (commandType) {
                CustomCommands.SendTouchControl -> checkIfSendCommandsSuccess(message)
                CustomCommands.ReadTouchControl -> checkIfSwAndFwSync(message)
            }
        }
    }

    private fun checkIfSendCommandsSuccess(message: AirohaBaseMsg?) {
        val msgContent = message?.msgContent as ByteArray
        // Only the first six bytes are compared, and the outcome is only logged with no other
        // effect.
        val isSendSuccess = msgContent[0].toInt() == 5 && msgContent[1].toInt() == 91 &&
                msgContent[2].toInt() == 3 && msgContent[3].toInt() == 0 &&
                msgContent[4].toInt() == -64 && msgContent[5].toInt() == 15
        Log.d("${this::class.qualifiedName}", "Receive $commandType, send success $isSendSuccess")
    }

    private fun checkIfSwAndFwSync(message: AirohaBaseMsg?) {
        try {
            val byteArray = (message?.msgContent as ByteArray)
            val cloudMixBudsProfile = HyperXCenter.instance.getDeviceProfile()
            if (cloudMixBudsProfile != null) {
                // Byte 7 picks the left map when zero and the right map otherwise, and it matters
                // only when the current tab is not Sync.
                val isLeftEarbud = byteArray[7] == 0.toByte()
                // With touch control disabled the map is empty, so every expected tap below
                // becomes Ignore.
                val touchControlMap = if (!cloudMixBudsProfile.touchControlConfigs.enableOnOff)
                    mutableMapOf<ActionType, KeyTap>()
                else when(cloudMixBudsProfile.touchControlConfigs.currentTab) {
                    ChannelTab.Sync -> {
                        KeyTapAssign.combineActionMaps(
                            cloudMixBudsProfile.touchControlConfigs.syncEarBud
                        )
                    }
                    else -> if (isLeftEarbud) KeyTapAssign.combineActionMaps(
                        cloudMixBudsProfile.touchControlConfigs.leftEarBud) else
                        KeyTapAssign.combineActionMaps(cloudMixBudsProfile.touchControlConfigs.rightEarBud)
                }

                // Action/tap byte pairs start at offset 8
                for (pos in 8 until byteArray.size step 2) {
                    // first throws when no entry matches the byte; the catch below logs it, and
                    // the check ends without sending anything.
                    val action = ActionType.values().first { it.byteCMD == byteArray[pos] }
                    val firmwareTap = KeyTap.values().first { it.byteCMD == byteArray[pos + 1] }
                    // Example: empty map gives Ignore, so firmware Ignore means no update; a
                    // non-empty map lacking the action gives null, which needs an update only if
                    // firmware is not Ignore.
                    val expectedTap = if (touchControlMap.isEmpty()) KeyTap.Ignore else touchControlMap[action]
                    val needUpdateFw = (expectedTap != null && expectedTap != firmwareTap) ||
                            (expectedTap == null && firmwareTap != KeyTap.Ignore)
                    if (needUpdateFw) {
                        // saveLocal is false because the values came from the local profile; the
                        // break means at most one send per read.
                        HyperXCenter.instance.sendTouchControl(cloudMixBudsProfile.touchControlConfigs, false)
                        Log.d("${this::class.qualifiedName}", "SW & FW TouchControl not match. Updated SW to FW")
                        break
                    }
                }
            }
        } catch (e: Exception) {
            // Also reached when an odd byte count makes pos + 1 run past the end, or when
            // msgContent is not a ByteArray.
            Log.e("${this::class.qualifiedName}", "$e")
        }
    }
}
