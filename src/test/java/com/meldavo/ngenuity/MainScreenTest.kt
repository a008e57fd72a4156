package com.meldavo.ngenuity

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.airoha.sdk.api.utils.AudioChannel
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

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.icon(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun mainScreenShowsTheEarbudsAndActsOnThem() {
        val favourite = 777
        Phone.storeProfile { equalizerConfigs.bandProfiles[favourite] =
            BandProfile("Bass", favourite, arrayListOf(BandInfo(80f, 3f, 0.9f)), true) }
        val screen = Phone.startApp()
        val main = screen.get()
        assertEquals(listOf("100", "100"), listOf(main.text(R.id.leftBatteryValue), main.text(R.id.rightBatteryValue)))
        assertEquals(R.drawable.ic_icon_battery_100, main.icon(R.id.leftBatteryIcon))
        assertEquals("Off", main.text(R.id.earDetectionOnOff))
        assertEquals("On", main.text(R.id.touchControlOnOff))

        main.findViewById<View>(R.id.notification_bar).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("No Implement yet", dialog.findViewById<TextView>(android.R.id.message)!!.text)

        val pager = main.findViewById<ViewPager2>(R.id.eqViewPager)
        fun page(i: Int) = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(i) as EqSwipeHolder
        assertEquals(listOf("New Preset", "Bass"), (0..1).map { page(it).tvProfileName.text })
        page(0).container.performClick()
        Phone.nextStarted(EqualizerPresetActivity::class.java)

        val eq = main.findViewById<SwitchCompat>(R.id.eqToggle)
        assertTrue(eq.isChecked)
        eq.performClick()
        Phone.drain()
        assertTrue(Phone.earbuds.eqSettings.none { it.status == 1 })
        eq.performClick()

        pager.currentItem = 1
        Phone.waitUntil { Phone.stored().equalizerConfigs.selectedCategory == favourite }
        Phone.drain()
        assertEquals(3f, Phone.earbuds.lastEQPayload.iirParams.first.gainValue)
        assertTrue(Phone.earbuds.eqSettings.any { it.status == 1 })

        screen.pause().stop().destroy()
        Phone.waitUntil { Phone.earbuds.isLastEQSavedToFw }
        assertEquals(3f, Phone.earbuds.lastEQPayload.iirParams.first.gainValue)
        assertEquals(NGENUITYService::class.java.name, shadowOf(Phone.app).nextStoppedService.component!!.className)
    }

    @Test
    fun batteryIconStepsByTens() {
        val screen = Phone.startApp()
        val main = screen.get()
        for ((left, right, leftIcon, rightIcon) in listOf(
            listOf(5, 6, R.drawable.ic_icon_battery_0, R.drawable.ic_icon_battery_10),
            listOf(19, 20, R.drawable.ic_icon_battery_10, R.drawable.ic_icon_battery_20),
            listOf(99, 100, R.drawable.ic_icon_battery_90, R.drawable.ic_icon_battery_100))) {
            Phone.earbuds.setBatteryLevel(AudioChannel.STEREO_LEFT, left)
            Phone.earbuds.setBatteryLevel(AudioChannel.STEREO_RIGHT, right)
            screen.pause().resume()
            Phone.waitUntil { main.text(R.id.leftBatteryValue) == "$left" && main.text(R.id.rightBatteryValue) == "$right" }
            assertEquals(listOf(leftIcon, rightIcon), listOf(main.icon(R.id.leftBatteryIcon), main.icon(R.id.rightBatteryIcon)))
        }
    }
}
