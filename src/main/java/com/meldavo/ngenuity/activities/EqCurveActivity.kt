/*
 * Editor for one equalizer preset. The intent gives a band category and whether to create a preset
 * or edit an existing one, and the preset is drawn as a draggable curve with frequency labels
 * underneath. Each drag converts the chart values back to band info and sends the preset to
 * HyperXCenter. Name edits rewrite the stored profile list and resend it. Destroying the screen
 * asks for the result to be saved to firmware.
 */
package com.meldavo.ngenuity.activities

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.meldavo.ngenuity.R
import com.meldavo.ngenuity.commons.curvechart.CurvePointInfo
import com.meldavo.ngenuity.commons.curvechart.EditCurveLineChart
import com.meldavo.ngenuity.commons.toPixel
import com.meldavo.ngenuity.devices.HyperXCenter
import com.meldavo.ngenuity.models.BandProfile
import com.meldavo.ngenuity.models.DefaultCloudMixBuds

class EqCurveActivity : BaseActivity() {

    companion object {
        const val ARGS_CATEGORY = "ARGS_CATEGORY"
        const val ARGS_ACTION_TYPE = "ARGS_ACTION_TYPE"
    }

    private lateinit var currentProfile: BandProfile
    private lateinit var curveChart: EditCurveLineChart
    private var layoutMargin = 0
    private var eqTitleWidth = 0
    private lateinit var etProfileName: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_eq_curve)
        // layoutMargin is used for both the chart borders and the label margins; eqTitleWidth is
        // the fixed width of each frequency label.
        layoutMargin = 16.toPixel(this)
        eqTitleWidth = 25.toPixel(this)

        curveChart = findViewById(R.id.editCurveChart)
        etProfileName = findViewById(R.id.etProfileName)
        // Both extras are cast without a check, so a missing or wrongly typed extra throws here.
        val category = intent.getSerializableExtra(ARGS_CATEGORY) as Int
        val type = intent.getSerializableExtra(ARGS_ACTION_TYPE) as EqCurveTypes
        // Either branch sets currentProfile and the name field before the text listener is
        // attached.
        when (type) {
            EqCurveTypes.Edit -> initEdit(category)
            EqCurveTypes.Add -> initAdd(category)
        }

        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }

        // Attached after setText, so the initial name does not trigger an update.
        etProfileName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Each keystroke renames the stored profile of the same category and resends the whole
            // list. A new preset with no stored profile in that category leaves the names
            // unchanged but is still resent.
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                val deviceProfile = HyperXCenter.instance.getDeviceProfile()
                val bandProfiles = deviceProfile?.equalizerConfigs?.bandProfiles
                val profile = bandProfiles?.get(currentProfile.bandCategory)
                profile?.name = text.toString()

                bandProfiles?.let {
                    HyperXCenter.instance.updateEqPreset(it.values.toList())
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
    }

    private fun initEdit(category: Int) {
        val deviceProfile = HyperXCenter.instance.getDeviceProfile()
        // This throws when there is no device profile or EQ config. An unknown category leaves
        // currentProfile unset.
        val bandProfile = deviceProfile?.equalizerConfigs?.bandProfiles!![category]
        bandProfile?.let {
            currentProfile = it
            etProfileName.setText(currentProfile.name)
            // An existing preset must carry band info. The chart is built from it, and the preset
            // is sent once when the screen opens.
            val bandInfos = it.allBandInfo!!
            initCurveLayout(DefaultCloudMixBuds.convertChartValues(bandInfos))
            HyperXCenter.instance.sendEqPreset(false, currentProfile)
        }
    }

    private fun initAdd(category: Int) {
        val presetName = resources.getString(R.string.new_preset)
        val bandInfoList = DefaultCloudMixBuds.newPresetChartValues()
        // The new preset gets the localized default name and the requested category, but it is not
        // added to the stored profile list here.
        currentProfile = BandProfile(presetName, category, bandInfoList, false)
        etProfileName.setText(currentProfile.name)
        initCurveLayout(DefaultCloudMixBuds.convertChartValues(bandInfoList))
        HyperXCenter.instance.sendEqPreset(false, currentProfile)
    }

    private fun initCurveLayout(curvePointInfos: ArrayList<CurvePointInfo>) {
        curveChart.setBordersEnable(true, layoutMargin)
            .setPointEnable(true, 20f)
            .setPointDraggable {
                // Curve edits reach the device only through this drag callback.
                moveActionUp()
            }
            .build(curvePointInfos)

        // The labels need the chart's interval width, which is known only once the chart reports
        // it, so they are built in this callback.
        curveChart.onBorderIntervalWidthInit = { intervalWidth ->
            initEqTitleLayouts(intervalWidth, curvePointInfos)
        }
    }

    /**
     * @param intervalWidth means linechart intervalWidth
     * */
    private fun initEqTitleLayouts(intervalWidth: Float, curvePointInfos: ArrayList<CurvePointInfo>) {
        val eqTitleLayout = findViewById<LinearLayout>(R.id.eqTitleLayout)
        curvePointInfos.forEachIndexed { index, curvePointInfo ->
            val tvTitle = TextView(this)
            val layoutParams = LinearLayout.LayoutParams(eqTitleWidth, ViewGroup.LayoutParams.MATCH_PARENT)
            layoutParams.topMargin = layoutMargin
            // Each label is eqTitleWidth wide and is followed by a gap of intervalWidth minus that
            // width, so label starts advance by one interval. For example, intervalWidth 200 and
            // eqTitleWidth 50 give gaps of 150 between middle labels and 125 after the first and
            // second-to-last labels. With only two points, index 0 takes this first branch.
            if (index == 0) {
                // first point
                layoutParams.leftMargin = layoutMargin
                layoutParams.rightMargin = (intervalWidth - eqTitleWidth * 1.5).toInt()
            } else if (index == curvePointInfos.size - 2) {
                // second last point
                layoutParams.rightMargin = (intervalWidth - eqTitleWidth * 1.5).toInt()
            } else if (index == curvePointInfos.size - 1) {
                // last point
                layoutParams.rightMargin = 0
            } else {
                // other points
                layoutParams.rightMargin = (intervalWidth - eqTitleWidth).toInt()
            }

            tvTitle.layoutParams = layoutParams
            // Frequency is truncated to an integer before formatting.
            tvTitle.text = parseFrequencyToString(curvePointInfo.frequency.toInt())
            tvTitle.setTextColor(resources.getColor(R.color.white, theme))
            eqTitleLayout.addView(tvTitle)
        }
    }

    private fun parseFrequencyToString(frequency: Int): String {
        // Only values above 1000 get "K", with integer division: 1000 stays "1000", 1500 shows
        // "1K" and 16000 shows "16K".
        return if (frequency > 1000) "${frequency / 1000}K" else frequency.toString()
    }

    fun moveActionUp() {
        // A drag can fire before a preset is loaded, so nothing is sent until currentProfile is
        // set.
        if (this::currentProfile.isInitialized) {
            // The dragged shape replaces the preset's band info, so the send that follows carries
            // the new curve.
            currentProfile.allBandInfo = DefaultCloudMixBuds.convertPercentage(curveChart.getChartValue())
            HyperXCenter.instance.sendEqPreset(false, currentProfile)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A save is requested on every destroy, whether or not anything changed.
        HyperXCenter.instance.sendEqSaveToFw(true)
    }

}
