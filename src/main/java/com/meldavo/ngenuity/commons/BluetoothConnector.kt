package com.meldavo.ngenuity.commons

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.airoha.liblinker.constant.UuidTable
import java.util.ArrayList

/**
 * A helper class for managing Bluetooth connections and permissions.
 *
 * This class provides functionality for checking if Bluetooth is enabled, requesting Bluetooth permissions,
 * and retrieving information about connected and paired HyperX devices.
 *
 * @param activity The [AppCompatActivity] context used for managing permissions and Bluetooth adapter.
 * @param bluetoothManager The [BluetoothManager] used for accessing the Bluetooth adapter.
 *
 * @property isBlueToothEnable Returns `true` if Bluetooth is enabled and the necessary permission is granted;
 *                             otherwise, returns `false`.
 * @property isPermissionOn Returns `true` if the necessary Bluetooth permission is granted;
 *                          otherwise, returns `false`.
 *
 * @constructor Initializes the [BluetoothConnector] with the given [activity] and [bluetoothManager].
 */
class BluetoothConnector (
    private val activity: AppCompatActivity,
    private val bluetoothManager: BluetoothManager) {

    companion object {
        /**
         * Matched as a case-sensitive substring of the device name, together with the Airoha SPP
         * UUID.
         */
        const val HYPERX_MIX_BUDS = "HyperX Cloud MIX Buds"
        /**
         * Request code passed by requestPermission; match it in the activity's permission result
         * handler.
         */
        const val BLUETOOTH_CONNECT_CODE = 100
        /**
         * Looked up by reflection on BluetoothDevice, so a typo fails only at runtime with
         * NoSuchMethodException.
         */
        const val  METHOD_IS_CONNECTED = "isConnected"
    }

    /**
     * Checks if Bluetooth is enabled and necessary permissions are granted.
     *
     * @return `true` if Bluetooth is enabled and permission is granted, `false` otherwise.
     */
    fun isBlueToothEnable(): Boolean {
        if (isPermissionOn()) {
            val bluetoothAdapter = bluetoothManager.adapter
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled) {
                return true
            }
        }
        return false
    }

    /**
     * Requests the user to enable Bluetooth if necessary permissions are granted.
     */
    fun requestEnableBluetooth() {
        // Started with startActivity, so no result comes back; callers must call isBlueToothEnable
        // again to learn the outcome.
        if (isPermissionOn() && !isBlueToothEnable()) {
            val enableBluetoothIntent =
                Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            activity.startActivity(enableBluetoothIntent)
        }
    }

    /**
     * Checks if the necessary Bluetooth permissions are granted.
     *
     * @return `true` if the necessary permissions are granted, `false` otherwise.
     */
    fun isPermissionOn(): Boolean {
        val permissionType = getPermissionsType()
        val permissionState = ActivityCompat.checkSelfPermission(
            activity,
            permissionType
        )
        return permissionState == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Requests necessary Bluetooth permissions from the user.
     */
    fun requestPermission() {
        val permissionType = getPermissionsType()
        // The answer arrives in the activity's onRequestPermissionsResult with
        // BLUETOOTH_CONNECT_CODE as the request code.
        ActivityCompat.requestPermissions(
            activity, arrayOf(
                permissionType
            ), BLUETOOTH_CONNECT_CODE
        )
    }

    private fun getPermissionsType(): String {
        val deviceTargetSdkVersion = activity.applicationInfo.targetSdkVersion
        // BLUETOOTH_CONNECT exists from API 31 (S), so it is chosen only when both the running OS
        // and the app's target SDK are at least S. Otherwise a location permission stands in: fine
        // location from Q, coarse location below Q.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && deviceTargetSdkVersion >= Build.VERSION_CODES.S) {
            Manifest.permission.BLUETOOTH_CONNECT
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && deviceTargetSdkVersion >= Build.VERSION_CODES.Q) {
            Manifest.permission.ACCESS_FINE_LOCATION
        } else {
            Manifest.permission.ACCESS_COARSE_LOCATION
        }
    }

    /**
     * Retrieves information about the connected HyperX device (if any).
     *
     * @return A [BluetoothInfo] object containing device name and address if a HyperX device is connected,
     *         or `null` if no HyperX device is connected.
     */
    fun getConnectedHyperXDevice(): BluetoothInfo? {
        val bluetoothAdapter = bluetoothManager.adapter
        // isBlueToothEnable has already checked that the adapter is non-null and enabled before it
        // is used below.
        if (isBlueToothEnable()) {
            // If no headset-profile device is connected at all, the bonded devices are never
            // scanned.
            val connectionState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)
            if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                val pairedDevices = bluetoothAdapter.bondedDevices
                if (pairedDevices.size > 0) {
                    for (device in pairedDevices) {
                        if (isHyperXDevice(device)) {
                            // The first bonded HyperX device reporting connected wins; with
                            // several, the iteration order of the bonded set decides which one.
                            val isConnected = device.javaClass.getMethod(METHOD_IS_CONNECTED).invoke(device) as Boolean
                            if (isConnected) {
                                return BluetoothInfo(
                                    deviceName = device.name,
                                    deviceAddress = device.address
                                )
                            }
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Retrieves a list of paired HyperX devices.
     *
     * @return An [ArrayList] of [BluetoothInfo] objects representing the paired HyperX devices.
     */
    fun getPairedHyperXDevices(): ArrayList<BluetoothInfo> {
        // Never null; empty when permission is missing or nothing matches.
        val deviceInfoList: ArrayList<BluetoothInfo> = arrayListOf()
        if (isPermissionOn()) {
            // Only the permission is checked here, not whether Bluetooth is switched on.
            val pairedDevices = bluetoothManager.adapter.bondedDevices
            if (pairedDevices.size > 0) {
                for (device in pairedDevices) {
                    if (isHyperXDevice(device)) {
                        deviceInfoList.add(
                            BluetoothInfo(
                                deviceName = device.name,
                                deviceAddress = device.address
                            )
                        )
                    }
                }
            }
        }
        return deviceInfoList
    }

    /**
     * Checks if the given [BluetoothDevice] is a HyperX device.
     *
     * @param device The [BluetoothDevice] to check.
     *
     * @return `true` if the device is a HyperX device, `false` otherwise.
     */
    @SuppressLint("MissingPermission")
    private fun isHyperXDevice(device: BluetoothDevice): Boolean {
        if (isPermissionOn()) {
            // uuids can be null, so a device without cached UUIDs never counts as HyperX.
            if (device.uuids != null) {
                for (uuid in device.uuids) {
                    if (uuid.uuid != null && uuid.uuid == UuidTable.AIROHA_SPP_UUID) {
                        if (device.name.contains(HYPERX_MIX_BUDS)) {
                            return true
                        }
                    }
                }
            }
        }
        return false
    }
}
