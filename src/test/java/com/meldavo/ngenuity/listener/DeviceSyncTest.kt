package com.meldavo.ngenuity.listener

import com.airoha.sdk.AirohaSDK
import com.airoha.sdk.api.control.AirohaDeviceListener
import com.airoha.sdk.api.message.AirohaBaseMsg
import com.airoha.sdk.api.message.AirohaCmdSettings
import com.airoha.sdk.api.utils.AirohaStatusCode
import com.airoha.sdk.api.utils.AudioChannel
import com.meldavo.ngenuity.Settled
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
    private val control get() = AirohaSDK.getInst().airohaDeviceControl
    private val center = HyperXCenter.instance

    private fun readTouchKeys() = Settled.ask(2) {
        control.sendCustomCommand(AirohaCmdSettings().apply { command = CustomCommands.ReadTouchControl.buffer }, it)
    }

    private fun playPauseTaps() = listOf(AudioChannel.STEREO_LEFT, AudioChannel.STEREO_RIGHT)
        .map { Settled.earbuds.getTouchKeys(it)[ActionType.PlayPause.ordinal].toInt() }

    private fun check(listener: AirohaDeviceListener, answers: List<AirohaBaseMsg>) {
        answers.forEach { listener.onRead(AirohaStatusCode.STATUS_SUCCESS, it) }
        Settled.drain()
    }

    @Test
    fun touchKeysAreResentOnlyWhenAnEarbudDiffersFromItsMap() {
        Settled.app()
        val configs = center.deviceProfile!!.touchControlConfigs
        center.sendTouchControl(configs.apply { currentTab = ChannelTab.Left
            rightEarBud.general[ActionType.PlayPause] = KeyTap.Hold })
        Settled.drain()
        assertEquals(listOf(1, 4), playPauseTaps())
        val inLine = readTouchKeys()
        center.sendTouchControl(configs.copy(enableOnOff = false), false)
        Settled.drain()
        assertEquals(listOf(0, 0), playPauseTaps())

        check(CustomCmdListener(CustomCommands.ReadTouchControl), inLine)
        assertEquals(listOf(0, 0), playPauseTaps())
        check(CustomCmdListener(CustomCommands.ReadTouchControl), readTouchKeys().take(1))
        assertEquals(listOf(1, 4), playPauseTaps())
    }

    @Test
    fun earDetectionIsSentOnlyWhenTheEarbudsDiffer() {
        Settled.app()
        val inLine = Settled.ask { control.getAutoPlayPauseStatus(it) }
        center.sendEarDetection(true, false)
        Settled.drain()
        assertTrue(Settled.earbuds.isAutoPlayPauseOn)

        check(EarDetectionListener(CommandsType.ReadRequest), inLine)
        assertTrue(Settled.earbuds.isAutoPlayPauseOn)
        check(EarDetectionListener(CommandsType.ReadRequest), Settled.ask { control.getAutoPlayPauseStatus(it) })
        assertFalse(Settled.earbuds.isAutoPlayPauseOn)
        assertFalse(Settled.stored().isEarDetectionOn)
    }
}
