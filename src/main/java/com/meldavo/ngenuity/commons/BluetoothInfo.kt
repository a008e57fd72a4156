package com.meldavo.ngenuity.commons

import java.io.Serializable

/**
 * Data class representing information about a Bluetooth device.
 *
 * This class stores the name and address of a Bluetooth device and implements
 * the [Serializable] interface for easy serialization.
 *
 * @property deviceName The name of the Bluetooth device.
 * @property deviceAddress The MAC address of the Bluetooth device.
 *
 * @constructor Creates a [BluetoothInfo] instance with the specified device name and address.
 */
data class BluetoothInfo(
    val deviceName: String,
    val deviceAddress: String
): Serializable
