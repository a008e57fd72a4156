package com.meldavo.ngenuity

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.ParcelUuid
import com.airoha.liblinker.constant.UuidTable
import com.airoha.sdk.AirohaSDK
import com.airoha.sdk.Earbuds
import com.airoha.sdk.api.control.AirohaDeviceListener
import com.airoha.sdk.api.message.AirohaBaseMsg
import com.airoha.sdk.api.utils.AirohaStatusCode
import com.airoha.sdk.api.utils.AudioChannel
import com.google.gson.Gson
import com.meldavo.ngenuity.activities.LaunchActivity
import com.meldavo.ngenuity.commons.BluetoothConnector
import com.meldavo.ngenuity.devices.CloudMixBuds
import com.meldavo.ngenuity.devices.HyperXCenter
import com.meldavo.ngenuity.models.CloudMixBudsProfile
import com.meldavo.ngenuity.models.DefaultCloudMixBuds
import com.meldavo.ngenuity.service.NGENUITYService
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBluetoothDevice
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The phone's part, for the tests and the start: Bluetooth, the permission, a bonded pair of the
 * stand-in earbuds, the app's stored data, and starting what the app asks Android to start.
 */
object Phone {
    const val ADDRESS = "00:11:22:33:44:55"
    const val EARBUDS_NAME = "${BluetoothConnector.HYPERX_MIX_BUDS} 01"

    val app get() = RuntimeEnvironment.getApplication()
    val earbuds: Earbuds get() = AirohaSDK.getInst().earbuds
    private val adapter: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java).adapter
    private val profiles get() = app.getSharedPreferences(CloudMixBuds::class.java.name, Context.MODE_PRIVATE)
    private val controllers = mutableListOf<ActivityController<*>>()

    /** A phone as the app finds it at start; the app's own process state starts afresh. */
    fun setUp(permission: Boolean = true, bluetoothOn: Boolean = true, paired: Boolean = true, connected: Boolean = true) {
        controllers.forEach { runCatching { it.pause() } }
        controllers.clear()
        AirohaSDK.getInst().reset()
        // What the last start left running (a connect's wait, a reply being handled) ends first.
        waitUntil { Thread.getAllStackTraces().values.none { it.any { f -> f.className.startsWith(CloudMixBuds::class.java.name) } } }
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
        if (paired) bond(device(connected = connected)) else bond()
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET,
            if (connected) BluetoothProfile.STATE_CONNECTED else BluetoothProfile.STATE_DISCONNECTED)
    }

    fun bond(vararg devices: BluetoothDevice) = shadowOf(adapter).setBondedDevices(devices.toSet())

    fun device(address: String = ADDRESS, name: String = EARBUDS_NAME, uuid: UUID = UuidTable.AIROHA_SPP_UUID,
               connected: Boolean = true): BluetoothDevice =
        ShadowBluetoothDevice.newInstance(address).also {
            shadowOf(it).setName(name)
            shadowOf(it).setUuids(arrayOf(ParcelUuid(uuid)))
            shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED)
            shadowOf(it).setConnected(connected)
        }

    /** A profile stored as the app stores it, under the earbuds' address, before the app starts. */
    fun store(json: String, address: String = ADDRESS) = profiles.edit().putString(address, json).commit()

    /** The app's default profile, edited, stored before the app starts. */
    fun storeProfile(edit: CloudMixBudsProfile.() -> Unit) =
        store(Gson().toJson(DefaultCloudMixBuds.default(ADDRESS).apply(edit)))

    fun storedJson(address: String = ADDRESS): String? = profiles.getString(address, null)

    fun stored(): CloudMixBudsProfile = Gson().fromJson(storedJson(), CloudMixBudsProfile::class.java)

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

    /** Android opens a screen; it is paused at the next setUp. */
    fun <T : Activity> open(activity: Class<T>, intent: Intent = Intent(app, activity)): ActivityController<T> =
        Robolectric.buildActivity(activity, intent).also { controllers.add(it) }.setup()

    /** Android opens the screen that the app asked for. */
    fun <T : Activity> openNext(activity: Class<T>) = open(activity, nextStarted(activity))

    /** Android starts the service that the app asked for. */
    fun startService(): NGENUITYService {
        var intent: Intent? = null
        waitUntil { intent = shadowOf(app).nextStartedService; intent != null }
        return Robolectric.buildService(NGENUITYService::class.java, intent).create().startCommand(0, 1).get()
    }

    /**
     * The user starts the app with the earbuds connected: the main screen once it opens, and, when
     * [settle] (the profile's touch control on), once the first connect has brought the earbuds in
     * line with the profile.
     */
    fun startApp(settle: Boolean = true): ActivityController<MainActivity> {
        setUp()
        open(LaunchActivity::class.java)
        startService()
        val main = openNext(MainActivity::class.java)
        if (settle) {
            // The touch keys are the last that the first connect sets.
            waitUntil { earbuds.getTouchKeys(AudioChannel.STEREO_LEFT).any { it != 0.toByte() } }
            drain()
        }
        return main
    }

    /** The earbuds' answers to one request, which they handle after all that came before it. */
    fun ask(answers: Int = 1, request: (AirohaDeviceListener) -> Unit): List<AirohaBaseMsg> {
        val messages = CopyOnWriteArrayList<AirohaBaseMsg>()
        request(object : AirohaDeviceListener {
            override fun onRead(code: AirohaStatusCode?, msg: AirohaBaseMsg) { messages.add(msg) }
            override fun onChanged(code: AirohaStatusCode?, msg: AirohaBaseMsg?) {}
        })
        waitUntil { messages.size == answers }
        return messages
    }

    /** Waits until the earbuds have handled all that the app sent them before. */
    fun drain() = ask { AirohaSDK.getInst().airohaDeviceControl.getAutoPlayPauseStatus(it) }
}
