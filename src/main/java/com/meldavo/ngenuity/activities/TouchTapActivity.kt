/*
 * Lets the user pick which action a touch gesture (keyTap) triggers, for one action category and
 * one channel tab of the touch-control profile held by HyperXCenter. onCreate reads the gesture,
 * category and tab from the intent, shows only the rows that fit that pair and highlights the
 * action now bound to the gesture. Tapping a row highlights it, stores it in selectAction,
 * rewrites the binding in the current profile's assignment map and sends the profile. Going back
 * saves the profile captured at creation with the same selection. The allActions map ties each
 * action to its row and drives both highlighting and click lookup.
 */
package com.meldavo.ngenuity.activities

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import com.meldavo.ngenuity.R
import com.meldavo.ngenuity.activities.TouchControlActivity.TouchActionCategory
import com.meldavo.ngenuity.devices.HyperXCenter
import com.meldavo.ngenuity.models.ActionType
import com.meldavo.ngenuity.models.ChannelKeyAssign
import com.meldavo.ngenuity.models.ChannelTab
import com.meldavo.ngenuity.models.KeyTap
import com.meldavo.ngenuity.models.TouchControlProfile

class TouchTapActivity : BaseActivity() {
    private lateinit var keyTap: KeyTap
    private lateinit var actionCategory: TouchActionCategory
    private lateinit var currentChannelTab: ChannelTab
    private lateinit var allActions: MutableMap<ActionType?, ConstraintLayout>
    /**
     * Action chosen for keyTap, where null means the gesture is unbound; set by
     * initSelectedAction, then by each row click, and read by saveConfigs.
     */
    private var selectAction: ActionType? = null
    private lateinit var ui: ActivityComponent
    /**
     * Profile reference taken at the end of onCreate; onBackPressed passes it to saveConfigs.
     */
    private var previousConfigs: TouchControlProfile? = null

    /**
     * Needs the layout already inflated by setContentView, so it runs after it in onCreate.
     */
    private fun initAllActions(): MutableMap<ActionType?, ConstraintLayout> {
        return mutableMapOf(
            // The null key stands for the "ignore" option (no action assigned)
            null to findViewById(R.id.ignoreBar),
            ActionType.PlayPause to findViewById(R.id.playBar),
            ActionType.NextTrack to findViewById(R.id.nextBar),
            ActionType.PreviousTrack to findViewById(R.id.previousBar),
            ActionType.VolumeMute to findViewById(R.id.muteBar),
            ActionType.VolumeUp to findViewById(R.id.volumeUpBar),
            ActionType.VolumeDown to findViewById(R.id.volumeDownBar),
            ActionType.Assistant to findViewById(R.id.assistantBar),
            ActionType.AnswerCall to findViewById(R.id.answerCallBar),
            ActionType.RejectCall to findViewById(R.id.rejectCallBar),
            ActionType.EndCall to findViewById(R.id.endCallBar),
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_touch_tap)

        // Both ui and allActions must exist before initUI, which reads them to set titles,
        // visibility and the highlight.
        ui = ActivityComponent(this)
        allActions = initAllActions()


        // These extras are required: a missing one makes the non-null cast throw.
        keyTap = intent.getSerializableExtra(TouchControlActivity.ARGS_KEY_TYPE) as KeyTap
        actionCategory =
            intent.getSerializableExtra(TouchControlActivity.ARGS_ACTION) as TouchActionCategory
        currentChannelTab = intent.getSerializableExtra(TouchControlActivity.ARGS_TAB) as ChannelTab
        initUI(keyTap, actionCategory, currentChannelTab)
        Log.i(
            this::class.qualifiedName,
            "Init KeyType = $keyTap, Action = $actionCategory, Current Tab = $currentChannelTab"
        )
        previousConfigs = HyperXCenter.instance.getDeviceProfile()?.touchControlConfigs

    }

