/*
 * Shows a mutable list of equalizer band profiles as rows with a name, a favorite heart and a
 * curve chart, and highlights the one row whose bandCategory equals selectedCategoryId. A row
 * click goes through updateSelected, which moves the highlight inside locker.withLock and sends a
 * select command to HyperXCenter only when the device's stored category differs. The copy, delete
 * and favorite handlers change bandProfiles in place and then pass the whole list to
 * HyperXCenter.instance.updateEqPreset. context is captured in onCreateViewHolder, so rows must be
 * created before any bind reads it.
 */
package com.meldavo.ngenuity.commons

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.meldavo.ngenuity.R
import com.meldavo.ngenuity.activities.EqCurveActivity
import com.meldavo.ngenuity.activities.EqCurveTypes
import com.meldavo.ngenuity.devices.HyperXCenter
import com.meldavo.ngenuity.models.BandProfile
import com.meldavo.ngenuity.models.DefaultCloudMixBuds

class EqRecyclerViewAdapter(
    private val bandProfiles: MutableList<BandProfile>,
    private var selectedCategoryId: Int
) : RecyclerView.Adapter<EqPresetHolder>() {

    /**
     * Set only while binding a row whose category equals selectedCategoryId; null while the
     * selected row has not been bound, e.g. when it is off-screen.
     */
    private var currentSelectedHolder: EqPresetHolder? = null
    /**
     * Assigned from the parent in onCreateViewHolder; color lookups and every click handler below
     * depend on it being initialized.
     */
    private lateinit var context: Context
    private var locker = Locker()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EqPresetHolder {
        this.context = parent.context
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_eq_preset_item, parent, false)
        return EqPresetHolder(itemView)
    }

    override fun getItemCount(): Int = bandProfiles.size

    /**
     * Appends " - Copy" and, on a name clash, recurses with a counter until no profile has that
     * name. For "Rock" with "Rock - Copy" taken, count 1 gives "Rock - Copy (2)", and if that is
     * taken too, count 2 gives "Rock - Copy (3)"; "(1)" is never produced.
     */
    private fun copyProfileName(name: String, count: Int = 0): String{
        val newCount = count + 1
        val proposedName = name.plus(" - Copy").let {
            if (count > 0) "$it ($newCount)" else it
        }

        // Each attempt scans the whole list, so the cost grows with list size times the number of
        // clashes.
        bandProfiles.forEach {
            if (it.name == proposedName) {
                return copyProfileName(name, newCount)
            }
        }

        return proposedName
    }

    @SuppressLint("ResourceAsColor")
    override fun onBindViewHolder(holder: EqPresetHolder, position: Int) {

        // Handlers below capture this bind's currentProfile; those that index by
        // it.adapterPosition read the list as it is at click time instead.
        val currentProfile = bandProfiles[position]
        holder.tvProfileName.text = currentProfile.name
        holder.profile = currentProfile
        holder.ivHeart.visibility = when(currentProfile.isFavorite) {
            true -> View.VISIBLE
            false -> View.GONE
        }

        val bandList = currentProfile.allBandInfo

        // isNullOrEmpty covers both a missing and an empty band list, which is what makes the !!
        // on bandList hold in the false branch.
        when(bandList.isNullOrEmpty()) {
            false -> {
                holder.curveChartLayout.visibility = View.VISIBLE
                val dataList = DefaultCloudMixBuds.convertChartValues(bandList!!)
                holder.curveChart.setBordersEnable(false, marginWidth = 22)
                    .setCurveInfo(
                        enable = true,
                        color = context.getColor(R.color.colorCurvePathIcon),
                        size = 8F
                    )
                    .setFillInfo(
                        enable = false,
                        color = context.getColor(R.color.colorCurvePathIcon)
                    )
                    .build(dataList)

            }
            true -> {
                holder.curveChartLayout.visibility = View.GONE
            }
        }

        // All handlers are reassigned on every bind because a recycled holder may now show a
        // different profile.
        holder.onContainerClick = {
            updateSelected(holder)
        }

        holder.onEditClick = {
            val intent = Intent(context, EqCurveActivity::class.java)
            intent.putExtra(EqCurveActivity.ARGS_ACTION_TYPE, EqCurveTypes.Edit)
            intent.putExtra(EqCurveActivity.ARGS_CATEGORY, bandProfiles[it.adapterPosition].bandCategory)
            context.startActivity(intent)
        }

        // A copy is made only when the device profile exposes equalizerConfigs; the checker's
        // callback appends a profile with a new category and saves the list, while the clicked row
        // is refreshed either way.
        holder.onCopyClick = {
            val deviceProfile = HyperXCenter.instance.getDeviceProfile()
            if (deviceProfile?.equalizerConfigs != null) {
                EqPresetChecker(context) {
                    val category = DefaultCloudMixBuds.getNewCategory()
                    bandProfiles.add(
                        BandProfile(
                            copyProfileName(currentProfile.name),
                            category,
                            currentProfile.allBandInfo,
                            currentProfile.isFavorite
                        )
                    )
                    HyperXCenter.instance.updateEqPreset(bandProfiles)

                }.addEqPreset()
            }
            notifyItemChanged(it.adapterPosition)
        }

        // Deletion is refused at one profile, so index 0 always exists as the fallback selection
        // below.
        holder.onDeleteClick = {
            if(bandProfiles.size > 1) {
                bandProfiles.removeAt(it.adapterPosition)
                // When the deleted profile was the selected one, selection falls back to the first
                // remaining profile and that category is saved with the list; otherwise only the
                // list is saved.
                when (isCurrentHolderSelected(currentProfile)) {
                    true -> {
                        selectedCategoryId = bandProfiles[0].bandCategory
                        HyperXCenter.instance.updateEqPreset(bandProfiles, selectedCategoryId)
                    }
                    else -> {
                        HyperXCenter.instance.updateEqPreset(bandProfiles)
                    }
                }
                notifyItemRemoved(it.adapterPosition)
                // Rebinding row 0 lets it pick up the selected border when the selection has
                // fallen back to it.
                notifyItemChanged(0, bandProfiles.size)
            } else {
                AlertDialog.Builder(context)
                    .setTitle("Oops...")
                    .setMessage("Sorry, we need to keep at least one preset.")
                    .setPositiveButton("OK", null)
                    .show()
            }
        }

        // The favorite state is read before the checker runs, and the callback stores its
        // negation, saves the list and redraws the row.
        holder.onFavoriteClick = {
            val isNowFavorite = bandProfiles[it.adapterPosition].isFavorite
            EqPresetChecker(context, isNowFavorite) {
                bandProfiles[it.adapterPosition].isFavorite = !isNowFavorite
                HyperXCenter.instance.updateEqPreset(bandProfiles)
                notifyItemChanged(it.adapterPosition)
            }.addEqPreset()
        }

        // The border is chosen on every bind from the category match; remembering the selected
        // holder lets updateSelected clear its border on the next click.
        holder.run {
            if (isCurrentHolderSelected(currentProfile)) {
                updateBackground(R.drawable.style_eq_item_border)
                currentSelectedHolder = holder
            } else {
                updateBackground(R.drawable.style_main_radius_border)
            }
        }
    }

    /**
     * Does nothing when the clicked row is already selected. Example: selectedCategoryId is 2, the
     * device reports 2, and a row of category 5 is clicked; the borders swap, selectedCategoryId
     * becomes 5, and sendEqSelectIndex(enableOnOff, 5) is sent.
     */
    private fun updateSelected(selectedHolder: EqPresetHolder) {
        //Check lock status before update
        locker.withLock {
            //Check if it is not the selected one
            if (selectedHolder.profile.bandCategory != selectedCategoryId) {
                //Update visual items
                selectedHolder.updateBackground(R.drawable.style_eq_item_border)
                // Null-safe because the selected row may not have been bound yet.
                currentSelectedHolder?.updateBackground(R.drawable.style_main_radius_border)
                //Update selected profile
                currentSelectedHolder = selectedHolder
                selectedCategoryId = selectedHolder.profile.bandCategory
                //Get current category
                val deviceProfile = HyperXCenter.instance.getDeviceProfile()
                val eqConfig = deviceProfile?.equalizerConfigs

                //Check if current category is the current selected category
                if (eqConfig != null && selectedCategoryId != eqConfig.selectedCategory) {
                    //Send packet to change the eq profile category
                    HyperXCenter.instance.sendEqSelectIndex(
                        eqConfig.enableOnOff,
                        selectedCategoryId
                    )
                }
                Log.i(
                    this::class.qualifiedName,
                    "OnPageChangeCallback categoryId = $selectedCategoryId"
                )
            }
        }
    }

    /**
     * Selection is matched by category rather than position, so it still holds after rows shift on
     * delete.
     */
    private fun isCurrentHolderSelected(profile: BandProfile): Boolean {
        return profile.bandCategory == selectedCategoryId
    }
}
