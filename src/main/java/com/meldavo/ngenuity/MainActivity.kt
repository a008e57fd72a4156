/*
 * Runs the earbud main screen: it shows left and right battery state, on/off labels for ear
 * detection and touch control, and a swipeable pager of equalizer profiles with dot tabs and an
 * enable toggle. All device state is read from HyperXCenter.instance. onCreate binds the views
 * into uiComponent, which every other method relies on. onResume rebuilds the pager and starts two
 * CallbackTimers, one requesting device data and one redrawing batteries; onPause unregisters
 * them. The toggle records its last value in forceSaveEq, which onDestroy reads to choose how to
 * ask the firmware to save the equalizer before it stops NGENUITYService.
 */
package com.meldavo.ngenuity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.get
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.MarginPageTransformer
import androidx.viewpager2.widget.ViewPager2
import com.airoha.sdk.api.utils.AudioChannel
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.meldavo.ngenuity.activities.BaseActivity
import com.meldavo.ngenuity.activities.EarDetectionActivity
import com.meldavo.ngenuity.activities.SettingsActivity
import com.meldavo.ngenuity.activities.TouchControlActivity
import com.meldavo.ngenuity.commons.CallbackTimer
import com.meldavo.ngenuity.commons.EqSwipeHolder
import com.meldavo.ngenuity.commons.EqViewPageAdapter
import com.meldavo.ngenuity.commons.toPixel
import com.meldavo.ngenuity.devices.HyperXCenter
import com.meldavo.ngenuity.models.EarphoneInfo
import com.meldavo.ngenuity.service.NGENUITYService

class MainActivity : BaseActivity() {
    companion object {
        /**
         * Start delays for the two timers: the SDK request timer is built with 0 ms and the
         * battery redraw timer with 1500 ms, so the redraw is set to come after the first request;
         * both use the same 10 000 ms period.
         */
        const val TIMER_SDK_START: Long = 0 * 1000
        const val TIMER_UI_START: Long = (1.5 * 1000).toLong()
        const val TIMER_PERIOD: Long = 10 * 1000
        /**
         * Density-independent sizes passed through toPixel in setPreviewNextItem: 16 on each side
         * of the pager and 8 between pages.
         */
        const val VIEW_PAGE2_ITEM_PREVIEW_DP: Int = 16
        const val VIEW_PAGE2_ITEM_INTERVAL_DP: Int = 8
        /**
         * Time in ms that onDestroy blocks after sending the save request and before stopping the
         * service.
         */
        const val WAIT_FW_SAVE_EQ: Long = (2.5 * 1000).toLong()
    }

    /**
     * Both timers are assigned only in onResume and unregistered in onPause; if onResume failed
     * before assigning them, the access in onPause throws and is caught by its try.
     */
    private lateinit var requestSdkTimer: CallbackTimer
    private lateinit var refreshUiTimer: CallbackTimer
    /**
     * Assigned once in onCreate after setContentView; every UI method reads views through it.
     */
    private lateinit var uiComponent: ActivityComponent
    /**
     * Held so the previous mediator can be detached before a new one is attached to the same
     * TabLayout and ViewPager2.
     */
    private var tabMediator: TabLayoutMediator? = null

    /**
     * null means the toggle never changed during this activity's life, true or false is the
     * toggle's last value; onDestroy sends sendEqSaveToFw(true) for true, sendEqSaveToFw() for
     * null and no save request for false.
     */
    private var forceSaveEq: Boolean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate sits inside the try, so any failure here is only logged and the screen
        // can be left partly set up.
        try {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_main)