    private fun initEvent() {
        for (item in allActions.values) {
            // Each listener passes its own row, and updateSelectedAction maps the row back to its
            // action key.
            item.setOnClickListener { updateSelectedAction(item) }
        }

        findViewById<ImageView>(R.id.ivBack).setOnClickListener { onBackPressed() }

    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Saves with the last selectAction, so the choice made on this screen is written into the
        // profile captured in onCreate.
        saveConfigs(previousConfigs)
    }

    /**
     * Sets the tab, finds the map for that tab and category, unbinds the gesture and rebinds it to
     * selectAction. Example: map {PlayPause→SingleTap, NextTrack→DoubleTap}, keyTap SingleTap,
     * selectAction VolumeMute gives {NextTrack→DoubleTap, VolumeMute→SingleTap}. With a null
     * profile or map nothing is edited, but sendTouchControl is still called.
     */
    private fun saveConfigs(touchControlProfile: TouchControlProfile?) {
        touchControlProfile?.currentTab = currentChannelTab
        val actionConfig = getCurrentActionConfig(touchControlProfile, currentChannelTab)
        val assignKey = getAssignKey(actionConfig, actionCategory)
        if(selectAction == null) {
            // filterValues builds a separate map, so removing from assignKey afterwards does not
            // disturb the keys being read; only the first matching action is removed.
            val boundActions =
                assignKey?.filterValues { it == keyTap }?.keys ?: listOf()
            if (boundActions.isNotEmpty()) {
                assignKey?.remove(boundActions.first())
            }
        } else {
            val boundActions =
                assignKey?.filterValues { it == keyTap }?.keys ?: listOf()
            if (boundActions.size > 0) {
                assignKey?.remove(boundActions.first())
            }
            // Actions are map keys, so this also replaces any other gesture that selectAction had
            // in this map.
            assignKey?.set(selectAction!!, keyTap)
        }

        HyperXCenter.instance.sendTouchControl(touchControlProfile)
    }

