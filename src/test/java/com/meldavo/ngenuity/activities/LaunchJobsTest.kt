/*
 * Tests the launch routing. Phone.setUp sets the permission, Bluetooth, bonding and connection.
 * routeTo opens the launcher, answers its permission request with whatever the app has been
 * granted, and follows the activity it starts. Each routed screen is then used as a user would use
 * it: by tapping its button, or by changing Bluetooth through Phone.bluetooth and resuming.
 * connects checks the service start and the main screen that follow.
 */
package com.meldavo.ngenuity.activities

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import android.provider.Settings
import android.widget.Button
import com.meldavo.ngenuity.MainActivity
import com.meldavo.ngenuity.Phone
import com.meldavo.ngenuity.R
import com.meldavo.ngenuity.commons.BluetoothInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.UUID

/** Jobs 1 to 5: the launcher's routing and the screens it routes to, each left the way a user leaves it. */
@RunWith(RobolectricTestRunner::class)
class LaunchJobsTest {
    /** The launcher asks for the permission, the user answers, and the launcher routes: the screen it opens. */
    private fun <T : Activity> routeTo(screen: Class<T>): ActivityController<T> {
        val launcher = Phone.open(LaunchActivity::class.java)
        // The permission request is read only after 888 ms of the looper's clock have passed, so
        // anything the launcher posts up to then has run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(888))
        val asked = shadowOf(launcher.get()).lastRequestedPermission
        assertArrayEquals(arrayOf(BLUETOOTH_CONNECT), asked.requestedPermissions)
        // The result passed back is whatever the shadow application grants at that moment, so the
        // same helper serves both granted and denied setups.
        launcher.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(Phone.app.checkSelfPermission(BLUETOOTH_CONNECT)))
        // Resuming makes the launcher route. The started intent is taken and the queue cleared, so
        // later reads of nextStartedActivity see only new starts.
        launcher.pause().resume()
        val intent = shadowOf(Phone.app).nextStartedActivity
        shadowOf(Phone.app).clearNextStartedActivities()
        assertEquals(screen.name, intent.component?.className)
        return Phone.open(screen, intent)
    }

    private fun click(screen: Activity): Intent {
        screen.findViewById<Button>(R.id.btnEnable).performClick()
        // Returns the intent that the button asked Android to start, or null if there was none.
        return shadowOf(Phone.app).nextStartedActivity
    }

    /** The service starts and the main screen opens; the connecting dialog, if shown, then closes. */
    private fun connects(dialog: Boolean) {
        Phone.startService()
        // The connecting dialog is checked right after the service starts, and it must be gone
        // once the main screen has been started.
        assertEquals(dialog, ShadowDialog.getLatestDialog()?.isShowing == true)
        Phone.nextStarted(MainActivity::class.java)
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)
    }

    @Test
    fun startTakesOnlyTheEarbuds() {
        Phone.setUp()
        // Two bonded devices that must be ignored: one by its name, the other by a random service
        // UUID in place of the SPP UUID.
        val others = arrayOf(
            Phone.device("00:00:00:00:00:01", name = "Speaker"),
            Phone.device("00:00:00:00:00:02", uuid = UUID.randomUUID()))
        Phone.bond(*others)
        routeTo(PairActivity::class.java)
        // Earbuds that are bonded but not connected route to the not-found screen.
        Phone.bond(*others, Phone.device(connected = false))
        routeTo(NotFoundActivity::class.java).pause()
        Phone.bond(*others, Phone.device())
        // With the earbuds connected and the permission already granted, the launcher starts the
        // service for them at once and asks for nothing.
        val launcher = Phone.open(LaunchActivity::class.java)
        val started = shadowOf(Phone.app).nextStartedService.getSerializableExtra("INIT_DEVICE")
        assertEquals(BluetoothInfo(Phone.EARBUDS_NAME, Phone.ADDRESS), started)
        assertNull(shadowOf(launcher.get()).lastRequestedPermission)
    }

    @Test
    fun permissionScreen() {
        Phone.setUp(permission = false)
        val screen = routeTo(PermissionActivity::class.java)
        // The tap opens the app's details page in the system settings.
        val details = click(screen.get())
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals(Uri.fromParts("package", Phone.app.packageName, null), details.data)
        screen.pause().resume()
        // Resuming while the permission is still denied starts nothing.
        assertNull(shadowOf(Phone.app).nextStartedActivity)
        shadowOf(Phone.app).grantPermissions(BLUETOOTH_CONNECT)
        screen.pause().resume()
        // Once the permission is granted, resuming routes on and the connecting dialog is shown.
        connects(dialog = true)

        // With Bluetooth off, granting the permission sends the user on to the Bluetooth screen,
        // and the permission screen finishes.
        Phone.setUp(permission = false, bluetoothOn = false)
        val again = routeTo(PermissionActivity::class.java)
        shadowOf(Phone.app).grantPermissions(BLUETOOTH_CONNECT)
        again.pause().resume()
        assertEquals(BluetoothEnableActivity::class.java.name, shadowOf(Phone.app).nextStartedActivity.component?.className)
        assertTrue(again.get().isFinishing)

        Phone.setUp(permission = false, connected = false)
        val notFound = routeTo(PermissionActivity::class.java)
        shadowOf(Phone.app).grantPermissions(BLUETOOTH_CONNECT)
        notFound.pause().resume()
        Phone.nextStarted(NotFoundActivity::class.java)
        assertTrue(notFound.get().isFinishing)
    }

    @Test
    fun bluetoothEnableScreen() {
        Phone.setUp(bluetoothOn = false)
        val screen = routeTo(BluetoothEnableActivity::class.java)
        // The tap asks the system to turn Bluetooth on.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, click(screen.get()).action)
        Phone.bluetooth(on = true)
        screen.pause().resume()
        assertTrue(screen.get().isFinishing)
        // No connecting dialog is shown when the route comes from the Bluetooth screen.
        connects(dialog = false)
    }

    @Test
    fun pairScreen() {
        Phone.setUp(paired = false, connected = false)
        val screen = routeTo(PairActivity::class.java)
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, click(screen.get()).action)
        Phone.bluetooth(paired = true, connected = true)
        screen.pause().resume()
        connects(dialog = true)
    }

    @Test
    fun notFoundScreen() {
        Phone.setUp(connected = false)
        routeTo(NotFoundActivity::class.java)
        // Connecting the earbuds is enough here; the not-found screen is not resumed.
        Phone.bluetooth(connected = true)
        connects(dialog = true)
    }
}
