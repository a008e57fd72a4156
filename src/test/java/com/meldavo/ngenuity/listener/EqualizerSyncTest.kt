/*
 * Checks how EqualizerListener handles a preset read: from the categories the firmware reports as
 * on, it either leaves the earbuds alone or writes the app's selection. afterRead first writes
 * MARK to the earbuds outside the app, so any category other than MARK afterwards shows that the
 * listener sent something.
 */
package com.meldavo.ngenuity.listener

import com.airoha.sdk.AirohaSDK
import com.airoha.sdk.api.message.AirohaBaseMsg
import com.airoha.sdk.api.message.AirohaEQSettings
import com.airoha.sdk.api.utils.AirohaStatusCode
import com.meldavo.ngenuity.Phone
import com.meldavo.ngenuity.devices.CloudMixBuds
import com.meldavo.ngenuity.devices.HyperXCenter
import com.meldavo.ngenuity.models.CommandsType
import com.meldavo.ngenuity.models.StoredProfiles.assertGains
import com.meldavo.ngenuity.models.StoredProfiles.preset
import com.meldavo.ngenuity.models.StoredProfiles.startWith
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.LinkedList

@RunWith(RobolectricTestRunner::class)
class EqualizerSyncTest {
    /** The earbuds answer a read with these (category, status) presets: the category then set on them. */
    private fun afterRead(vararg firmware: Pair<Int, Int>): Int {
        // A mark on the earbuds that only a send from the app replaces.
        AirohaSDK.getInst().airohaEQControl.setEQSetting(MARK, null, false, EqualizerListener(CommandsType.WriteResult))
        // Status 1 marks the preset that is on, and 0 one that is off.
        val presets = firmware.map { (category, on) -> AirohaEQSettings().apply { categoryId = category; status = on } }
        EqualizerListener(CommandsType.ReadRequest).onRead(AirohaStatusCode.STATUS_SUCCESS, AirohaBaseMsg(LinkedList(presets)))
        Phone.drain()
        return Phone.earbuds.lastEQCategory
    }

    @Test
    fun firmwareBroughtInLineWithTheApp() {
        startWith(preset("Bass", 2001, 3f), preset("Flat", 2002, 0f))
        // The firmware has 2001 on, which is already the app's selection, so nothing is written
        // and MARK stays.
        assertEquals(MARK, afterRead(2002 to 0, 2001 to 1))
        // With 2002 on instead, the app writes its selection under SAVE_CATEGORY, carrying the
        // Bass gains.
        assertEquals(CloudMixBuds.SAVE_CATEGORY, afterRead(2001 to 0, 2002 to 1))
        assertGains(List(5) { 3f }, Phone.earbuds.lastEQPayload)

        // From here the app's equalizer is off. A read with no preset on needs no write; a read
        // with 2001 on gets the off category written.
        HyperXCenter.instance.sendEqSelectIndex(false, 2001)
        assertEquals(MARK, afterRead(2002 to 0))
        assertEquals(OFF, afterRead(2001 to 1))
    }

    private companion object {
        /**
         * A category the app does not send in this test.
         */
        const val MARK = 7
        /**
         * Category 1 with no payload, which the earbuds take as equalizer off.
         */
        const val OFF = 1
    }
}
