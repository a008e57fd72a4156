/*
 * Starts the app through Phone.startApp, prints what the main screen shows once the battery values
 * have arrived, and writes a PNG of the whole window. Native graphics mode is used so that drawing
 * into the Bitmap produces real pixels.
 */
package com.meldavo.ngenuity

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.viewpager2.widget.ViewPager2
import com.meldavo.ngenuity.commons.EqSwipeHolder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): the phone's part, the app from its launcher activity to the main screen,
 * then what that screen shows, and a screenshot of it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val main = Phone.startApp().get()
        fun text(id: Int) = main.findViewById<TextView>(id).text
        // The battery values arrive after the screen opens, so the printing waits until the left
        // one is shown.
        Phone.waitUntil { text(R.id.leftBatteryValue).isNotEmpty() }
        val pager = main.findViewById<ViewPager2>(R.id.eqViewPager)
        // Only pages that the pager's inner RecyclerView has laid out have a holder; the rest map
        // to null and are dropped.
        val presets = (0 until pager.adapter!!.itemCount).mapNotNull {
            ((pager.getChildAt(0) as androidx.recyclerview.widget.RecyclerView)
                .findViewHolderForAdapterPosition(it) as EqSwipeHolder?)?.tvProfileName?.text
        }
        println("Left battery: ${text(R.id.leftBatteryValue)}${text(R.id.leftBatteryPercentage)}")
        println("Right battery: ${text(R.id.rightBatteryValue)}${text(R.id.rightBatteryPercentage)}")
        println("Ear detection: ${text(R.id.earDetectionOnOff)}")
        println("Touch controls: ${text(R.id.touchControlOnOff)}")
        println("Equalizer: ${if (main.findViewById<SwitchCompat>(R.id.eqToggle).isChecked) "On" else "Off"}")
        println("Presets: ${presets.joinToString()}")

        val view = main.window.decorView
        // The bitmap takes the decor view's laid-out size. Quality 100 is passed, but PNG is
        // lossless and ignores it.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/main-screen.png")
    }
}
