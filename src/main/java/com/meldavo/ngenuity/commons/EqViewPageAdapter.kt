/*
 * Binds each band profile to an inflated item showing its name, a heart when it is a favorite and
 * a curve chart of its band values, and highlights the item whose category equals
 * selectedCategoryId. While binding, the adapter remembers the highlighted holder in
 * previousHolder. updateSelected later moves the highlight from that holder to a new one, stores
 * the new category and sends it to the device when the device profile holds a different selection.
 * Item taps open the preset screen only while clickable is true. The pre-draw flag is only stored
 * and reported for callers.
 */
package com.meldavo.ngenuity.commons

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.meldavo.ngenuity.R
import com.meldavo.ngenuity.activities.EqualizerPresetActivity
import com.meldavo.ngenuity.devices.HyperXCenter
import com.meldavo.ngenuity.models.BandProfile
import com.meldavo.ngenuity.models.DefaultCloudMixBuds

class EqViewPageAdapter(val context: Context, private val bandProfiles: List<BandProfile>,
                        private var selectedCategoryId: Int)
    : RecyclerView.Adapter<EqSwipeHolder>() {

    private var doOnPreDrawDone = false
    /**
     * Set on every bind of a matching item, so after recycling it holds the last bound holder for
     * the selected category; updateSelected does nothing while it is null.
     */
    internal var previousHolder: EqSwipeHolder?= null
    private var locker: Locker = Locker()
    private var clickable = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EqSwipeHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_eq_item, parent, false)
        return EqSwipeHolder(view)
    }

    override fun onBindViewHolder(holder: EqSwipeHolder, position: Int) {
        val bandProfile = bandProfiles[position]

        holder.tvProfileName.text = bandProfile.name
        holder.categoryId = bandProfile.bandCategory
        holder.ivHeart.visibility = if(bandProfile.isFavorite) View.VISIBLE else View.GONE
        holder.container.setOnClickListener {
            // Read when the tap happens, not at bind time, so setClickable also affects items
            // already on screen.
            if(clickable) {
                context.startActivity(
                    Intent(
                        context,
                        EqualizerPresetActivity::class.java
                    )
                )
            }
        }

        // A null or empty band list hides the chart area instead of drawing an empty chart.
        if(bandProfile.allBandInfo != null && bandProfile.allBandInfo!!.size>0) {
            holder.curveChartLayout.visibility = View.VISIBLE
            val chartValues = DefaultCloudMixBuds.convertChartValues(bandProfile.allBandInfo!!)
            holder.curveChart.setBordersEnable(false, 22)
                .setCurveInfo(true, context.getColor(R.color.colorCurvePathIcon), 8f)
                .setFillInfo(false, context.getColor(R.color.colorCurvePathIcon)).build(chartValues)
        } else{
            holder.curveChartLayout.visibility = View.GONE
        }

        // Both branches set a background so a recycled view never keeps a highlight from its
        // previous item.
        if(bandProfile.bandCategory == selectedCategoryId) {
            holder.container.setBackgroundResource(R.drawable.style_eq_item_border)
            previousHolder = holder
        } else{
            holder.container.setBackgroundResource(R.drawable.style_main_radius_border)
        }

    }

    override fun getItemCount(): Int {
        return bandProfiles.size
    }

    fun updateSelected(currentHolder: EqSwipeHolder?) {
        // The lock makes overlapping calls run one at a time, so the two holders and
        // selectedCategoryId change together.
        locker.withLock {
            // Skips a null holder, a holder without a category, a category that is already
            // selected, and the case where no holder was highlighted yet.
            if(currentHolder?.categoryId != null && currentHolder.categoryId != selectedCategoryId
                && previousHolder != null) {
                currentHolder.container.setBackgroundResource(R.drawable.style_eq_item_border)
                previousHolder!!.container.setBackgroundResource(R.drawable.style_main_radius_border)
                previousHolder = currentHolder
                selectedCategoryId = currentHolder.categoryId!!

                val equalizer = HyperXCenter.instance.getDeviceProfile()?.equalizerConfigs
                // The index is sent only when a device profile exists and its stored selection
                // differs, so reselecting the device's current category sends nothing.
                if(equalizer != null && selectedCategoryId != equalizer.selectedCategory) {
                    HyperXCenter.instance.sendEqSelectIndex(equalizer.enableOnOff, selectedCategoryId)
                }
                Log.i(EqViewPageAdapter::class.qualifiedName, "OnPageChangeCallback categoryId = $selectedCategoryId" )
            }
        }
    }

    fun isDoOnPreDrawCompleted(): Boolean {
        return this.doOnPreDrawDone
    }

    fun doOnPreDrawCompleted() {
        this.doOnPreDrawDone = true
    }

    fun setClickable(clickable: Boolean) {
        this.clickable = clickable
    }
}
