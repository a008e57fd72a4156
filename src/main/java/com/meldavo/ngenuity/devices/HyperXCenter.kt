/*
 * Keeps one shared connection to a single CloudMixBuds device and forwards the app's read and
 * write requests to it, with each forwarding call doing nothing until init has created the device.
 * Connection state lives in isConnected: notifyDeviceReady sets it, and the device's disconnect
 * callback clears it, each then invoking the matching callback. Listeners store device info here
 * and then call notifyDeviceReady. init records the equalizer category in use at start, so that
 * sendEqSaveToFw writes a preset to firmware only when the selection has moved away from it,
 * unless forced.
 */
package com.meldavo.ngenuity.devices

import android.content.Context
import android.content.Intent
import android.util.Log
import com.meldavo.ngenuity.activities.LaunchActivity
import com.meldavo.ngenuity.commons.BluetoothInfo
import com.meldavo.ngenuity.models.BandProfile
import com.meldavo.ngenuity.models.CloudMixBudsProfile
import com.meldavo.ngenuity.models.EarphoneInfo
import com.meldavo.ngenuity.models.EqualizerProfile
import com.meldavo.ngenuity.models.TouchControlProfile
import com.meldavo.ngenuity.service.NGENUITYService

class HyperXCenter {
    /**
     * Category recorded by init and updated after each firmware save; sendEqSaveToFw compares it
     * with the profile's selectedCategory.
     */
    private var startCategory: Int? = null

    var isConnected: Boolean = false
    var onDeviceReady: (() -> Unit)? = null
    var disconnected: (() -> Unit)? = null

    private var connectedDevice: CloudMixBuds? = null

    companion object {
        val instance: HyperXCenter = HyperXCenter() // single instance
    }

    /**
     * Calling init again replaces the previous device object, and the stored device info and
     * profile are then read from the new one.
     */
    fun init(receiveData: BluetoothInfo, context: Context) {
        connectedDevice = CloudMixBuds()
        connectedDevice?.initDevice(receiveData, context)
        connectedDevice?.onDisconnected = {
            isConnected = false
            disconnected?.invoke()
        }
        // The profile is read right after initDevice, so startCategory reflects whatever profile
        // the device holds at that point.
        val startEqProfile: EqualizerProfile? = getDeviceProfile()?.equalizerConfigs
        // Remember the category active at start; left unchanged when no equalizer config is known
        if (startEqProfile != null) {
            // Stays null when no band profile exists for the selected category, so the first
            // sendEqSaveToFw then counts as a change.
            val startBandProfile = startEqProfile.bandProfiles[startEqProfile.selectedCategory]
            startCategory = startBandProfile?.bandCategory
        }
    }

    fun createService(
        launchActivity: LaunchActivity,
        connectAirohaDevice: BluetoothInfo
    ) {
        // The serviceRunning check stops a repeated call from starting the service again; the
        // BluetoothInfo is handed over as the INIT_DEVICE extra.
        if (!NGENUITYService.serviceRunning) {
            val serviceIntent = Intent(launchActivity, NGENUITYService::class.java).apply{
                putExtra(NGENUITYService.INIT_DEVICE, connectAirohaDevice)
            }
            launchActivity.startService(serviceIntent)
            Log.i("${this::class.qualifiedName}", "start NGENUITYService")
        }
    }

    /**
     * Called after device info has been stored, so code run by onDeviceReady can already read
     * getDevicesInfo.
     */
    fun notifyDeviceReady() {
        isConnected = true
        onDeviceReady?.invoke()
    }

    fun getDevicesInfo(): ArrayList<EarphoneInfo>?{
        return connectedDevice?.deviceInfo
    }

    fun setDevicesInfo(allInfo: ArrayList<EarphoneInfo>) {
        connectedDevice?.deviceInfo = allInfo
    }

    fun getDeviceProfile(): CloudMixBudsProfile? {
        return connectedDevice?.getDeviceProfile()
    }

    fun requestDeviceData() {
        connectedDevice?.requestDeviceData()
    }

    fun requestDeviceProfile() {
        connectedDevice?.requestDeviceProfile()
    }

    fun sendTouchControl(touchControlConfigs: TouchControlProfile?, saveLocal: Boolean = true) {
        connectedDevice?.sendTouchControl(touchControlConfigs, saveLocal)
    }

    fun sendEarDetection(isChecked: Boolean, saveLocal: Boolean = true) {
        connectedDevice?.setEarDetection(isChecked, saveLocal)
    }

    fun sendEqSelectIndex(enableOnOff: Boolean, category: Int, saveLocal: Boolean = true) {
        connectedDevice?.sendEqSelectIndex(enableOnOff, category, saveLocal)
    }

    fun sendEqPreset(saveToFw: Boolean, bandProfile: BandProfile) {
        connectedDevice?.sendEqPreset(saveToFw, bandProfile)
    }

    fun updateEqPreset(profiles: List<BandProfile>, resetCategory: Int? = null) {
        // Keyed by bandCategory, so a later profile with the same category replaces an earlier
        // one; for example, two profiles with category 2 leave only the last.
        val bandProfiles = mutableMapOf<Int, BandProfile>()
        profiles.forEach { profile ->
            bandProfiles[profile.bandCategory] = profile
        }
        connectedDevice?.updateEqPreset(bandProfiles, resetCategory)
    }

    fun sendEqSaveToFw(forceSave: Boolean = false) {
        val eqProfile = getDeviceProfile()?.equalizerConfigs
        // Example: start category 1 and selected 3 sends the preset for 3 and sets startCategory
        // to 3, so a second call sends nothing unless forceSave is true.
        val isEqChanged = eqProfile == null || startCategory != eqProfile.selectedCategory
        val bandProfile = eqProfile?.bandProfiles?.get(eqProfile.selectedCategory)
        // A null profile counts as changed, but with no bandProfile nothing is sent and
        // startCategory is left as it was.
        if ((isEqChanged || forceSave) && bandProfile != null) {
            Log.d("${this::class.qualifiedName}", "sendEqSaveToFw, bandProfile = $bandProfile")
            connectedDevice?.sendEqPreset(true, bandProfile)
            startCategory = eqProfile?.selectedCategory
        }
    }
}
