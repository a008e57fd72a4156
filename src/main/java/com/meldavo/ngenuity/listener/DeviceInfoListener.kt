/*
 * Turns a successful device-list read into EarphoneInfo records and stores them in HyperXCenter.
 * It then marks the device ready and, if the listener was created with isRequestProfiles, asks for
 * the device profile. Info is stored before the ready signal, so ready callbacks see the new list.
 */
package com.meldavo.ngenuity.listener

import android.util.Log
import com.airoha.sdk.api.control.AirohaDeviceListener
import com.airoha.sdk.api.device.AirohaDevice
import com.airoha.sdk.api.message.AirohaBaseMsg
import com.airoha.sdk.api.utils.AirohaStatusCode
import com.meldavo.ngenuity.devices.HyperXCenter
import com.meldavo.ngenuity.models.EarphoneInfo
import java.util.LinkedList

class DeviceInfoListener(private val isRequestProfiles: Boolean = false) : AirohaDeviceListener {

    override fun onChanged(code: AirohaStatusCode?, message: AirohaBaseMsg?) {

    }

    override fun onRead(statusCode: AirohaStatusCode?, message: AirohaBaseMsg?) {
        // A safe cast, so content that is not a LinkedList gives null and the read is ignored.
        val linkedDevices = message?.msgContent as?  LinkedList<*>
        if (statusCode == AirohaStatusCode.STATUS_SUCCESS && linkedDevices != null) {
            // Elements that are not AirohaDevice are dropped; an empty result still replaces the
            // stored info with an empty list and signals ready.
            val devices = linkedDevices.toList().filterIsInstance<AirohaDevice>()
            val devicesInfo: ArrayList<EarphoneInfo> = arrayListOf()

            devices.forEach {
                val info = EarphoneInfo(it.devicePid, it.deviceVid, it.deviceMAC, it.firmwareVer,
                    it.deviceName, it.batteryInfo, it.role, it.isConnectable, it.preferredProtocol,
                    it.channel)
                devicesInfo.add(info)
                Log.d("${this::class.qualifiedName}", "${info.channel}: Level: ${info.batteryLevel}, Role ${info.role}")
            }
            HyperXCenter.instance.setDevicesInfo(devicesInfo)
            HyperXCenter.instance.notifyDeviceReady()
            // The profile request comes after the ready signal, so profile data is not yet
            // available to onDeviceReady.
            if (isRequestProfiles)
                HyperXCenter.instance.requestDeviceProfile()
        }
    }
}
