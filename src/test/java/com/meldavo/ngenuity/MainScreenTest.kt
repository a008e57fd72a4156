/*
 * Drives the main screen under Robolectric through Phone, which bonds and connects a pair of
 * earbuds and then starts the launcher, the service and the main activity. After each change, the
 * tests wait on Phone.drain or waitUntil before asserting, so the earbuds' thread has handled what
 * the screen sent. The first test stores extra presets and checks what the screen reads from the
 * earbuds. It then clicks the notification bar, the preset pager, the EQ switch and a tab. The
 * second test sets battery levels, resumes the screen so it reads them again, and checks the icons
 * and a pull-to-refresh.
 */
package com.meldavo.ngenuity

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.airoha.sdk.api.utils.AudioChannel
import com.google.android.material.tabs.TabLayout
import com.meldavo.ngenuity.activities.EqualizerPresetActivity
import com.meldavo.ngenuity.commons.EqSwipeHolder
import com.meldavo.ngenuity.models.BandInfo
import com.meldavo.ngenuity.models.BandProfile
import com.meldavo.ngenuity.service.NGENUITYService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Both helpers turn a view's state into a value that can be compared; icon gives the resource
     * id that the ImageView's drawable was created from, read through its Robolectric shadow.
     */
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.icon(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun mainScreenShowsTheEarbudsAndActsOnThem() {
        // Adds categories 777, 778 and 779, each a favourite "Bass" preset with one 80 Hz band at
        // 3 dB gain; the tab test later waits for 777 to become the stored selection.
        val favourite = 777
        Phone.storeProfile { for (category in favourite..favourite + 2) equalizerConfigs.bandProfiles[category] =
            BandProfile("Bass", category, arrayListOf(BandInfo(80f, 3f, 0.9f)), true) }
        val screen = Phone.startApp()
        val main = screen.get()
        // These values are read straight away, because startApp has already waited for the first
        // connect to finish.
        assertEquals(listOf("100", "100"), listOf(main.text(R.id.leftBatteryValue), main.text(R.id.rightBatteryValue)))
        assertEquals(R.drawable.ic_icon_battery_100, main.icon(R.id.leftBatteryIcon))
        assertEquals("Off", main.text(R.id.earDetectionOnOff))
        assertEquals("On", main.text(R.id.touchControlOnOff))

        main.findViewById<View>(R.id.notification_bar).performClick()
        // The dialog the app showed last, cast so that its message view can be looked up by the
        // platform id.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("No Implement yet", dialog.findViewById<TextView>(android.R.id.message)!!.text)

        val pager = main.findViewById<ViewPager2>(R.id.eqViewPager)
        // ViewPager2 keeps its pages in an inner RecyclerView, its first child, so each page's
        // holder is found there by adapter position.
        fun page(i: Int) = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(i) as EqSwipeHolder
        assertEquals(listOf("New Preset", "Bass"), (0..1).map { page(it).tvProfileName.text })
        page(0).container.performClick()
        Phone.nextStarted(EqualizerPresetActivity::class.java)

        val eq = main.findViewById<SwitchCompat>(R.id.eqToggle)
        assertTrue(eq.isChecked)
        // Switches EQ off, then drains so the earbuds have handled the change before their EQ
        // settings are checked.
        eq.performClick()
        Phone.drain()
        assertTrue(Phone.earbuds.eqSettings.none { it.status == 1 })
        // Switched back on before the tab test, which later checks that a setting with status 1
        // has returned.
        eq.performClick()

        // A tab three pages away: that page is not laid out yet when it is selected.
        main.findViewById<TabLayout>(R.id.eqTabDots).getTabAt(3)!!.select()
        // Paging to Bass must store 777 as selected, send a first band with 3 dB gain, and turn an
        // EQ setting back on.
        pager.currentItem = 1
        Phone.waitUntil { Phone.stored().equalizerConfigs.selectedCategory == favourite }
        Phone.drain()
        assertEquals(3f, Phone.earbuds.lastEQPayload.iirParams.first.gainValue)
        assertTrue(Phone.earbuds.eqSettings.any { it.status == 1 })

        // Closing the main screen must save the last EQ to firmware, keep the 3 dB payload and
        // stop the service.
        screen.pause().stop().destroy()
        Phone.waitUntil { Phone.earbuds.isLastEQSavedToFw }
        assertEquals(3f, Phone.earbuds.lastEQPayload.iirParams.first.gainValue)
        assertEquals(NGENUITYService::class.java.name, shadowOf(Phone.app).nextStoppedService.component!!.className)
    }

    @Test
    fun batteryIconStepsByTens() {
        val screen = Phone.startApp()
        val main = screen.get()
        // Each row gives the left level, the right level and the icon each side must show. The
        // icon steps down to the multiple of ten below, so 5 shows 0, 19 shows 10 and 99 shows 90.
        // 100 has its own icon.
        for ((left, right, leftIcon, rightIcon) in listOf(
            listOf(5, 6, R.drawable.ic_icon_battery_0, R.drawable.ic_icon_battery_10),
            listOf(19, 20, R.drawable.ic_icon_battery_10, R.drawable.ic_icon_battery_20),
            listOf(99, 100, R.drawable.ic_icon_battery_90, R.drawable.ic_icon_battery_100))) {
            Phone.earbuds.setBatteryLevel(AudioChannel.STEREO_LEFT, left)
            Phone.earbuds.setBatteryLevel(AudioChannel.STEREO_RIGHT, right)
            // Pausing and resuming makes the screen read the levels again; waitUntil runs the main
            // looper until both values are shown.
            screen.pause().resume()
            Phone.waitUntil { main.text(R.id.leftBatteryValue) == "$left" && main.text(R.id.rightBatteryValue) == "$right" }
            assertEquals(listOf(leftIcon, rightIcon), listOf(main.icon(R.id.leftBatteryIcon), main.icon(R.id.rightBatteryIcon)))
        }

        // Pulled down, the spinner shows and calls its listener: read again, the spinner ending on the UI thread.
        val errors = CopyOnWriteArrayList<Throwable>()
        // Exceptions thrown on other threads are collected here rather than lost, so the last
        // assert can fail on them.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> errors.add(e) }
        Phone.earbuds.setBatteryLevel(AudioChannel.STEREO_LEFT, 50)
        val refresh = main.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
        refresh.isRefreshing = true
        // SwipeRefreshLayout keeps its listener in a private field, so the test reads it by
        // reflection and calls it as a pull-down would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        Phone.waitUntil { main.text(R.id.leftBatteryValue) == "50" && !refresh.isRefreshing }
        // A short real-time pause lets late work on other threads throw before the handler is
        // removed.
        Thread.sleep(100)
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertEquals(listOf<Throwable>(), errors)
    }
}
