package com.meldavo.ngenuity

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.airoha.sdk.AirohaSDK
import com.airoha.sdk.Earbuds
import com.airoha.sdk.api.control.AirohaDeviceListener
import com.airoha.sdk.api.message.AirohaBaseMsg
import com.airoha.sdk.api.utils.AirohaStatusCode
import com.airoha.sdk.api.utils.AudioChannel
import com.google.gson.Gson
import com.meldavo.ngenuity.activities.EqualizerPresetActivity
import com.meldavo.ngenuity.activities.LaunchActivity
import com.meldavo.ngenuity.commons.EqSwipeHolder
import com.meldavo.ngenuity.models.BandInfo
import com.meldavo.ngenuity.models.BandProfile
import com.meldavo.ngenuity.models.CloudMixBudsProfile
import com.meldavo.ngenuity.models.DefaultCloudMixBuds
import com.meldavo.ngenuity.service.NGENUITYService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CopyOnWriteArrayList

/** The stand-in earbuds once the start has brought them in line with the app's profile. */
internal object Settled {
    val earbuds: Earbuds get() = AirohaSDK.getInst().earbuds
    private val prefs get() = Phone.app.getSharedPreferences(
        "com.meldavo.ngenuity.devices.CloudMixBuds", Context.MODE_PRIVATE)

    /** The profile stored for the earbuds before the app starts: the default one, edited. */
    fun store(edit: CloudMixBudsProfile.() -> Unit) = prefs.edit()
        .putString(Phone.ADDRESS, Gson().toJson(DefaultCloudMixBuds.default(Phone.ADDRESS).apply(edit))).commit()

    fun stored(): CloudMixBudsProfile =
        Gson().fromJson(prefs.getString(Phone.ADDRESS, null), CloudMixBudsProfile::class.java)

    fun app(): MainActivity = Phone.startApp().also { settle() }

    /** Waits until the start's touch sync has reached the earbuds, then until they have handled all. */
    fun settle() {
        Phone.waitUntil { earbuds.getTouchKeys(AudioChannel.STEREO_LEFT).any { it != 0.toByte() } }
        drain()
    }

    /** The earbuds' answers to one request, which they handle after all that came before it. */
    fun ask(answers: Int = 1, request: (AirohaDeviceListener) -> Unit): List<AirohaBaseMsg> {
        val messages = CopyOnWriteArrayList<AirohaBaseMsg>()
        request(object : AirohaDeviceListener {
            override fun onRead(code: AirohaStatusCode?, msg: AirohaBaseMsg) { messages.add(msg) }
            override fun onChanged(code: AirohaStatusCode?, msg: AirohaBaseMsg?) {}
        })
        Phone.waitUntil { messages.size == answers }
        return messages
    }

    fun drain() = ask { AirohaSDK.getInst().airohaDeviceControl.getAutoPlayPauseStatus(it) }
}

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val screens = mutableListOf<ActivityController<MainActivity>>()

    @After
    fun pauseScreens() = screens.forEach { runCatching { it.pause() } }

    /** Phone.startApp, keeping the main screen's controller to pause, resume and close it. */
    private fun startMain(): ActivityController<MainActivity> {
        Phone.setUp()
        Phone.open(LaunchActivity::class.java)
        Phone.startService()
        return Robolectric.buildActivity(MainActivity::class.java, Phone.nextStarted(MainActivity::class.java))
            .setup().also { screens.add(it) }
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.icon(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun mainScreenShowsTheEarbudsAndActsOnThem() {
        val favourite = 777
        Settled.store { equalizerConfigs.bandProfiles[favourite] =
            BandProfile("Bass", favourite, arrayListOf(BandInfo(80f, 3f, 0.9f)), true) }
        val screen = startMain()
        val main = screen.get()
        Settled.settle()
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
        Settled.drain()
        assertTrue(Settled.earbuds.eqSettings.none { it.status == 1 })
        eq.performClick()

        pager.currentItem = 1
        Phone.waitUntil { Settled.stored().equalizerConfigs.selectedCategory == favourite }
        Settled.drain()
        assertEquals(3f, Settled.earbuds.lastEQPayload.iirParams.first.gainValue)
        assertTrue(Settled.earbuds.eqSettings.any { it.status == 1 })

        screen.pause().stop().destroy()
        Phone.waitUntil { Settled.earbuds.isLastEQSavedToFw }
        assertEquals(3f, Settled.earbuds.lastEQPayload.iirParams.first.gainValue)
        assertEquals(NGENUITYService::class.java.name, shadowOf(Phone.app).nextStoppedService.component!!.className)
    }

    @Test
    fun batteryIconStepsByTens() {
        val screen = startMain()
        val main = screen.get()
        for ((left, right, leftIcon, rightIcon) in listOf(
            listOf(5, 6, R.drawable.ic_icon_battery_0, R.drawable.ic_icon_battery_10),
            listOf(19, 20, R.drawable.ic_icon_battery_10, R.drawable.ic_icon_battery_20),
            listOf(99, 100, R.drawable.ic_icon_battery_90, R.drawable.ic_icon_battery_100))) {
            Settled.earbuds.setBatteryLevel(AudioChannel.STEREO_LEFT, left)
            Settled.earbuds.setBatteryLevel(AudioChannel.STEREO_RIGHT, right)
            screen.pause().resume()
            Phone.waitUntil { main.text(R.id.leftBatteryValue) == "$left" && main.text(R.id.rightBatteryValue) == "$right" }
            assertEquals(listOf(leftIcon, rightIcon), listOf(main.icon(R.id.leftBatteryIcon), main.icon(R.id.rightBatteryIcon)))
        }
    }
}
