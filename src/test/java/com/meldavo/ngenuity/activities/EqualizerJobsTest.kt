/*
 * Tests the preset list and the curve editor, both reached from the main screen's EQ pager. Each
 * test stores presets with StoredProfiles.startWith and opens the list from the current pager
 * page. It acts on rows through click, which drains the earbuds after each tap, so the last EQ
 * payload and the stored profile can then be checked. close leaves a screen by its back button and
 * destroys it; the tests expect that to save the last EQ to firmware.
 */
package com.meldavo.ngenuity.activities

import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.meldavo.ngenuity.MainActivity
import com.meldavo.ngenuity.Phone
import com.meldavo.ngenuity.R
import com.meldavo.ngenuity.commons.EqSwipeHolder
import com.meldavo.ngenuity.commons.curvechart.EditCurveLineChart
import com.meldavo.ngenuity.models.BandInfo
import com.meldavo.ngenuity.models.BandProfile
import com.meldavo.ngenuity.models.StoredProfiles.assertGains
import com.meldavo.ngenuity.models.StoredProfiles.preset
import com.meldavo.ngenuity.models.StoredProfiles.startWith
import com.meldavo.ngenuity.models.StoredProfiles.storedPresets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class EqualizerJobsTest {
    /** The user taps the main screen's pager page. */
    private fun openPresets(main: MainActivity): ActivityController<EqualizerPresetActivity> {
        val pager = main.findViewById<ViewPager2>(R.id.eqViewPager)
        val pages = pager.getChildAt(0) as RecyclerView
        // The current page may not be bound when the screen opens, so the main looper runs until
        // it has a holder.
        Phone.waitUntil { pages.findViewHolderForAdapterPosition(pager.currentItem) != null }
        (pages.findViewHolderForAdapterPosition(pager.currentItem) as EqSwipeHolder).container.performClick()
        return Phone.openNext(EqualizerPresetActivity::class.java)
    }

    private fun ActivityController<EqualizerPresetActivity>.click(row: Int, button: Int) {
        val rows = get().findViewById<RecyclerView>(R.id.presetRecyclerView)
        // A row has a holder only once the RecyclerView has laid it out; if it never does,
        // waitUntil fails the test when it times out.
        Phone.waitUntil { rows.findViewHolderForAdapterPosition(row) != null }
        rows.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(button).performClick()
        Phone.drain()
    }

    private fun close(screen: ActivityController<*>) {
        screen.get().findViewById<View>(R.id.ivBack).performClick()
        // The back button must finish the activity. The controller is then driven to destroy so
        // the screen's teardown runs before the earbuds are drained.
        assertTrue(screen.get().isFinishing)
        screen.pause().stop().destroy()
        Phone.drain()
    }

    private fun latestDialogMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    @Test
    fun presetsScreen() {
        // Tapping row 1 selects Bass, so five gains of 3 dB are sent and 2002 is stored as the
        // selection.
        val list = openPresets(startWith(preset("Flat", 2001, 0f), preset("Bass", 2002, 3f)))
        list.click(1, R.id.container)
        assertGains(List(5) { 3f }, Phone.earbuds.lastEQPayload)
        assertEquals(2002, Phone.stored().equalizerConfigs.selectedCategory)

        list.click(1, R.id.btnEdit)
        Phone.nextStarted(EqCurveActivity::class.java).run {
            assertEquals(EqCurveTypes.Edit, getSerializableExtra(EqCurveActivity.ARGS_ACTION_TYPE))
            assertEquals(2002, getSerializableExtra(EqCurveActivity.ARGS_CATEGORY))
        }
        list.get().findViewById<View>(R.id.ivAdd).performClick()
        Phone.nextStarted(EqCurveActivity::class.java).run {
            assertEquals(EqCurveTypes.Add, getSerializableExtra(EqCurveActivity.ARGS_ACTION_TYPE))
            // A new preset must get a category that no stored preset already uses.
            assertFalse(getSerializableExtra(EqCurveActivity.ARGS_CATEGORY) in listOf(2001, 2002))
        }
        // Nothing is saved to firmware until the list screen is closed.
        assertFalse(Phone.earbuds.isLastEQSavedToFw)
        close(list)
        assertTrue(Phone.earbuds.isLastEQSavedToFw)
        assertGains(List(5) { 3f }, Phone.earbuds.lastEQPayload)
    }

    @Test
    fun curveEditor() {
        val list = openPresets(startWith(preset("Bass", 2001, 3f), BandProfile("Empty", 2002, arrayListOf(), false)))
        list.click(0, R.id.btnEdit)
        val screen = Phone.openNext(EqCurveActivity::class.java)
        val editor = screen.get()
        val titles = editor.findViewById<LinearLayout>(R.id.eqTitleLayout)
        Phone.waitUntil { titles.childCount > 0 }
        // The band labels over the chart, in Hz, for the five bands that preset() creates.
        assertEquals(listOf("80", "200", "660", "2K", "5K"), titles.children.map { (it as TextView).text.toString() }.toList())

        // The middle point, touched a little to its right, dragged down a quarter of the chart: 3 dB to 0 dB.
        fun drag(chart: EditCurveLineChart) {
            // Assumes the chart draws inside a 16 dp margin on each side, with five points over
            // four gaps. For an inner width of 400 px, the touch lands 240 px in, which is 40 px
            // right of the middle point at 200. It starts at the chart's vertical centre, and each
            // move goes down a quarter of the inner height.
            val margin = Math.round(16 * editor.resources.displayMetrics.density)
            val x = margin + (chart.width - 2 * margin) / 4f * 2.4f
            val y = chart.height / 2f
            val quarter = (chart.height - 2 * margin) / 4f
            for ((action, dy) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to quarter, MotionEvent.ACTION_UP to quarter)) {
                // Down time, event time and meta state are all 0. The events go straight to the
                // chart's dispatch, not through the window.
                chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y + dy, 0))
            }
            Phone.drain()
        }
        drag(editor.findViewById(R.id.editCurveChart))
        // Only the third of the five gains changes.
        assertGains(listOf(3f, 3f, 0f, 3f, 3f), Phone.earbuds.lastEQPayload)

        editor.findViewById<EditText>(R.id.etProfileName).setText("Warm")
        // The new name is stored as it is typed, before the editor closes.
        assertEquals(listOf("Warm", "Empty"), storedPresets().map { it.name })
        close(screen)
        assertTrue(Phone.earbuds.isLastEQSavedToFw)
        assertGains(listOf(3f, 3f, 0f, 3f, 3f), Phone.earbuds.lastEQPayload)

        // A preset with no points has nothing to drag.
        list.click(1, R.id.btnEdit)
        drag(Phone.openNext(EqCurveActivity::class.java).get().findViewById(R.id.editCurveChart))
        // Dragging on an empty preset leaves its band list empty.
        assertEquals(listOf<BandInfo>(), storedPresets()[1].allBandInfo)
    }

    @Test
    fun keepOnePresetAndCopyNames() {
        val list = openPresets(startWith(preset("X", 2001, 0f)))
        list.click(0, R.id.btnDelete)
        // Deleting the only preset is refused with a dialog.
        assertEquals("Sorry, we need to keep at least one preset.", latestDialogMessage())
        list.click(0, R.id.btnCopy)
        list.click(0, R.id.btnCopy)
        // A copy takes the source's name plus " - Copy", and the second copy adds " (2)".
        assertEquals(listOf("X", "X - Copy", "X - Copy (2)"), storedPresets().map { it.name })
    }

    @Test
    fun favouriteLimit() {
        // Ten favourites, F1 to F10 at categories 2001 to 2010, fill the limit.
        val others = (1..10).map { preset("F$it", 2000 + it, 0f, favourite = true) }
        // The last, selected, is off-screen.
        val list = openPresets(startWith(preset("P", 2000, 0f), *others.toTypedArray(), selected = 2010))
        fun favourites() = storedPresets().filter { it.isFavorite }.map { it.name }
        list.click(0, R.id.btnFavorite)
        // An eleventh favourite is refused, and the stored favourites stay as they were.
        assertEquals("Sorry, you can only favorite 10 presets.", latestDialogMessage())
        assertEquals(others.map { it.name }, favourites())
        // Unfavouriting F1 frees a place, so P can then be favourited.
        list.click(1, R.id.btnFavorite)
        list.click(0, R.id.btnFavorite)
        assertEquals(listOf("P") + others.drop(1).map { it.name }, favourites())
        // Tapping P selects it, although the selected preset, 2010, started off-screen.
        list.click(0, R.id.container)
        assertEquals(2000, Phone.stored().equalizerConfigs.selectedCategory)
    }
}
