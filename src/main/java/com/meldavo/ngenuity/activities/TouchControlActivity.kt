/*
 * Shows and edits the touch-control settings of the device profile held by HyperXCenter: an on/off
 * switch, a switch that splits settings into left and right tabs, and labels naming the action
 * bound to each tap in the general, incoming-call and during-call groups. onCreate binds views
 * through ActivityComponent, fills them from the profile with refreshUI and only then attaches
 * listeners, and onResume fills them again. The two switches change the shared profile object and
 * then pass a send of the whole touch config to delayApply. The tab on screen is kept in
 * currentTab by refreshConfigUI, and tapping a row opens TouchTapActivity with that tab, the tap
 * kind and its group.
 */
package com.meldavo.ngenuity.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat

import com.meldavo.ngenuity.R
import com.meldavo.ngenuity.commons.CmdDelayHelper
import com.meldavo.ngenuity.devices.HyperXCenter
import com.meldavo.ngenuity.models.ActionType
import com.meldavo.ngenuity.models.ChannelTab
import com.meldavo.ngenuity.models.KeyTap

class TouchControlActivity : BaseActivity() {
    companion object {
        /**
         * Extra names under which setConfigActivity puts the tap kind, the action group and the
         * shown tab.
         */
        const val ARGS_KEY_TYPE = "ARGS_KEY_TYPE"
        const val ARGS_ACTION = "ARGS_ACTION"
        const val ARGS_TAB = "ARGS_TAB"
    }

    /**
     * Groups of tap rows on screen; each row click sends one of these as ARGS_ACTION, which works
     * because Kotlin enums are Serializable.
     */
    enum class TouchActionCategory {
        General,
        InComing,
        During
    }

