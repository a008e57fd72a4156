package com.meldavo.ngenuity.devices

import com.airoha.sdk.api.utils.AudioChannel
import com.meldavo.ngenuity.Phone
import com.meldavo.ngenuity.models.ActionType
import com.meldavo.ngenuity.models.ChannelKeyAssign
import com.meldavo.ngenuity.models.KeyTap
import com.meldavo.ngenuity.models.TouchControlProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** CloudMixBuds.sendTouchCMD, reached as the screens reach it: HyperXCenter.sendTouchControl. */
@RunWith(RobolectricTestRunner::class)
class TouchCommandsTest {
    /** The stored touch configs, edited. */
    private fun configs(edit: TouchControlProfile.() -> Unit) =
        HyperXCenter.instance.getDeviceProfile()!!.touchControlConfigs.apply(edit)

    /** Sends [configs] and returns the tap byte per action on the left and on the right earbud. */
    private fun send(configs: TouchControlProfile, saveLocal: Boolean = true): List<List<Int>> {
        HyperXCenter.instance.sendTouchControl(configs, saveLocal)
        Phone.drain()
        return listOf(AudioChannel.STEREO_LEFT, AudioChannel.STEREO_RIGHT)
            .map { channel -> Phone.earbuds.getTouchKeys(channel).map { it.toInt() } }
    }

    @Test
    fun onlyChangedKeysAreSent() {
        Phone.startApp().get()
        val play = ActionType.PlayPause.ordinal
        val next = ActionType.NextTrack.ordinal
        val volumeUp = ActionType.VolumeUp.ordinal
        // The earbuds are set apart from the stored profile: sent, not stored.
        var keys = send(configs { syncEarBud.general[ActionType.PlayPause] = KeyTap.Hold
            syncEarBud.general[ActionType.NextTrack] = KeyTap.Hold }, false)
        assertEquals(listOf(4, 4), keys.map { it[play] })
        // Nothing changed against the stored profile: nothing is sent.
        keys = send(configs {})
        assertEquals(listOf(4, 4, 4, 4), keys.flatMap { listOf(it[play], it[next]) })
        // One key changed: only that action is sent, and the profile is stored.
        keys = send(configs { syncEarBud.general[ActionType.VolumeUp] = KeyTap.Hold })
        assertEquals(listOf(4, 4, 4, 4, 4, 4), keys.flatMap { listOf(it[play], it[next], it[volumeUp]) })
        assertEquals(KeyTap.Hold, Phone.stored().touchControlConfigs.syncEarBud.general[ActionType.VolumeUp])
    }

    @Test
    fun touchControlOffClearsTheActionsOfBothProfiles() {
        Phone.startApp().get()
        val keys = send(configs { enableOnOff = false
            syncEarBud = ChannelKeyAssign(mutableMapOf(ActionType.VolumeMute to KeyTap.Hold), mutableMapOf(), mutableMapOf()) })
        assertEquals(List(2) { List(11) { 0 } }, keys)
        assertFalse(Phone.stored().touchControlConfigs.enableOnOff)
    }
}
