/*
 * Checks how a stored CloudMixBudsProfile is read back at start, and how gains convert between
 * chart points and bands. StoredProfiles holds the helpers that the equalizer tests share.
 * startWithStored stores raw JSON, starts the app, and requires the center's profile to equal the
 * stored one, so each case checks both. Missing parts are made by removing one top-level field
 * from the Gson tree of a full profile.
 */
package com.meldavo.ngenuity.models

import com.airoha.sdk.api.message.AirohaEQPayload
import com.google.gson.Gson
import com.meldavo.ngenuity.MainActivity
import com.meldavo.ngenuity.Phone
import com.meldavo.ngenuity.commons.curvechart.CurvePointInfo
import com.meldavo.ngenuity.devices.HyperXCenter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Presets stored before the app starts, for the equalizer and profile tests. */
internal object StoredProfiles {
    /**
     * The stored presets, in the order of the stored map's values.
     */
    fun storedPresets() = Phone.stored().equalizerConfigs.bandProfiles.values.toList()

    /**
     * The new-preset chart values with every gain replaced, so the presets differ only by gain.
     */
    fun preset(name: String, category: Int, gain: Float, favourite: Boolean = false) = BandProfile(
        name, category, DefaultCloudMixBuds.newPresetChartValues().onEach { it.GainValue = gain }, favourite)

    /** The app started with these presets stored, the first or [selected] selected, once the first connect is over. */
    fun startWith(vararg presets: BandProfile, selected: Int = presets[0].bandCategory): MainActivity {
        // Keyed by category, so of two presets with the same category only the later is kept.
        Phone.storeProfile { equalizerConfigs = EqualizerProfile(true,
            presets.associateBy { it.bandCategory }.toMutableMap(), selected) }
        return Phone.startApp().get()
    }

    /**
     * Compares only the first expected.size gains, within 0.01 each, so any extra payload bands
     * are ignored.
     */
    fun assertGains(expected: List<Float>, payload: AirohaEQPayload) =
        assertArrayEquals(expected.toFloatArray(), payload.iirParams.take(expected.size).map { it.gainValue }.toFloatArray(), 0.01f)
}

@RunWith(RobolectricTestRunner::class)
class ProfileStorageTest {
    private val gson = Gson()

    private fun startWithStored(json: String): CloudMixBudsProfile {
        Phone.store(json)
        Phone.startApp(settle = false)
        val stored = Phone.stored()
        // The center must hold exactly the profile that ended up stored, whether it was repaired
        // or not.
        assertEquals(stored, HyperXCenter.instance.getDeviceProfile())
        return stored
    }

    /**
     * Removes one top-level field, so the JSON reads as a profile with that part missing.
     */
    private fun without(profile: CloudMixBudsProfile, part: String) =
        gson.toJsonTree(profile).asJsonObject.apply { remove(part) }.toString()

    @Test
    fun oneProfilePerAddressRepairedOrReplaced() {
        // A second address, used to check that a profile stored for another device is left alone.
        val other = "AA:BB:CC:DD:EE:FF"
        val mine = DefaultCloudMixBuds.default(Phone.ADDRESS).apply {
            isEarDetectionOn = true
            touchControlConfigs.enableOnOff = false
            equalizerConfigs = EqualizerProfile(false, mutableMapOf(7 to StoredProfiles.preset("Mine", 7, 2f)), 7)
        }
        val theirs = gson.toJson(DefaultCloudMixBuds.default(other))
        Phone.store(theirs, other)
        // A complete profile for this address is read back unchanged.
        assertEquals(mine, startWithStored(gson.toJson(mine)))
        // The other address's JSON must stay exactly as it was stored.
        assertEquals(theirs, Phone.storedJson(other))

        val defaults = DefaultCloudMixBuds.default(Phone.ADDRESS)
        fun assertDefaultEqualizer(profile: CloudMixBudsProfile) = profile.equalizerConfigs.run {
            assertEquals(listOf("New Preset"), bandProfiles.values.map { it.name })
            // The one default preset must also be the selected one.
            assertEquals(bandProfiles.keys.single(), selectedCategory)
        }
        // The equalizer part missing: a default one, the rest kept.
        startWithStored(without(mine, "equalizerConfigs")).let {
            assertDefaultEqualizer(it)
            // Apart from the new equalizer, every field keeps its stored value.
            assertEquals(mine.copy(equalizerConfigs = it.equalizerConfigs), it)
        }
        // The touch part missing: the default one, the rest kept.
        assertEquals(mine.copy(touchControlConfigs = defaults.touchControlConfigs),
            startWithStored(without(mine, "touchControlConfigs")))
        // Unreadable: the default profile.
        startWithStored("{\"macAddress\": [").let {
            assertDefaultEqualizer(it)
            assertEquals(defaults.copy(equalizerConfigs = it.equalizerConfigs), it)
        }
    }

    @Test
    fun gainConversionBothWays() {
        val chart = arrayListOf(CurvePointInfo(80f, 0f, 0.9f), CurvePointInfo(660f, 0.5f, 2f), CurvePointInfo(5000f, 1f, 0.9f))
        val bands = arrayListOf(BandInfo(80f, -6f, 0.9f), BandInfo(660f, 0f, 2f), BandInfo(5000f, 6f, 0.9f))
        // Chart values 0, 0.5 and 1 become gains of −6, 0 and 6; frequency and Q pass through
        // unchanged.
        assertEquals(bands, DefaultCloudMixBuds.convertPercentage(chart))
        assertEquals(chart, DefaultCloudMixBuds.convertChartValues(bands))
    }
}
