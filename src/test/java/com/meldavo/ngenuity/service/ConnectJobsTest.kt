/*
 * Runs the app end to end against the simulated earbuds: from the launcher through the service to
 * the main screen, and then the disconnect path. The connect test sets the battery levels before
 * anything opens. It then polls until the screen and the earbuds reach the expected state, because
 * the start's reads and writes finish later.
 */
package com.meldavo.ngenuity.service

import android.content.Intent
import android.widget.TextView
import com.airoha.sdk.AirohaSDK
import com.airoha.sdk.api.utils.AudioChannel
import com.meldavo.ngenuity.MainActivity
import com.meldavo.ngenuity.Phone
import com.meldavo.ngenuity.R
import com.meldavo.ngenuity.activities.LaunchActivity
import com.meldavo.ngenuity.activities.NotFoundActivity
import com.meldavo.ngenuity.models.DefaultCloudMixBuds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 6 and 7: connecting from the launcher, and the earbuds going away. */
@RunWith(RobolectricTestRunner::class)
class ConnectJobsTest {
    @Test
    fun connectFromTheLauncher() {
        Phone.setUp()
        // The two sides get different levels, so a swapped left and right would fail.
        Phone.earbuds.setBatteryLevel(AudioChannel.STEREO_LEFT, 40)
        Phone.earbuds.setBatteryLevel(AudioChannel.STEREO_RIGHT, 75)
        Phone.open(LaunchActivity::class.java)
        val service = Phone.startService()
        // The service must have gone to the foreground with a notification.
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val main = Phone.openNext(MainActivity::class.java).get()
        fun text(id: Int) = main.findViewById<TextView>(id).text.toString()
        // Polls until both labels show the levels set above.
        Phone.waitUntil { text(R.id.leftBatteryValue) == "40" && text(R.id.rightBatteryValue) == "75" }

        val stored = Phone.stored()
        val default = DefaultCloudMixBuds.default(Phone.ADDRESS)
        // Apart from the equalizer, the stored profile is the default for this address.
        assertEquals(default.copy(equalizerConfigs = stored.equalizerConfigs), stored)
        val eq = stored.equalizerConfigs
        // The selected preset holds exactly the new-preset chart values.
        assertEquals(DefaultCloudMixBuds.newPresetChartValues(), eq.bandProfiles[eq.selectedCategory]!!.allBandInfo)

        // PlayPause single, PreviousTrack triple, NextTrack double, AnswerCall single, EndCall and RejectCall double
        val keys = byteArrayOf(1, 3, 2, 1, 2, 2, 0, 0, 0, 0, 0)
        // The start writes ear detection off, both key maps and an EQ payload; this waits until
        // all of them have arrived.
        Phone.waitUntil {
            !Phone.earbuds.isAutoPlayPauseOn && Phone.earbuds.getTouchKeys(AudioChannel.STEREO_LEFT).contentEquals(keys) &&
                Phone.earbuds.getTouchKeys(AudioChannel.STEREO_RIGHT).contentEquals(keys) && Phone.earbuds.lastEQPayload != null
        }
        // The first five payload bands carry the selected preset's frequencies and gains.
        assertEquals(eq.bandProfiles[eq.selectedCategory]!!.allBandInfo!!.map { it.Frequency to it.GainValue },
            Phone.earbuds.lastEQPayload.iirParams.take(5).map { it.frequency to it.gainValue })
        // The earbuds know exactly one preset, and it is the one that is on.
        assertEquals(listOf(1), Phone.earbuds.eqSettings.map { it.status })
    }

    @Test
    fun disconnectLeavesOnlyTheNotFoundScreen() {
        Phone.startApp()
        AirohaSDK.getInst().airohaDeviceConnector.disconnect()
        // Only these two flags are compared, so other flags may also be set; together they leave
        // the not-found screen alone in a fresh task.
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        assertEquals(flags, Phone.nextStarted(NotFoundActivity::class.java).flags and flags)
    }
}