    private fun updateSelectedAction(selected: ConstraintLayout) {


        // Every row is visited so that only the clicked row keeps the selected border and all
        // others are cleared.
        for (item in allActions) {
            if (item.value == selected) {
                item.value.background = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.style_radius_selected_border,
                    theme
                )

                selectAction = item.key
                // Saves to the profile HyperXCenter holds at click time, so each click is sent at
                // once.
                saveConfigs(HyperXCenter.instance.getDeviceProfile()?.touchControlConfigs)
                Log.i(this::class.qualifiedName, "Set Action = $selectAction")

            } else {

                item.value.background = null
            }
        }
    }

    private fun initUI(
        keyTap: KeyTap,
        actionType: TouchActionCategory,
        currentChannelTab: ChannelTab
    ) {
        ui.keyTypeTitle.text = getKeyName(keyTap)
        ui.actionCategoryTitle.text = getActionCategoryName(actionType)
        initEnableLayout(keyTap, actionType)
        initSelectedAction(keyTap, actionType, currentChannelTab)
        initEvent()
    }

    private fun getKeyName(keyTap: KeyTap): String {
        return when (keyTap) {
            KeyTap.SingleTap -> resources.getString(R.string.single_tap).uppercase()
            KeyTap.DoubleTap -> resources.getString(R.string.double_tap).uppercase()
            KeyTap.TripleTap -> resources.getString(R.string.triple_tap).uppercase()
            KeyTap.Hold -> resources.getString(R.string.long_touch).uppercase()
            else -> ""
        }
    }

    private fun getActionCategoryName(action: TouchActionCategory): String {
        return when (action) {
            TouchActionCategory.General -> resources.getString(R.string.general)
            TouchActionCategory.InComing -> resources.getString(R.string.incoming_call)
            TouchActionCategory.During -> resources.getString(R.string.during_call)
        }
    }

    /**
     * The General category hides the call rows and shows Volume Up and Down only for Hold; a
     * SingleTap in General, for example, hides both volume rows. Call categories hide the General
     * sections: InComing hides End Call and its divider, During hides Answer and Reject.
     */
    private fun initEnableLayout(keyTap: KeyTap, action: TouchActionCategory) {
        when (action) {
            TouchActionCategory.General -> {
                ui.mediaLayout.visibility = View.VISIBLE
                ui.volumeLayout.visibility = View.VISIBLE
                ui.otherLayout.visibility = View.VISIBLE
                ui.callLayout.visibility = View.GONE
                if(keyTap != KeyTap.Hold){
                    allActions[ActionType.VolumeUp]?.visibility = View.GONE
                    allActions[ActionType.VolumeDown]?.visibility = View.GONE
                }
            }
            else -> {
                ui.mediaLayout.visibility = View.GONE
                ui.volumeLayout.visibility = View.GONE
                ui.otherLayout.visibility = View.GONE
                ui.callLayout.visibility = View.VISIBLE

                if (action === TouchActionCategory.InComing) {
                    allActions[ActionType.EndCall]?.visibility = View.GONE
                    ui.rejectCallBarLine.visibility = View.GONE
                } else {
                    allActions[ActionType.AnswerCall]?.visibility = View.GONE
                    allActions[ActionType.RejectCall]?.visibility = View.GONE
                }
            }
        }
    }

    private fun initSelectedAction(
        keyTap: KeyTap,
        actionType: TouchActionCategory,
        currentChannelTab: ChannelTab
    ) {
        val actionConfig = getCurrentActionConfig(
            HyperXCenter.instance.getDeviceProfile()?.touchControlConfigs, currentChannelTab
        )
        val assignKey = getAssignKey(actionConfig, actionType)
        val boundActions = assignKey?.filterValues { it == keyTap }?.keys
        // Takes the first action bound to keyTap; with no binding, or no profile, the value is
        // null and allActions[null] highlights the ignore row.
        selectAction = if (boundActions.isNullOrEmpty()) null else boundActions.first()
        val currentAction = allActions[selectAction]
        currentAction?.background = ResourcesCompat.getDrawable(
            resources,
            R.drawable.style_radius_selected_border,
            theme
        )
    }

    /**
     * A null profile gives null here, which getAssignKey passes on.
     */
    private fun getCurrentActionConfig(
        config: TouchControlProfile?,
        currentChannelTab: ChannelTab
    ): ChannelKeyAssign? {
        return when (currentChannelTab) {
            ChannelTab.Sync -> config?.syncEarBud
            ChannelTab.Left -> config?.leftEarBud
            ChannelTab.Right -> config?.rightEarBud
        }
    }

    /**
     * Returns the live map from the config, so edits made by saveConfigs change the profile that
     * is then sent.
     */
    private fun getAssignKey(
        actionConfig: ChannelKeyAssign?, action: TouchActionCategory
    ): MutableMap<ActionType, KeyTap>? {
        return when (action) {
            TouchActionCategory.General -> actionConfig?.general
            TouchActionCategory.InComing -> actionConfig?.inComing
            TouchActionCategory.During -> actionConfig?.duringCall
        }
    }

    /**
     * Holds the titles, section layouts and divider, looked up once from the inflated layout.
     */
    private data class ActivityComponent(private val activity: AppCompatActivity) {
        val keyTypeTitle: TextView = activity.findViewById(R.id.tvPage)
        val actionCategoryTitle: TextView = activity.findViewById(R.id.tvActionCategory)
        val mediaLayout: LinearLayout = activity.findViewById(R.id.mediaLayout)
        val volumeLayout: LinearLayout = activity.findViewById(R.id.volumeLayout)
        val otherLayout: LinearLayout = activity.findViewById(R.id.otherLayout)
        val callLayout: LinearLayout = activity.findViewById(R.id.callLayout)
        var rejectCallBarLine: View = activity.findViewById(R.id.rejectCallBarLine)

    }
}
