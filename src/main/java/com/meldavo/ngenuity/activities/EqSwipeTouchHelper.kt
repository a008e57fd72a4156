/*
 * Turns horizontal swipes on a RecyclerView row into scrolling of the row's own view, so the row
 * slides open to a left limit instead of being dismissed. onChildDraw follows the finger from a
 * base scrollX taken when dX is 0. On release it rescales the row while ItemTouchHelper animates
 * dX back to 0, and clearView finally snaps positions close to 0 or to the left limit.
 */
package com.meldavo.ngenuity.activities

import android.content.Context
import android.graphics.Canvas
import android.util.Log

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.meldavo.ngenuity.commons.toPixel

class EqSwipeTouchHelper (val context: Context): ItemTouchHelper.Callback() {
    /**
     * Positive scrollX shifts content left, so leftLimitScrollX is the open position and the
     * negative right limit allows only a small overshoot.
     */
    private val leftLimitScrollX  = 150.toPixel(context)
    private val rightLimitScrollX = (-50).toPixel(context)
    private var currentScrollX = 0
    /**
     * Set at gesture start so the release snapshot is taken once, on the first inactive frame.
     */
    private var firstInActive = false
    private var currentScrollXWhenInActive = 0
    private var initXWhenInActive = 0.0f

    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Int {
        val swipeFlags = ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT

        // No drag flags, so rows can be swiped but not reordered.
        return makeMovementFlags(0, swipeFlags)
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    /**
     * Skips super, so scrollTo replaces the default translation of the row.
     */
    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            if (dX == 0.0f) {
                currentScrollX = viewHolder.itemView.scrollX
                firstInActive = true
            }

            if (isCurrentlyActive) {
                var scrollOffset = currentScrollX + (-dX).toInt()
                // Clamp the offset between the right and left scroll limits
                scrollOffset = if (scrollOffset > leftLimitScrollX) leftLimitScrollX else if (scrollOffset < rightLimitScrollX) rightLimitScrollX  else scrollOffset
                viewHolder.itemView.scrollTo(scrollOffset, 0)

                Log.d(this::class.qualifiedName, "scrollOffset = $scrollOffset")
            } else {
                if (firstInActive) {
                    firstInActive = false
                    currentScrollXWhenInActive = viewHolder.itemView.scrollX
                    initXWhenInActive = dX
                    Log.d(this::class.qualifiedName, "currentScrollXWhenInActive = $currentScrollXWhenInActive, initXWhenInActive = $initXWhenInActive")
                }

                if (currentScrollXWhenInActive != leftLimitScrollX &&
                    currentScrollXWhenInActive != rightLimitScrollX
                ) {
                    if (initXWhenInActive <= 0.0f && currentScrollXWhenInActive > 0) {
                        // As dX runs from initXWhenInActive to 0, nextX moves from the released
                        // scrollX to leftLimitScrollX; e.g. released at 90 with dX -90 and a limit
                        // of 300, dX -45 gives position 105 and nextX 195.
                        val position = ((1 - dX /initXWhenInActive) * (leftLimitScrollX - currentScrollXWhenInActive)).toInt()
                        val nextX =  currentScrollXWhenInActive + position
                        Log.d(this::class.qualifiedName, "nextX = $nextX, position = $position, currentScrollXWhenInActive = $currentScrollXWhenInActive  dX = $dX, initXWhenInActive = $initXWhenInActive,")
                        viewHolder.itemView.scrollTo(nextX, 0)
                    } else {
                        // Shrinks the released scrollX by the remaining share of dX, closing the
                        // row to 0; e.g. 60 released at dX -120 gives 15 at dX -30.
                        val x = (currentScrollXWhenInActive * dX / initXWhenInActive).toInt()
                        viewHolder.itemView.scrollTo(x, 0)
                        Log.d(this::class.qualifiedName, "currentScrollXWhenInActive = $currentScrollXWhenInActive, dX = $dX, initXWhenInActive = $initXWhenInActive, x = $x")
                    }
                }
            }
        }
    }

    /**
     * Positions within 5 of leftLimitScrollX or past it snap to the limit, and positions from 1 to
     * 4 snap to 0; e.g. with a limit of 300, 297 becomes 300 and 3 becomes 0.
     */
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)

        if (viewHolder.itemView.scrollX <= leftLimitScrollX
            && !(leftLimitScrollX - 5 <= viewHolder.itemView.scrollX && viewHolder.itemView.scrollX <= leftLimitScrollX)
        ) {
            if (1 <= viewHolder.itemView.scrollX && viewHolder.itemView.scrollX < 5) {
                viewHolder.itemView.scrollTo(0, 0)
            }
        } else {
            viewHolder.itemView.scrollTo(leftLimitScrollX, 0)
        }
    }

    /**
     * An unreachable fling velocity and swipe fraction keep ItemTouchHelper from completing a
     * swipe, so onSwiped is not reached and each release animates dX back to 0, which drives the
     * inactive branch of onChildDraw.
     */
    override fun getSwipeEscapeVelocity(defaultValue: Float): Float {
        return Int.MAX_VALUE.toFloat()
    }

    override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float {
        return 1f * Int.MAX_VALUE
    }
}
