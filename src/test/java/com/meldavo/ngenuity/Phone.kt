package com.meldavo.ngenuity

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Looper
import android.os.ParcelUuid
import com.airoha.liblinker.constant.UuidTable
import com.airoha.sdk.AirohaSDK
import com.meldavo.ngenuity.activities.LaunchActivity
import com.meldavo.ngenuity.commons.BluetoothConnector
import com.meldavo.ngenuity.devices.HyperXCenter
import com.meldavo.ngenuity.service.NGENUITYService
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * The phone's part, for the tests and the start: Bluetooth, the permission, a bonded pair of the
 * stand-in earbuds, and starting what the app asks Android to start.
 */
object Phone {
    const val ADDRESS = "00:11:22:33:44:55"
    const val EARBUDS_NAME = "${BluetoothConnector.HYPERX_MIX_BUDS} 01"

    val app get() = RuntimeEnvironment.getApplication()
    private val adapter: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java).adapter
    private val controllers = mutableListOf<ActivityController<*>>()

    /** A phone as the app finds it at start; the app's own process state starts afresh. */
    fun setUp(permission: Boolean = true, bluetoothOn: Boolean = true, paired: Boolean = true, connected: Boolean = true) {
        controllers.forEach { runCatching { it.pause() } }
        controllers.clear()
        AirohaSDK.getInst().reset()
        NGENUITYService.serviceRunning = false
        NGENUITYService.isLaunchPageStart = false
        LaunchActivity.instance = null
        HyperXCenter.instance.apply { isConnected = false; onDeviceReady = null; disconnected = null }
        if (permission) shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        else shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        bluetooth(bluetoothOn, paired, connected)
    }

    /** Bluetooth as the phone's settings leave it, e.g. when the user pairs or connects the earbuds. */
    fun bluetooth(on: Boolean = true, paired: Boolean = true, connected: Boolean = true) {
        shadowOf(adapter).setEnabled(on)
        shadowOf(adapter).setBondedDevices(if (paired) setOf(earbuds(connected)) else emptySet())
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET,
            if (connected) BluetoothProfile.STATE_CONNECTED else BluetoothProfile.STATE_DISCONNECTED)
    }

    private fun earbuds(connected: Boolean): BluetoothDevice =
        ShadowBluetoothDevice.newInstance(ADDRESS).also {
            shadowOf(it).setName(EARBUDS_NAME)
            shadowOf(it).setUuids(arrayOf(ParcelUuid(UuidTable.AIROHA_SPP_UUID)))
            shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED)
            shadowOf(it).setConnected(connected)
        }

    /** Runs the main looper, and waits on the app's and the earbuds' threads, until [done]. */
    fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out")
            Thread.sleep(20)
        }
    }

    /** Waits for the next activity that the app starts, and returns its intent. */
    fun nextStarted(activity: Class<out Activity>): Intent {
        var intent: Intent? = null
        waitUntil { intent = shadowOf(app).nextStartedActivity; intent?.component?.className == activity.name }
        return intent!!
    }

    fun <T : Activity> open(activity: Class<T>, intent: Intent = Intent(app, activity)): T =
        Robolectric.buildActivity(activity, intent).also { controllers.add(it) }.setup().get()

    /** Android starts the service that the app asked for. */
    fun startService(): NGENUITYService {
        var intent: Intent? = null
        waitUntil { intent = shadowOf(app).nextStartedService; intent != null }
        return Robolectric.buildService(NGENUITYService::class.java, intent).create().startCommand(0, 1).get()
    }

    /** The user starts the app with the earbuds connected: the main screen, once it opens. */
    fun startApp(): MainActivity {
        setUp()
        open(LaunchActivity::class.java)
        startService()
        return open(MainActivity::class.java, nextStarted(MainActivity::class.java))
    }
}