    /**
     * Tab whose labels are on screen; it starts at Sync so that on first load refreshUI falls back
     * to the tab stored in the profile.
     */
    private var currentTab = ChannelTab.Sync
    /**
     * Set in onCreate after setContentView, because ActivityComponent's init looks its views up in
     * the inflated layout; reading ui before that throws.
     */
    private lateinit var ui: ActivityComponent
    /**
     * Shared by both switch handlers, so the enable and separate saves both go through this one
     * helper.
     */
    private val delayApply = CmdDelayHelper()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_touch_control)
        ui = ActivityComponent(this)
        // refreshUI runs before initEvent, so setting the switches from stored values here does
        // not fire the save listeners.
        refreshUI()
        initEvent()
    }

    override fun onResume() {
        super.onResume()
        // Listeners are attached by now, so if a stored switch state differs from the switch,
        // setting isChecked fires its listener and the value is saved and sent again.
        refreshUI()
    }

    private fun initEvent() {
        with(ui) {
            enableToggle.setOnCheckedChangeListener { _, isChecked ->
                refreshEnablePart(isChecked)
                saveTouchEnableOnOff(isChecked)
            }
            // Turning separate on shows the tab picker and loads the highlighted tab; turning it
            // off goes back to Sync.
            separateToggle.setOnCheckedChangeListener { _, isChecked ->
                setTabControlVisibility(isChecked)
                saveSeparateOnOff(isChecked)
            }
            // Tab clicks change only the highlight, the labels and the activity's currentTab; they
            // do not write the profile's currentTab, which only saveSeparateOnOff does.
            separateLeftTab.setOnClickListener {
                separateLeftTab.background = ResourcesCompat.getDrawable(resources, R.drawable.style_radius_light_border, theme)
                separateRightTab.background = null
                refreshConfigUI(ChannelTab.Left)
            }
            separateRightTab.setOnClickListener {
                separateLeftTab.background = null
                separateRightTab.background =
                    ResourcesCompat.getDrawable(resources, R.drawable.style_radius_light_border, theme)
                refreshConfigUI(ChannelTab.Right)
            }
        }
        // Each row opens the edit screen for one tap kind in one group, with whatever currentTab
        // holds at click time.
        findViewById<ConstraintLayout>(R.id.singleTapBar).setOnClickListener {
            setConfigActivity(KeyTap.SingleTap, TouchActionCategory.General)
        }
        findViewById<ConstraintLayout>(R.id.doubleTapBar).setOnClickListener {
            setConfigActivity(KeyTap.DoubleTap, TouchActionCategory.General)
        }
        findViewById<ConstraintLayout>(R.id.tripleTapBar).setOnClickListener {
            setConfigActivity(KeyTap.TripleTap, TouchActionCategory.General)
        }
        findViewById<ConstraintLayout>(R.id.longTouchBar).setOnClickListener {
            setConfigActivity(KeyTap.Hold, TouchActionCategory.General)
        }
        findViewById<ConstraintLayout>(R.id.inSingleTapBar).setOnClickListener {
            setConfigActivity(KeyTap.SingleTap, TouchActionCategory.InComing)
        }
        findViewById<ConstraintLayout>(R.id.inDoubleTapBar).setOnClickListener {
            setConfigActivity(KeyTap.DoubleTap, TouchActionCategory.InComing)
        }
        findViewById<ConstraintLayout>(R.id.duringSingleTapBar).setOnClickListener {
            setConfigActivity(KeyTap.SingleTap, TouchActionCategory.During)
        }
        findViewById<ConstraintLayout>(R.id.duringDoubleTapBar).setOnClickListener {
            setConfigActivity(KeyTap.DoubleTap, TouchActionCategory.During)
        }
        findViewById<ImageView>(R.id.ivBack).run {
            setOnClickListener {
                onBackPressed()
            }
        }
    }

    /**
     * currentTab is assigned in refreshConfigUI, and is Sync until that has run. It passes on
     * whichever tab the screen currently shows, Sync included.
     */
    private fun setConfigActivity(key: KeyTap, actionType: TouchActionCategory) {
        Intent(this@TouchControlActivity, TouchTapActivity::class.java).run {
            putExtra(ARGS_KEY_TYPE, key)
            putExtra(ARGS_ACTION, actionType)
            putExtra(ARGS_TAB, currentTab)
            startActivity(this)
        }
    }

    private fun getSeparateTab(): ChannelTab {
        // The tab clicks and refreshLeftRightChannel set one tab's background and clear the other,
        // so a non-null left background means Left and anything else yields Right.
        return if (ui.separateLeftTab.background != null) {
            ChannelTab.Left
        } else ChannelTab.Right
    }

    private fun saveSeparateOnOff(isChecked: Boolean) {
        // Example: separate switched on while the right tab is highlighted gives Right, so the
        // right earbud's labels show and Right is stored; switched off, it gives Sync.
        val upTab = if (isChecked) {
            getSeparateTab()
        } else ChannelTab.Sync
        refreshConfigUI(upTab)
        // If there is no profile nothing is stored and sendTouchControl is handed null.
        val deviceProfile = HyperXCenter.instance.getDeviceProfile()
        deviceProfile?.touchControlConfigs?.currentTab = upTab
        // The send and log run inside the block given to startApply and read the same profile
        // object changed just above.
        delayApply.startApply {
            HyperXCenter.instance.sendTouchControl(deviceProfile?.touchControlConfigs)
            Log.i(
                this::class.qualifiedName,
                "saveSeparateOnOff, Enable = ${deviceProfile?.touchControlConfigs?.enableOnOff}, "
            )
        }
    }

    private fun saveTouchEnableOnOff(isChecked: Boolean) {
        val deviceProfile = HyperXCenter.instance.getDeviceProfile()
        // Changes the shared profile object in place; the send below carries the whole touch
        // config, not just this flag.
        deviceProfile?.touchControlConfigs?.enableOnOff = isChecked
        delayApply.startApply {
            HyperXCenter.instance.sendTouchControl(deviceProfile?.touchControlConfigs)
            Log.i(
                this::class.qualifiedName,
                "saveTouchEnableOnOff, Enable = ${deviceProfile?.touchControlConfigs?.enableOnOff},"
            )
        }
    }

    /**
     * When there is no profile or no touchControlConfigs, the whole apply block is skipped and the
     * views keep their current state.
     */
    private fun refreshUI() {
        val deviceProfile = HyperXCenter.instance.getDeviceProfile()
        deviceProfile?.touchControlConfigs?.apply {
            ui.enableToggle.isChecked = enableOnOff
            refreshEnablePart(enableOnOff)
            // Separate mode is on exactly when the stored tab is Left or Right. Once the screen
            // shows the left or right tab, it keeps the one the user chose.
            val isChecked = currentTab != ChannelTab.Sync
            ui.separateToggle.isChecked = isChecked
            // Inside apply, a bare currentTab is the config's stored tab, so the activity's own
            // field has to be named through this@TouchControlActivity.
            val shownTab = this@TouchControlActivity.currentTab
            // Example: stored Right, the user clicked Left and came back from the edit screen, so
            // isChecked is true, shownTab is Left and tab is Left. On first load shownTab is Sync,
            // so tab is the stored Right.
            val tab = if (isChecked && shownTab != ChannelTab.Sync) shownTab else currentTab

            refreshSeparatePart(isChecked, tab)
        }
    }

    /**
     * refresh UI
     * visibility of several views when user click to switch enable button
     * */
    private fun refreshEnablePart(isChecked: Boolean) {
        // The tab picker's visibility is not set here; setTabControlVisibility sets it from the
        // separate switch.
        ui.allLayouts.visibility = if (isChecked) View.VISIBLE else View.GONE
        ui.syncBar.visibility = if (isChecked) View.VISIBLE else View.GONE
    }

    private fun refreshSeparatePart(isChecked: Boolean, currentTab: ChannelTab) {
        // Loads the labels and sets currentTab, then draws the highlight, then shows or hides the
        // picker.
        refreshConfigUI(currentTab)
        refreshLeftRightChannel(currentTab)
        setTabControlVisibility(isChecked)
    }

    private fun refreshLeftRightChannel(currentTab: ChannelTab) {
        currentTab.apply {
            // For Sync neither branch runs, so both backgrounds stay as they were and
            // getSeparateTab still reports the last chosen side.
            if (this == ChannelTab.Left) {
                ui.separateLeftTab.background =
                    ResourcesCompat.getDrawable(resources, R.drawable.style_radius_light_border, theme)
                ui.separateRightTab.background = null
            } else if (this == ChannelTab.Right) {
                ui.separateLeftTab.background = null
                ui.separateRightTab.background =
                    ResourcesCompat.getDrawable(resources, R.drawable.style_radius_light_border, theme)
            }
        }

    }

    private fun setTabControlVisibility(isChecked: Boolean) {
        ui.separateSwitchControl.visibility = if (isChecked) View.VISIBLE else View.GONE
    }

    //refresh current tab
    private fun refreshConfigUI(select: ChannelTab) {
        val deviceProfile = HyperXCenter.instance.getDeviceProfile()
        // Picks the earbud config for the tab; with no profile or config touchConfig is null, and
        // every label then reads N/A.
        val touchConfig = when (select) {
            ChannelTab.Left -> deviceProfile?.touchControlConfigs?.leftEarBud
            ChannelTab.Right -> deviceProfile?.touchControlConfigs?.rightEarBud
            ChannelTab.Sync -> deviceProfile?.touchControlConfigs?.syncEarBud
        }
        //general
        ui.singleMode.update(touchConfig?.general?.filter { it.value == KeyTap.SingleTap }?.keys)
        // Each group maps actions to the tap that triggers them, so filtering by tap keeps the
        // actions bound to it. Example: general {PlayPause→SingleTap, NextTrack→DoubleTap} gives
        // the single row the play_pause string and leaves the triple row empty.
        ui.doubleMode.update(touchConfig?.general?.filter { it.value == KeyTap.DoubleTap }?.keys)
        ui.tripleMode.update(touchConfig?.general?.filter { it.value == KeyTap.TripleTap }?.keys)
        ui.longTouchMode.update(touchConfig?.general?.filter { it.value == KeyTap.Hold }?.keys)
        //in-coming
        ui.inSingleMode.update(touchConfig?.inComing?.filter { it.value == KeyTap.SingleTap }?.keys)
        // Incoming and during-call groups have only single and double tap rows.
        ui.inDoubleMode.update(touchConfig?.inComing?.filter { it.value == KeyTap.DoubleTap }?.keys)
        //during call
        ui.duringSingleMode.update(touchConfig?.duringCall?.filter { it.value == KeyTap.SingleTap }?.keys)
        ui.duringDoubleMode.update(touchConfig?.duringCall?.filter { it.value == KeyTap.DoubleTap }?.keys)

        Log.i(
            this::class.qualifiedName,
            "Enable = ${deviceProfile?.touchControlConfigs?.enableOnOff}, Current Tab = $select"
        )
        // This is the only place currentTab is assigned after its start value.
        currentTab = select
    }

    private fun TextView.update(keys: Set<ActionType>?) {
        // Sets the label from the actions found for one tap.
        text = getActionName(keys)
    }

    private fun getActionName(keys: Set<ActionType>?): String {
        // An empty set means no action uses this tap and gives an empty label; a null set makes
        // keys?.first() null and gives N/A; with several actions only the first in the set's
        // iteration order is shown.
        if (keys != null && keys.isEmpty()) {
            return ""
        }
        return when (keys?.first()) {
            ActionType.PlayPause -> resources.getString(R.string.play_pause)
            ActionType.PreviousTrack -> resources.getString(R.string.previous_track)
            ActionType.NextTrack -> resources.getString(R.string.next_track)
            ActionType.AnswerCall -> resources.getString(R.string.answer_call)
            ActionType.EndCall -> resources.getString(R.string.end_call)
            ActionType.RejectCall -> resources.getString(R.string.reject_call)
            ActionType.Assistant -> resources.getString(R.string.voice_assistant)
            ActionType.VolumeUp -> resources.getString(R.string.volume_up)
            ActionType.VolumeDown -> resources.getString(R.string.volume_down)
            ActionType.VolumeMute -> resources.getString(R.string.mute)
            else -> "N/A"
        }
    }

    /**
     * Holds the screen's view references, all looked up once in init; it must be built after
     * setContentView, since init calls findViewById on the activity.
     */
    private data class ActivityComponent(
        private val activity: AppCompatActivity
    ) {

        val allLayouts: LinearLayout
        val enableToggle: SwitchCompat
        val separateToggle: SwitchCompat
        val separateSwitchControl: LinearLayout
        val separateLeftTab: LinearLayout
        val separateRightTab: LinearLayout
        val singleMode: TextView
        val doubleMode: TextView
        val tripleMode: TextView
        val longTouchMode: TextView
        val inSingleMode: TextView
        val inDoubleMode: TextView
        val duringSingleMode: TextView
        val duringDoubleMode: TextView
        val syncBar: ConstraintLayout

        init {
            with(activity) {
                // Each field is bound to its view id here, including separateTab for the picker
                // and LeftTab and RightTab for the two tabs.
                allLayouts = findViewById(R.id.all_layouts)
                enableToggle = findViewById(R.id.enableToggle)
                separateToggle = findViewById(R.id.separateToggle)
                separateSwitchControl = findViewById(R.id.separateTab)
                separateLeftTab = findViewById(R.id.LeftTab)
                separateRightTab = findViewById(R.id.RightTab)
                // general
                singleMode = findViewById(R.id.single_mode)
                doubleMode = findViewById(R.id.double_mode)
                tripleMode = findViewById(R.id.triple_mode)
                longTouchMode = findViewById(R.id.long_touch_mode)
                // in-coming
                inSingleMode = findViewById(R.id.in_single_mode)
                inDoubleMode = findViewById(R.id.in_double_mode)
                //during call
                duringSingleMode = findViewById(R.id.during_single_mode)
                duringDoubleMode = findViewById(R.id.during_double_mode)

                syncBar = findViewById(R.id.SyncBar)

            }
        }
    }
}
