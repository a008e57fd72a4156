/*
 * Holds one preset row's heart icon, name label, container and curve chart views, each looked up
 * by id once when the holder is created, plus a nullable categoryId that stays null until it is
 * assigned.
 */
package com.meldavo.ngenuity.commons

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.meldavo.ngenuity.R
import com.meldavo.ngenuity.commons.curvechart.EditCurveLineChart

class EqSwipeHolder(itemView: View): RecyclerView.ViewHolder(itemView){
    var categoryId: Int? = null
    val ivHeart: ImageView = itemView.findViewById(R.id.ivHeart)
    var tvProfileName: TextView = itemView.findViewById(R.id.tvProfileName)
    var container: ConstraintLayout = itemView.findViewById(R.id.container)
    var curveChart: EditCurveLineChart = itemView.findViewById(R.id.curveChart)
    var curveChartLayout: ConstraintLayout = itemView.findViewById(R.id.curveChartLayout)
}
