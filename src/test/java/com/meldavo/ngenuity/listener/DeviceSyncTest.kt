/*
 * Feeds read answers straight into CustomCmdListener and EarDetectionListener, then checks from
 * the earbuds' state whether the listener wrote back. An answer captured while the earbuds matched
 * the stored profile must cause no write. An answer captured after an unstored change must bring
 * back the stored setting. Phone.ask gathers the answers to a request as a list, which check
 * replays as successful reads before draining.
 */
package com.meldavo.ngenuity.listener

import com.airoha.sdk.AirohaSDK
import com.airoha.sdk.api.control.AirohaDeviceListener
import com.airoha.sdk.api.message.AirohaBaseMsg
import com.airoha.sdk.api.message.AirohaCmdSettings
import com.airoha.sdk.api.utils.AirohaStatusCode
import com.airoha.sdk.api.utils.AudioChannel
import com.meldavo.ngenuity.Phone
import com.meldavo.ngenuity.devices.HyperXCenter
import com.meldavo.ngenuity.models.ActionType
import com.meldavo.ngenuity.models.ChannelTab
import com.meldavo.ngenuity.models.CommandsType
import com.meldavo.ngenuity.models.CustomCommands
import com.meldavo.ngenuity.models.KeyTap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The checks on what the earbuds answer to the start's reads: the answers are taken from the
 * earbuds, then the earbuds are changed behind the app's back (sent, not stored), so that what
 * reaches them after a check shows whether the check sent anything.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceSyncTest {
    /**
     * A getter, so each use reads the SDK's device control at call time.
     */
    private val control get() = AirohaSDK.getInst().airohaDeviceControl
    private val center = HyperXCenter.instance

    /**
     * Two answers are awaited, one from each earbud.
     */
    private fun readTouchKeys() = Phone.ask(2) {
        control.sendCustomCommand(AirohaCmdSettings().apply { command = CustomCommands.ReadTouchControl.buffer }, it)
    }

    /**
     * The PlayPause tap byte on each earbud, left first, indexed by the action's ordinal.
     */
    private fun playPauseTaps() = listOf(AudioChannel.STEREO_LEFT, AudioChannel.STEREO_RIGHT)
        .map { Phone.earbuds.getTouchKeys(it)[ActionType.PlayPause.ordinal].toInt() }

    private fun check(listener: AirohaDeviceListener, answers: List<AirohaBaseMsg>) {
        // Called directly on the listener rather than through the SDK, so earlier answers can be
        // replayed after the earbuds change.
        answers.forEach { listener.onRead(AirohaStatusCode.STATUS_SUCCESS, it) }
        Phone.drain()
    }

    @Test
    fun touchKeysAreResentOnlyWhenAnEarbudDiffersFromItsMap() {
        Phone.startApp().get()
        val configs = center.getDeviceProfile()!!.touchControlConfigs
        // Left tab, with the right earbud's PlayPause set to Hold: the left keeps tap 1 and the
        // right gets 4.
        center.sendTouchControl(configs.apply { currentTab = ChannelTab.Left
            rightEarBud.general[ActionType.PlayPause] = KeyTap.Hold })
        Phone.drain()
        assertEquals(listOf(1, 4), playPauseTaps())
        // Captured while the earbuds match the stored profile.
        val inLine = readTouchKeys()
        // With saveLocal false, both key maps are cleared on the earbuds while the stored profile
        // keeps touch control on.
        center.sendTouchControl(configs.copy(enableOnOff = false), false)
        Phone.drain()
        assertEquals(listOf(0, 0), playPauseTaps())

        // The old answer matches the stored maps, so nothing is resent and the cleared keys stay.
        check(CustomCmdListener(CustomCommands.ReadTouchControl), inLine)
        assertEquals(listOf(0, 0), playPauseTaps())
        // One fresh answer, from the left earbud only, already differs, so the stored keys are
        // sent again to both sides.
        check(CustomCmdListener(CustomCommands.ReadTouchControl), readTouchKeys().take(1))
        assertEquals(listOf(1, 4), playPauseTaps())
    }

    @Test
    fun earDetectionIsSentOnlyWhenTheEarbudsDiffer() {
        Phone.startApp().get()
        // Captured while the earbuds still match the stored setting, which is off.
        val inLine = Phone.ask { control.getAutoPlayPauseStatus(it) }
        // Turns ear detection on at the earbuds only; the stored setting stays off.
        center.sendEarDetection(true, false)
        Phone.drain()
        assertTrue(Phone.earbuds.isAutoPlayPauseOn)

        // The old answer agrees with the stored off, so nothing is written and the earbuds stay
        // on.
        check(EarDetectionListener(CommandsType.ReadRequest), inLine)
        assertTrue(Phone.earbuds.isAutoPlayPauseOn)
        // The fresh answer reports on, which differs from the stored off, so off is written back.
        check(EarDetectionListener(CommandsType.ReadRequest), Phone.ask { control.getAutoPlayPauseStatus(it) })
        assertFalse(Phone.earbuds.isAutoPlayPauseOn)
        assertFalse(Phone.stored().isEarDetectionOn)
    }
}
