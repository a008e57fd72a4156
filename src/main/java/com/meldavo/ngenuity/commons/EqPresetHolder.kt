/*
 * A RecyclerView row holder for an equalizer preset. It looks up the row's views once, then sends
 * taps on the row body and on its edit, copy, delete and favorite buttons to optional callbacks
 * that receive this holder. The owner assigns the callbacks and the profile after construction,
 * and can change the row background.
 */
package com.meldavo.ngenuity.commons

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.meldavo.ngenuity.R
import com.meldavo.ngenuity.commons.curvechart.EditCurveLineChart
import com.meldavo.ngenuity.models.BandProfile

class EqPresetHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val ivHeart: LinearLayout = itemView.findViewById(R.id.ivHeart)
    var tvProfileName: TextView = itemView.findViewById(R.id.tvProfileName)
    private val container: ConstraintLayout = itemView.findViewById(R.id.container)
    private val btnEdit: LinearLayout = itemView.findViewById(R.id.btnEdit)
    private val btnCopy: LinearLayout = itemView.findViewById(R.id.btnCopy)
    private val btnDelete: LinearLayout = itemView.findViewById(R.id.btnDelete)
    private val btnFavorite: LinearLayout = itemView.findViewById(R.id.btnFavorite)
    /**
     * Reading this before the owner assigns it throws, because it is lateinit.
     */
    lateinit var profile: BandProfile
    var curveChart: EditCurveLineChart = itemView.findViewById(R.id.curveChart)
    var curveChartLayout: ConstraintLayout = itemView.findViewById(R.id.curveChartLayout)

    /**
     * While a callback is null, taps on its view do nothing.
     */
    var onContainerClick: ((RecyclerView.ViewHolder) -> Unit)? = null
    var onEditClick: ((RecyclerView.ViewHolder) -> Unit)? = null
    var onCopyClick: ((RecyclerView.ViewHolder) -> Unit)? = null
    var onDeleteClick: ((RecyclerView.ViewHolder) -> Unit)? = null
    var onFavoriteClick: ((RecyclerView.ViewHolder) -> Unit)? = null

    init {
        container.setOnClickListener {
            onContainerClick?.invoke(this)
        }

        btnEdit.setOnClickListener {
            onEditClick?.let {
                // The item view's scroll is reset to 0,0 before the callback runs, and only when a
                // callback is set. A tap on the row body leaves the scroll as it is.
                itemView.scrollTo(0,0)
                it(this)
            }
        }

        btnCopy.setOnClickListener {
            onCopyClick?.let {
                itemView.scrollTo(0,0)
                it(this)
            }
        }

        btnDelete.setOnClickListener {
            onDeleteClick?.let {
                itemView.scrollTo(0,0)
                it(this)
            }
        }

        btnFavorite.setOnClickListener {
            onFavoriteClick?.let {
                itemView.scrollTo(0,0)
                it(this)
            }
        }
    }

    /**
     * Takes a drawable resource id and applies it to the inner container, not the whole item view.
     */
    fun updateBackground(backgroundRes: Int) {
        container.setBackgroundResource(backgroundRes)
    }
}
