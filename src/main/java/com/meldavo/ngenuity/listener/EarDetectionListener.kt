/*
 * Handles ear-detection reads and write results. A read compares the firmware flag with the app
 * profile in HyperXCenter, and when they differ it writes the app's value back to the device. A
 * write result is only logged.
 */
package com.meldavo.ngenuity.listener

import android.util.Log
import com.airoha.sdk.api.control.AirohaDeviceListener
import com.airoha.sdk.api.message.AirohaBaseMsg
import com.airoha.sdk.api.utils.AirohaStatusCode
import com.meldavo.ngenuity.devices.HyperXCenter
import com.meldavo.ngenuity.models.CommandsType

class EarDetectionListener(private val type: CommandsType) : AirohaDeviceListener {
    override fun onChanged(statusCode: AirohaStatusCode?, message: AirohaBaseMsg?) {}

    override fun onRead(status: AirohaStatusCode?, message: AirohaBaseMsg?) {
        when (type) {
            CommandsType.ReadRequest -> {
                checkIfSwAndFwSync(status, message)
            }
            CommandsType.WriteResult  -> {
                Log.d("${this::class.qualifiedName}", "Write Ear detection $status")
            }
        }
    }

    private fun checkIfSwAndFwSync(status: AirohaStatusCode?, message: AirohaBaseMsg?) {
        // A failed read leaves null. With no profile both sides are null and nothing is sent,
        // while a successful read with no profile differs from null and sends true.
        val isEarDetectionOn = if (status == AirohaStatusCode.STATUS_SUCCESS)
            message?.msgContent as Boolean else null
        val myProfile = HyperXCenter.instance.getDeviceProfile()
        if (myProfile?.isEarDetectionOn != isEarDetectionOn) {
            // The app's setting, true when there is no profile.
            val appSetting = myProfile?.isEarDetectionOn ?: true
            // saveLocal is false because the value came from the local profile.
            HyperXCenter.instance.sendEarDetection(appSetting, false)
            Log.d("${this::class.qualifiedName}", "SW & FW IsEarDetectionOn not match. Updated SW to FW")
        }
        // Logs the profile's value, not the one read from firmware.
        Log.d("${this::class.qualifiedName}", "Ear detection is ready, status: ${myProfile?.isEarDetectionOn}")
    }
}
