/*
 * Tests the settings, ear detection, touch control and touch tap screens, each opened from the
 * main screen after Phone.startApp. Each change is made by a click and checked at both ends: the
 * earbuds' state through Phone.earbuds after a drain, and the stored profile through Phone.stored.
 * later and idle move the main looper's clock, so the touch control screen's 200 ms wait before
 * sending can be passed or cut short on purpose.
 */
package com.meldavo.ngenuity.activities

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.airoha.sdk.api.utils.AudioChannel
import com.meldavo.ngenuity.Phone
import com.meldavo.ngenuity.R
import com.meldavo.ngenuity.models.ActionType
import com.meldavo.ngenuity.models.KeyTap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TouchAndSettingsTest {
    /** Clicks the view that opens [screen], and opens it from the intent that the app started. */
    private fun <T : Activity> Activity.open(view: Int, screen: Class<T>): T {
        findViewById<View>(view).performClick()
        return Phone.openNext(screen).get()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Reads the key bytes set on one earbud, the left one by default.
     */
    private fun keys(left: Boolean = true) =
        Phone.earbuds.getTouchKeys(if (left) AudioChannel.STEREO_LEFT else AudioChannel.STEREO_RIGHT).toList()

    /** [ms] of real time and of the main looper's clock pass, then the earbuds handle what came. */
    private fun later(ms: Long) {
        // Both clocks move on, so a wait measured in real time and one posted on the looper both
        // run out.
        Thread.sleep(ms)
        idle(ms)
    }

    /** [ms] of the main looper's clock only: a change's 200 ms then come sooner in real time. */
    private fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        Phone.drain()
    }

    @Test
    fun settingsShowThePrimaryEarbud() {
        val settings = Phone.startApp().get().open(R.id.settingIcon, SettingsActivity::class.java)
        assertEquals(Phone.EARBUDS_NAME, settings.text(R.id.deviceNameTextView))
        assertEquals("1.0.0", settings.text(R.id.firmwareVersionTextView))
        assertEquals("1.3.0", settings.text(R.id.appVersionTextView))
        settings.findViewById<View>(R.id.ivBack).performClick()
        assertTrue(settings.isFinishing)
    }

    @Test
    fun earDetectionSwitchSetsTheEarbudsAndIsStored() {
        val screen = Phone.startApp().get().open(R.id.ear_detection_bar, EarDetectionActivity::class.java)
        val switch = screen.findViewById<SwitchCompat>(R.id.earDetectionToggle)
        // Ear detection starts off, and each click must reach both the earbuds and the stored
        // profile.
        assertFalse(switch.isChecked)
        for (on in listOf(true, false)) {
            switch.performClick()
            Phone.drain()
            assertEquals(on, Phone.earbuds.isAutoPlayPauseOn)
            assertEquals(on, Phone.stored().isEarDetectionOn)
        }
    }

    @Test
    fun touchControlsShowTheKeysAndSendThem200msAfterTheLastChange() {
        // The right earbud alone gets PlayPause on hold, so the separate view shows a difference
        // between the sides.
        Phone.storeProfile { touchControlConfigs.rightEarBud.general[ActionType.PlayPause] = KeyTap.Hold }
        Phone.startApp().get().findViewById<View>(R.id.touch_controls_bar).performClick()
        val controls = Phone.openNext(TouchControlActivity::class.java)
        val screen = controls.get()
        val playPause = screen.getString(R.string.play_pause)
        // In the shared view, the three fields show single tap, long touch and the in-call double
        // tap.
        assertEquals(listOf(playPause, "", screen.getString(R.string.end_call)),
            listOf(R.id.single_mode, R.id.long_touch_mode, R.id.during_double_mode).map { screen.text(it) })

        screen.findViewById<View>(R.id.separateToggle).performClick()
        assertTrue(screen.shown(R.id.separateTab))
        screen.findViewById<View>(R.id.RightTab).performClick()
        // The right tab shows PlayPause on long touch and nothing on single tap.
        assertEquals(listOf("", playPause), listOf(R.id.single_mode, R.id.long_touch_mode).map { screen.text(it) })
        later(250)
        // After 250 ms, past the 200 ms wait, the first key byte is 1 on the left and 4 on the
        // right.
        assertEquals(listOf(1, 4), listOf(keys()[0], keys(false)[0]).map { it.toInt() })
        // Back from a tap setting, the right tab stays.
        screen.open(R.id.singleTapBar, TouchTapActivity::class.java)
        // Pausing and resuming on the way back must keep the right tab selected.
        controls.pause().resume()
        assertEquals(listOf("", playPause), listOf(R.id.single_mode, R.id.long_touch_mode).map { screen.text(it) })

        // The switches' thumb animation would move the looper's clock on by 250 ms.
        ShadowChoreographer.setPaused(true)
        val enable = screen.findViewById<View>(R.id.enableToggle)
        enable.performClick()
        // Off and then on again, each idle shorter than 200 ms, so the keys stay as they were.
        idle(100)
        enable.performClick()
        idle(110)
        assertEquals(listOf(1, 4), listOf(keys()[0], keys(false)[0]).map { it.toInt() })
        // Left off, the key layouts hide; after 250 ms every key byte is 0 and the stored switch
        // is off.
        enable.performClick()
        assertFalse(screen.shown(R.id.all_layouts))
        later(250)
        assertTrue((keys() + keys(false)).all { it == 0.toByte() })
        assertFalse(Phone.stored().touchControlConfigs.enableOnOff)
    }

    @Test
    fun touchTapSendsAndStoresTheChosenActionAndHidesWhatDoesNotFit() {
        val controls = Phone.startApp().get().open(R.id.touch_controls_bar, TouchControlActivity::class.java)
        var tap = controls.open(R.id.singleTapBar, TouchTapActivity::class.java)
        // Volume and call rows are hidden for a single tap.
        assertEquals(listOf(false, false, false),
            listOf(R.id.volumeUpBar, R.id.volumeDownBar, R.id.callLayout).map { tap.shown(it) })
        tap.findViewById<View>(R.id.nextBar).performClick()
        Phone.drain()
        // Choosing Next changes the earbuds' key bytes, and the shared map stores NextTrack as a
        // single tap beside PreviousTrack as a triple tap.
        assertEquals(listOf(0, 1), listOf(keys()[0], keys(false)[2]).map { it.toInt() })
        assertEquals(mapOf(ActionType.NextTrack to KeyTap.SingleTap, ActionType.PreviousTrack to KeyTap.TripleTap),
            Phone.stored().touchControlConfigs.syncEarBud.general)
        // Ignore removes the single tap again: its byte goes back to 0 and the NextTrack entry is
        // dropped.
        tap.findViewById<View>(R.id.ignoreBar).performClick()
        Phone.drain()
        assertEquals(0, keys()[2].toInt())
        assertEquals(mapOf(ActionType.PreviousTrack to KeyTap.TripleTap), Phone.stored().touchControlConfigs.syncEarBud.general)

        // Long touch offers volume up.
        assertTrue(controls.open(R.id.longTouchBar, TouchTapActivity::class.java).shown(R.id.volumeUpBar))
        tap = controls.open(R.id.duringSingleTapBar, TouchTapActivity::class.java)
        // For a single tap during a call, only end call is offered, and no media actions are
        // shown.
        assertEquals(listOf(false, false, true, false),
            listOf(R.id.answerCallBar, R.id.rejectCallBar, R.id.endCallBar, R.id.mediaLayout).map { tap.shown(it) })
    }
}
