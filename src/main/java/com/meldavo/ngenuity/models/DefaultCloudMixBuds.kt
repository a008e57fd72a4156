/*
 * Builds default earbud profiles, repairs profiles read from JSON, picks unused equalizer category
 * ids, and converts gains between chart fractions and band values. The default profile combines
 * touch control and an equalizer. The equalizer holds one preset, keyed by a random category that
 * is also its selected category. Validation parses the JSON with Gson, fills any null section with
 * its default, and reports whether the result needs saving.
 */
package com.meldavo.ngenuity.models

import com.google.gson.Gson
import com.meldavo.ngenuity.commons.curvechart.CurvePointInfo
import com.meldavo.ngenuity.devices.HyperXCenter

object DefaultCloudMixBuds {
    fun default(deviceAddress: String): CloudMixBudsProfile {
        return CloudMixBudsProfile(
            deviceAddress,
            false,
            getDefaultTouchControl(),
            getDefaultEqualizer()
        )
    }

    private fun getDefaultGeneralKey(): MutableMap<ActionType, KeyTap> {
        val generalKey = mutableMapOf<ActionType, KeyTap>()
        generalKey[ActionType.PlayPause] = KeyTap.SingleTap
        generalKey[ActionType.NextTrack] = KeyTap.DoubleTap
        generalKey[ActionType.PreviousTrack] = KeyTap.TripleTap
        return generalKey
    }

    private fun getDefaultInCallKey(): MutableMap<ActionType, KeyTap> {
        val inCallKey = mutableMapOf<ActionType, KeyTap>()
        inCallKey[ActionType.AnswerCall] = KeyTap.SingleTap
        inCallKey[ActionType.RejectCall] = KeyTap.DoubleTap
        return inCallKey
    }

    private fun getDefaultDuringCallKey(): MutableMap<ActionType, KeyTap> {
        val duringCallKey = mutableMapOf<ActionType, KeyTap>()
        duringCallKey[ActionType.EndCall] = KeyTap.DoubleTap
        return duringCallKey
    }

    private fun getDefaultChannel(): ChannelKeyAssign {
        // Each call builds new maps, so the channels in one profile never share a map instance.
        return ChannelKeyAssign(getDefaultGeneralKey(), getDefaultInCallKey(), getDefaultDuringCallKey())
    }

    private fun getDefaultTouchControl(): TouchControlProfile {
        return TouchControlProfile(
            true,
            ChannelTab.Sync,
            getDefaultChannel(),
            getDefaultChannel(),
            getDefaultChannel()
        )
    }

    private fun getDefaultEqualizer(): EqualizerProfile {
        // One random value is the map key, the band's category and the selected category, so the
        // selection always matches a key.
        val randomCategory = randomCategory()
        return EqualizerProfile(
            true,
            getDefaultBand(randomCategory),
            randomCategory
        )
    }

    private fun getDefaultBand(category: Int): MutableMap<Int, BandProfile> {
        val defaultBand = mutableMapOf<Int, BandProfile>()

        defaultBand[category] = BandProfile(
            "New Preset",
            category,
            newPresetChartValues(),
            true
        )

        return defaultBand
    }

    fun validation(profileGson: String, deviceAddress: String): Pair<CloudMixBudsProfile?, Boolean> {
        return try {
            val profile = jsonToDeviceProfile(profileGson)
            var needSave = false

            // When Gson leaves a section out, it is null. If parsing itself yields null, both
            // checks pass, the safe-call assignments do nothing, and the result is (null, true).
            if (profile?.equalizerConfigs == null){
                profile?.equalizerConfigs = getDefaultEqualizer()
                needSave = true
            }

            if (profile?.touchControlConfigs == null){
                profile?.touchControlConfigs = getDefaultTouchControl()
                needSave = true
            }

            Pair(profile, needSave)
        } catch (e: Exception){
            // Malformed JSON throws here and is replaced by a complete default flagged for saving.
            Pair(default(deviceAddress), true)
        }
    }

    private fun jsonToDeviceProfile(profileGson: String): CloudMixBudsProfile? {
        return Gson().fromJson(profileGson, CloudMixBudsProfile::class.java)
    }

    fun getNewCategory(): Int {
        val device = HyperXCenter.instance.getDeviceProfile()
        // If the device or its equalizer is null, the chain yields null. Since null != true, the
        // first random category is accepted.
        val bandProfiles = device?.equalizerConfigs?.bandProfiles
        val category = randomCategory()

        // Retry until the random category is not already used by a band profile
        return if (bandProfiles?.values?.any { it.bandCategory == category } != true) {
            category
        } else {
            getNewCategory()
        }
    }

    /**
     * The range is inclusive, so there are 49001 possible ids.
     */
    private fun randomCategory() = (1000..50000).random()

    // Gain Value Conversion: 0 - 1 => -6 - 6

    // -6 is the beginning
    private const val EQ_START_GAIN = -6
    // 12 is the total range
    private const val EQ_TOTAL_GAIN_LEVEL = 12

    fun convertPercentage(chartValues: ArrayList<CurvePointInfo>): ArrayList<BandInfo> {
        val bandInfo = arrayListOf<BandInfo>()
        chartValues.forEach {
            val frequency = it.frequency
            val gainValue = it.percentage
            val qValue = it.qValue
            // Maps a fraction to a gain from -6 to 6. For example, 0 gives -6, 0.5 gives -6 + 12 *
            // 0.5 = 0, and 1 gives 6.
            bandInfo.add(BandInfo(frequency, EQ_START_GAIN + (EQ_TOTAL_GAIN_LEVEL * gainValue), qValue))
        }
        return bandInfo
    }

    fun convertChartValues(allBandInfo: ArrayList<BandInfo>): ArrayList<CurvePointInfo> {
        val chartValues = arrayListOf<CurvePointInfo>()
        allBandInfo.forEach {
            val frequency = it.Frequency
            // This inverts convertPercentage. A gain of 3 gives (3 + 6) / 12 = 0.75.
            val gainValue = (it.GainValue - EQ_START_GAIN) / EQ_TOTAL_GAIN_LEVEL
            val qValue = it.QValue
            chartValues.add(CurvePointInfo(frequency, gainValue.toFloat(), qValue))
        }
        return chartValues
    }

    fun newPresetChartValues(): ArrayList<BandInfo> {
        // The five bands are flat at gain 0, which convertChartValues places at the chart midpoint
        // 0.5. The outer bands use Q 0.9 and the inner ones use Q 2.
        return arrayListOf( // default values:
            BandInfo(80f, 0f, 0.9f), BandInfo(200f, 0f, 2f),
            BandInfo(660f, 0f, 2f),
            BandInfo(2000f, 0f, 2f), BandInfo(5000f, 0f, 0.9f)
        )
    }
}