            // The order matters: views are bound first, labels and batteries are filled next,
            // listeners are registered, and only then is the pager adapter created.
            uiComponent = ActivityComponent(this)
            updateBatteryComponent()
            updateProfileComponent()
            initEvent()
            initViewPage()
        } catch (e: Exception) {
            Log.e(this::class.qualifiedName, e.toString())
        }
    }

    override fun onResume() {
        super.onResume()

        try {
            // The pager is rebuilt on every resume so it reflects profile changes made on other
            // screens; on first launch this runs right after the build in onCreate.
            initViewPage()
            updateBatteryComponent()
            updateProfileComponent()
            // New timer objects replace the old ones on each resume; the old ones were already
            // unregistered in onPause.
            requestSdkTimer = CallbackTimer(
                TIMER_SDK_START, TIMER_PERIOD
            ) { HyperXCenter.instance.requestDeviceData() }
            requestSdkTimer.registerRequestTimer()

            refreshUiTimer = CallbackTimer(
                TIMER_UI_START, TIMER_PERIOD
            ) { updateBatteryComponent() }
            refreshUiTimer.registerRequestTimer()
            Log.i(this::class.qualifiedName, "register timeBroadcast")
        } catch (e: Exception) {
            Log.e(this::class.qualifiedName, e.toString())
        }
    }

    override fun onPause() {
        super.onPause()
        try {
            requestSdkTimer.unRegisterRequestTimer()
            refreshUiTimer.unRegisterRequestTimer()
            Log.i(this::class.qualifiedName, "unregister timeBroadcast")
        } catch (e: Exception) {
            Log.e(this::class.qualifiedName, e.toString())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // The save request is only sent while connected, and the 2500 ms wait blocks the
            // thread running onDestroy; the service is stopped in every case that doesn't throw.
            if (HyperXCenter.instance.isConnected) {
                if (forceSaveEq == true) {
                    HyperXCenter.instance
                        .sendEqSaveToFw(true)
                } else if (forceSaveEq == null) {
                    HyperXCenter.instance.sendEqSaveToFw()
                }
                Thread.sleep(WAIT_FW_SAVE_EQ)
            }
            stopService(Intent(this, NGENUITYService::class.java))
            Log.i(this::class.qualifiedName, "onDestroy service")
        } catch (e: Exception) {
            Log.e(this::class.qualifiedName, e.toString())
        }
    }

    /**
     * Does nothing when there is no profile or no equalizerConfigs, leaving any earlier adapter in
     * place.
     */
    private fun initViewPage() {
        try {
            val deviceProfile = HyperXCenter.instance.getDeviceProfile()
            if (deviceProfile?.equalizerConfigs != null) {
                setPreviewNextItem(
                    uiComponent.viewPage,
                    this@MainActivity,
                    // for keep the original page in the center
                    VIEW_PAGE2_ITEM_PREVIEW_DP,
                    VIEW_PAGE2_ITEM_PREVIEW_DP,
                    VIEW_PAGE2_ITEM_INTERVAL_DP
                )

                // pages are the selected category plus the favorite profiles
                val selectedCategory =
                    deviceProfile.equalizerConfigs.selectedCategory
                val bandProfiles =
                    deviceProfile.equalizerConfigs.bandProfiles
                // Filtering a Map keeps its iteration order, e.g. keys A, B, C with B selected and
                // C a favorite give pages [B, C].
                val list = bandProfiles.filter {
                    it.key == selectedCategory || it.value.isFavorite
                }.values.toList()

                uiComponent.viewPage.adapter = EqViewPageAdapter(
                    this@MainActivity, list, selectedCategory
                )
                // Tabs are clickable only when the equalizer is enabled at build time. The toggle
                // listener re-attaches them when it changes, in place of the last mediator.
                tabMediator?.detach()
                // Tab clickability is captured from enableOnOff at build time; the toggle listener
                // later replaces this mediator with one using the toggle's value.
                tabMediator = TabLayoutMediator(
                    uiComponent.tabDots,
                    uiComponent.viewPage
                ) { tab: TabLayout.Tab, _ ->
                    tab.view.isClickable =
                        deviceProfile.equalizerConfigs.enableOnOff
                }.apply { attach() }
                // Runs once just before the pager's next draw, after layout, and then removes
                // itself, so currentItem is set on a laid-out pager.
                OneShotPreDrawListener.add(uiComponent.viewPage) {
                    val deviceProfile = HyperXCenter.instance.getDeviceProfile()
                    if (deviceProfile?.equalizerConfigs != null) {
                        // The list and selectedCategory come from the enclosing build; if no page
                        // has that bandCategory, index -1 falls back to the first page.
                        var position = list.indexOfFirst { it.bandCategory == selectedCategory }
                        if (position == -1) position = 0
                        uiComponent.viewPage.currentItem = position

                        // make sure item is selected after page load
                        (uiComponent.viewPage.adapter as EqViewPageAdapter?)?.doOnPreDrawCompleted()
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(this::class.qualifiedName, e.toString())
        }
    }

    /**
     * With padding on both sides and clipToPadding and clipChildren off, the neighbouring pages
     * are drawn in the padding as previews of the previous and next item.
     */
    private fun setPreviewNextItem(
        viewPager: ViewPager2,
        context: Context,
        offsetDpLeft: Int,
        offsetDpRight: Int,
        marginBtwItems: Int
    ) {
        try {
            viewPager.clipToPadding = false
            viewPager.clipChildren = false
            // Keeps two pages on each side attached so the previews have content to show.
            viewPager.offscreenPageLimit = 2
            viewPager.setPadding(
                offsetDpLeft.toPixel(context),
                0,
                offsetDpRight.toPixel(context),
                0
            )

            val marginBtwItemsPx = marginBtwItems.toPixel(context)
            // MarginPageTransformer inserts the converted gap between adjacent pages.
            viewPager.setPageTransformer(MarginPageTransformer(marginBtwItemsPx))
        } catch (e: Exception) {
            Log.e(viewPager::class.qualifiedName, e.toString())
        }
    }

    /**
     * Wires navigation to the settings, ear detection and touch control screens, placeholder
     * dialogs, pull-to-refresh, the equalizer toggle and page selection.
     */
    private fun initEvent() {
        try {
            val settingIcon = findViewById<ImageView>(R.id.settingIcon)
            settingIcon.setOnClickListener {
                val intent = Intent(this, SettingsActivity::class.java)
                startActivity(intent)
            }

            val profileEarDetection =
                findViewById<ConstraintLayout>(R.id.ear_detection_bar)
            profileEarDetection.setOnClickListener {
                val intent = Intent(this, EarDetectionActivity::class.java)
                startActivity(intent)
            }

            val profileTouchControl =
                findViewById<ConstraintLayout>(R.id.touch_controls_bar)
            profileTouchControl.setOnClickListener {
                val intent = Intent(this, TouchControlActivity::class.java)
                startActivity(intent)
            }

            val profileNotification =
                findViewById<ConstraintLayout>(R.id.notification_bar)
            profileNotification.setOnClickListener {
                // The notification bar and media icon open the same message dialog.
                notImplementDialog()
            }

            val mediaPlayIcon = findViewById<ImageView>(R.id.mediaPlayIcon)
            mediaPlayIcon.setOnClickListener {
                notImplementDialog()
            }

            uiComponent.refreshLayout.setOnRefreshListener {
                // Runs off the main thread: it requests data, waits 2 s, then redraws the
                // batteries. updateBatteryComponent and the spinner's end run on the UI thread.
                Thread {
                    HyperXCenter.instance.requestDeviceData()
                    // A fixed 2 s delay; the redraw shows whatever HyperXCenter holds at that
                    // moment, whether or not new data arrived.
                    Thread.sleep(2 * 1000)
                    updateBatteryComponent()
                    runOnUiThread { uiComponent.refreshLayout.isRefreshing = false }
                }.start()
            }

            uiComponent.eqToggle.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                forceSaveEq = isChecked
                val deviceProfile = HyperXCenter.instance.getDeviceProfile()
                val equalizerConfigs = deviceProfile?.equalizerConfigs
                disableViewPage(isChecked)
                // re-attach the tabs so their clickability follows the toggle
                tabMediator?.detach()
                tabMediator = TabLayoutMediator(
                    uiComponent.tabDots,
                    uiComponent.viewPage
                ) { tab: TabLayout.Tab, _ ->
                    tab.view.isClickable = isChecked
                }.apply { attach() }
                // Sends only when the toggle differs from the stored state, e.g. stored true and
                // the user switches off gives sendEqSelectIndex(false, selectedCategory); a
                // programmatic set to the stored value sends nothing.
                if (equalizerConfigs != null && isChecked != equalizerConfigs.enableOnOff) {
                    HyperXCenter.instance.sendEqSelectIndex(
                        isChecked,
                        equalizerConfigs.selectedCategory
                    )
                }
            }

            uiComponent.viewPage.registerOnPageChangeCallback(object :
                ViewPager2.OnPageChangeCallback() {
                // The cast assumes an adapter is set; selections are ignored until the pre-draw
                // step has called doOnPreDrawCompleted.
                override fun onPageSelected(position: Int) {
                    val adapter =
                        (uiComponent.viewPage.adapter as EqViewPageAdapter)
                    if (adapter.isDoOnPreDrawCompleted()) {
                        super.onPageSelected(position)
                        // A ViewPager2's first child is its internal RecyclerView, which holds the
                        // page view holders.
                        val recyclerView =
                            uiComponent.viewPage[0] as RecyclerView

                        // A page that is not laid out yet, e.g. a tab far away, has no holder.
                        val holder =
                            recyclerView.findViewHolderForAdapterPosition(position) as EqSwipeHolder?
                        adapter.updateSelected(holder)
                    }
                }
            })
        } catch (e: Exception) {
            Log.e(this::class.qualifiedName, e.toString())
        }
    }

    private fun notImplementDialog() {
        try {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("No Implement yet")
            builder.show()
        } catch (e: Exception) {
            Log.e(this::class.qualifiedName, e.toString())
        }
    }

    /**
     * The whole body is posted to the UI thread, so the timer and the refresh worker can call it
     * from any thread.
     */
    private fun updateBatteryComponent() {
        runOnUiThread {
            try {
                var leftBatteryData: EarphoneInfo? = null
                var rightBatteryData: EarphoneInfo? = null
                val devicesInfo =
                    HyperXCenter.instance.getDevicesInfo()
                if (devicesInfo != null) {
                    // For each channel the last matching entry wins; entries with any other
                    // channel are ignored, and a side with no entry is shown as disconnected.
                    for (data in devicesInfo) {
                        when (data.channel) {
                            AudioChannel.STEREO_LEFT -> {
                                leftBatteryData = data
                            }

                            AudioChannel.STEREO_RIGHT -> {
                                rightBatteryData = data
                            }

                            else -> {
                                // do nothing
                            }
                        }
                    }
                    // When getDevicesInfo returns null, neither side is touched and the last shown
                    // state stays.
                    updateBatteryInfo(leftBatteryData?.batteryLevel, uiComponent.leftBattery)
                    updateBatteryInfo(rightBatteryData?.batteryLevel, uiComponent.rightBattery)
                }
                Log.i(this::class.qualifiedName, "updateBatteryComponent")
            } catch (e: Exception) {
                Log.e(this::class.qualifiedName, e.toString())
            }
        }
    }

    /**
     * A null level switches to the disconnected look; otherwise the normal look is restored only
     * if the disconnected text is showing, then the number and icon are set, e.g. 47 shows "47"
     * with the 40 icon.
     */
    private fun updateBatteryInfo(batteryLevel: Int?, battery: BatteryComponent) {
        try {
            if (batteryLevel == null) {
                switchBatteryView(false, battery)
            }
            else {
                if (battery.disconnectedTxt.visibility == View.VISIBLE) {
                    switchBatteryView(true, battery)
                }
                battery.valueTxt.text = batteryLevel.toString()
                // The !! cannot fail here because getBatteryIcon returns null only for a null
                // level.
                battery.iconImg.setImageResource(getBatteryIcon(batteryLevel)!!)
            }
        } catch (e: Exception) {
            Log.e(this::class.qualifiedName, e.toString())
        }
    }

    /**
     * true shows value, icon and percentage at full opacity and hides the disconnected text; false
     * does the reverse and fades both images to 0.4.
     */
    private fun switchBatteryView(isEnable: Boolean, battery: BatteryComponent) {
        val visibilityHidden = if (isEnable) View.INVISIBLE else View.VISIBLE
        val visibility = if (isEnable) View.VISIBLE else View.INVISIBLE
        val alpha = if (isEnable) 1.0f else 0.4f
        try {
            battery.valueTxt.visibility = visibility
            battery.iconImg.visibility = visibility
            battery.percentageTxt.visibility = visibility
            battery.disconnectedTxt.visibility = visibilityHidden
            battery.displayImg.alpha = alpha
            battery.positionImg.alpha = alpha
        } catch (e: Exception) {
            Log.e(this::class.qualifiedName, e.toString())
        }
    }

    /**
     * Maps a level to an icon by range, e.g. 5 gives the 0 icon, 6 and 19 the 10 icon, 20 the 20
     * icon; 100 and above, and negative values, fall to the 100 icon.
     */
    private fun getBatteryIcon(batteryLevel: Int?): Int? {
        return if (batteryLevel == null) {
            null
        } else {
            when (batteryLevel) {
                in 0..5 -> R.drawable.ic_icon_battery_0
                in 6..19 -> R.drawable.ic_icon_battery_10
                in 20..29 -> R.drawable.ic_icon_battery_20
                in 30..39 -> R.drawable.ic_icon_battery_30
                in 40..49 -> R.drawable.ic_icon_battery_40
                in 50..59 -> R.drawable.ic_icon_battery_50
                in 60..69 -> R.drawable.ic_icon_battery_60
                in 70..79 -> R.drawable.ic_icon_battery_70
                in 80..89 -> R.drawable.ic_icon_battery_80
                in 90..99 -> R.drawable.ic_icon_battery_90
                else -> R.drawable.ic_icon_battery_100
            }
        }
    }

    /**
     * Only reads the profile and updates labels and the toggle; nothing is sent to the device
     * here.
     */
    private fun updateProfileComponent() {
        updateEarDetectionComponent()
        updateTouchControlComponent()
        updateEqControlComponent()
    }

    private fun updateEarDetectionComponent() {
        try {
            val deviceProfile = HyperXCenter.instance.getDeviceProfile()

            // A missing profile is shown as off.
            if (deviceProfile != null && deviceProfile.isEarDetectionOn) {
                uiComponent.earDetection
                    .setText(this@MainActivity.resources.getString(R.string.on))
            } else {
                uiComponent.earDetection
                    .setText(this@MainActivity.resources.getString(R.string.off))
            }
        } catch (e: Exception) {
            Log.e(this::class.qualifiedName, e.toString())
        }
    }

    private fun updateTouchControlComponent() {
        try {
            val deviceProfile = HyperXCenter.instance.getDeviceProfile()
            val touchControlConfigs =
                deviceProfile?.touchControlConfigs
            // A missing profile or missing touch control configs are shown as off.
            if (touchControlConfigs != null && touchControlConfigs.enableOnOff) {
                uiComponent.touchControl
                    .setText(this@MainActivity.resources.getString(R.string.on))
            } else {
                uiComponent.touchControl
                    .setText(this@MainActivity.resources.getString(R.string.off))
            }
        } catch (e: Exception) {
            Log.e(this::class.qualifiedName, e.toString())
        }
    }

    private fun updateEqControlComponent() {
        try {
            val deviceProfile = HyperXCenter.instance.getDeviceProfile()
            val equalizerConfigs = deviceProfile?.equalizerConfigs
            // The !! throws when the profile or its equalizerConfigs is null; the catch then
            // leaves the toggle and pager untouched.
            val enable = equalizerConfigs!!.enableOnOff
            // Setting isChecked notifies the change listener when the state changes, which after
            // initEvent sets forceSaveEq and re-attaches the tabs, but sends nothing since the
            // value equals enableOnOff.
            uiComponent.eqToggle.isChecked = enable
            disableViewPage(enable)
        } catch (e: Exception) {
            Log.e(this::class.qualifiedName, e.toString())
        }
    }

    /**
     * Despite the name, true enables: item clicks, swiping and full opacity; false disables them
     * and fades the pager to 0.4.
     */
    private fun disableViewPage(enable: Boolean) {
        // set item state after disable view page
        val adapter =
            uiComponent.viewPage.adapter as EqViewPageAdapter?
        if (adapter != null) {
            adapter.setClickable(enable)
        }
        uiComponent.viewPage.isUserInputEnabled = enable
        uiComponent.viewPage.alpha = if (enable) 1.0f else 0.4f
    }

    // back navigation is ignored on the main screen
    override fun onBackPressed() {

    }

    /**
     * Looks each view up once; it must be created after setContentView so the ids resolve against
     * the inflated layout.
     */
    private data class ActivityComponent(
        private val activity: AppCompatActivity
    ) {
        val viewPage: ViewPager2 = activity.findViewById(R.id.eqViewPager)
        val tabDots: TabLayout = activity.findViewById(R.id.eqTabDots)
        val earDetection: TextView = activity.findViewById(R.id.earDetectionOnOff)
        val touchControl: TextView = activity.findViewById(R.id.touchControlOnOff)
        val eqToggle: SwitchCompat = activity.findViewById(R.id.eqToggle)
        val leftBattery: BatteryComponent = BatteryComponent(
            activity.findViewById(R.id.leftBatteryValue),
            activity.findViewById(R.id.leftBatteryPercentage),
            activity.findViewById(R.id.leftDisconnect),
            activity.findViewById(R.id.leftBatteryImage),
            activity.findViewById(R.id.leftBatteryIcon),
            activity.findViewById(R.id.leftBatteryPosition)
        )
        val rightBattery: BatteryComponent = BatteryComponent(
            activity.findViewById(R.id.rightBatteryValue),
            activity.findViewById(R.id.rightBatteryPercentage),
            activity.findViewById(R.id.rightDisconnect),
            activity.findViewById(R.id.rightBatteryImage),
            activity.findViewById(R.id.rightBatteryIcon),
            activity.findViewById(R.id.rightBatteryPosition)
        )
        val refreshLayout: SwipeRefreshLayout = activity.findViewById(R.id.refreshLayout)
    }

    /**
     * The six views that render one earbud's battery: number, percent sign, disconnected label,
     * earbud image, level icon and side marker.
     */
    private data class BatteryComponent(
        var valueTxt: TextView,
        var percentageTxt: TextView,
        var disconnectedTxt: TextView,
        var displayImg: ImageView,
        var iconImg: ImageView,
        var positionImg: ImageView
    )
}
