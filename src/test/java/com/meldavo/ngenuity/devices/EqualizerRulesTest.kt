/*
 * Drives HyperXCenter's equalizer sends against the simulated earbuds and reads back what they
 * received. Each test stores presets and starts the app through startWith, then calls a center
 * method. Phone.earbuds is read only after Phone.drain, because the earbuds handle requests on the
 * SDK's own thread.
 */
package com.meldavo.ngenuity.devices

import com.meldavo.ngenuity.Phone
import com.meldavo.ngenuity.models.BandInfo
import com.meldavo.ngenuity.models.BandProfile
import com.meldavo.ngenuity.models.StoredProfiles.assertGains
import com.meldavo.ngenuity.models.StoredProfiles.preset
import com.meldavo.ngenuity.models.StoredProfiles.startWith
import com.meldavo.ngenuity.models.StoredProfiles.storedPresets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EqualizerRulesTest {
    /**
     * A getter, so each use reads the current instance rather than one captured when the test
     * class is built.
     */
    private val center get() = HyperXCenter.instance

    @Test
    fun payloadIndexAndBands() {
        startWith(preset("Flat", 2001, 0f))
        val bands = arrayListOf(BandInfo(80f, 1f, 0.9f), BandInfo(200f, -2f, 2f), BandInfo(660f, 3f, 2f),
            BandInfo(2000f, -4f, 2f), BandInfo(5000f, 5f, 0.9f))
        // Each pair is a category sent and the payload index the earbuds must then get. The last
        // pair, 2001, leaves its payload in place for the band checks below.
        for ((category, index) in listOf(104 to 4, 103 to 5, 102 to 6, 2001 to 3)) {
            center.sendEqPreset(false, BandProfile("P", category, bands, false))
            Phone.drain()
            assertEquals(index, Phone.earbuds.lastEQPayload.index)
        }
        val payload = Phone.earbuds.lastEQPayload
        // Five bands are sent and nine arrive: the five given, then four more with fixed
        // frequencies 160, 650, 1800 and 4500 and their own Q values.
        assertEquals(9, payload.bandCount)
        assertEquals(listOf(80f, 200f, 660f, 2000f, 5000f, 160f, 650f, 1800f, 4500f), payload.iirParams.map { it.frequency })
        assertEquals(listOf(0.9f, 2f, 2f, 2f, 0.9f, 0.4f, 0.8f, 1f, 2f), payload.iirParams.map { it.qValue })
        // The five given gains pass through unchanged; the four added bands carry gains of their
        // own.
        assertGains(listOf(1f, -2f, 3f, -4f, 5f, -5f, 1.5f, -1f, -1f), payload)
    }

    @Test
    fun saveToFirmwareOnlyWhenSelectionChangedOrForced() {
        startWith(preset("Flat", 2001, 0f), preset("Bass", 2002, 3f))
        // Returns the save flag of the latest EQ write the earbuds got; if the call writes
        // nothing, the flag stays as it was.
        fun save(force: Boolean = false): Boolean { center.sendEqSaveToFw(force); Phone.drain(); return Phone.earbuds.isLastEQSavedToFw }
        // The selection has not changed since start, so an unforced save does not write to
        // firmware.
        assertFalse(save())
        assertTrue(save(force = true))
        // A forced save writes the selected Flat preset, with all five gains at 0.
        assertGains(List(5) { 0f }, Phone.earbuds.lastEQPayload)

        center.sendEqSelectIndex(true, 2002)
        // Selecting Bass changes the selection, so an unforced save writes it, with gains of 3.
        assertTrue(save())
        assertGains(List(5) { 3f }, Phone.earbuds.lastEQPayload)
        // The last save is the new baseline.
        center.sendEqSelectIndex(true, 2002)
        assertFalse(save())
    }

    @Test
    fun updatePresetsStoresAndResetsCategory() {
        startWith(preset("Flat", 2001, 0f), preset("Bass", 2002, 3f))
        // Kept to check that updating the presets without a category sends no new payload.
        val sent = Phone.earbuds.lastEQPayload
        // Bass and Treble share category 2002, and only Treble is stored, so the later preset
        // replaces the earlier one. Without a category argument the selection stays 2001.
        center.updateEqPreset(listOf(preset("Flat", 2001, 0f), preset("Bass", 2002, 3f), preset("Treble", 2002, -3f)))
        Phone.drain()
        assertSame(sent, Phone.earbuds.lastEQPayload)
        assertEquals(listOf("Flat", "Treble"), storedPresets().map { it.name })
        assertEquals(2001, Phone.stored().equalizerConfigs.selectedCategory)

        // With a category given, it becomes the selection and reaches the earbuds as a category
        // with a null payload.
        center.updateEqPreset(listOf(preset("Bass", 2002, 3f)), 2002)
        Phone.drain()
        assertEquals(2002, Phone.earbuds.lastEQCategory)
        assertNull(Phone.earbuds.lastEQPayload)
        assertEquals(listOf("Bass"), storedPresets().map { it.name })
        assertEquals(2002, Phone.stored().equalizerConfigs.selectedCategory)
    }
}
