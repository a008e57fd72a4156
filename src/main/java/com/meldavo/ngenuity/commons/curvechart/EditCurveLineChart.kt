/*
 * A custom Android view that draws a list of percentage values as a smooth curve, with an optional
 * grid, a filled area and point dots, and lets the user drag a point up or down to change its
 * value. build() supplies the points. onMeasure sizes the chart area inside the margin and lays
 * out the grid. onDraw turns each percentage into pixel coordinates and draws the grid, then the
 * curve and fill, then the dots. setPointDraggable installs touch handling: a press picks the
 * nearest point by x, moves shift its percentage by the vertical movement, and release clears the
 * selection and calls the callback.
 */
package com.meldavo.ngenuity.commons.curvechart

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.meldavo.ngenuity.R

class EditCurveLineChart : View {
    /**
     * Points in left-to-right order. Dragging clamps percentages to 0..1. build() stores the
     * caller's list itself, and getChartValue returns this same list.
     */
    private var currentCurvePoints = arrayListOf<CurvePointInfo>()
    /**
     * State shared by the measure, draw and touch code. chartHeight and chartWidth are the
     * drawable area inside the margin and are only set in onMeasure.
     */
    private var config: ChartConfig

    /**
     * Receives the pixel spacing between vertical grid lines, once, the first time the grid is
     * laid out; notifyBorderReady guards the repeat.
     */
    var onBorderIntervalWidthInit: ((Float) -> Unit)? = null

    /**
     * Created on the first touch from the sizes measured at that moment. Later remeasures do not
     * update it.
     */
    private lateinit var dragInfo: ChartDraggableInfo

    /**
     * Defaults: borders and dots off, curve stroke 8 px and fill both on, colours from resources.
     * context!! throws if the context is null.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        config = ChartConfig(
            0F,
            0F,
            BordersConfig(
                false,
                0,
                ArrayList(),
                false
            ),
            PointsConfig(false, 0F),
            CurveLineConfig(
                true,
                Paint().apply {
                    color = context!!.getColor(R.color.colorCurvePath)
                    style = Paint.Style.STROKE
                    strokeWidth = 8f
                }
            ),
            CurveLineConfig(
                true,
                Paint().apply {
                    color = context!!.getColor(R.color.colorCurveFill)
                    style = Paint.Style.FILL
                    strokeWidth = 0f
                }
            )
        )
    }

    override fun onDraw(canvas: Canvas?) {
        // With no points nothing is drawn, which also keeps getCurveCoordinates from dividing by
        // size - 1 on an empty list.
        if (currentCurvePoints.size > 0) {
            super.onDraw(canvas)

            if (config.borderInfo.enable) {
                drawBorders(canvas)
            }

            // Coordinates are recomputed on every frame, so percentage changes from dragging show
            // on the next invalidate.
            val chartCoordinates =
                getCurveCoordinates(
                    config.chartHeight,
                    config.chartWidth,
                    config.borderInfo.margin
                )

            // Path Curve
            drawCurveLine(canvas,config.borderInfo.margin, chartCoordinates)

            // Dots are drawn after the curve and fill so they sit on top.
            if (config.pointInfo.enable) {
                drawPoints(canvas, chartCoordinates)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // The margin is removed on both sides; for example, 500 px tall with a margin of 20 gives
        // chartHeight 460.
        config.chartHeight = (measuredHeight - config.borderInfo.margin * 2).toFloat()
        config.chartWidth = (measuredWidth - config.borderInfo.margin * 2).toFloat()

        // The grid uses the point count at measure time. build() only invalidates, so the grid is
        // not rebuilt until the next measure.
        if (config.borderInfo.enable) {
            initBorderLayout(config.chartHeight, config.chartWidth)
        }
    }

    private fun getCurveCoordinates(
        maxHeight: Float,
        chartWidth: Float,
        chartBorderMargin: Int
    ): ArrayList<Point> {
        // Points are evenly spaced. With width 400 and 5 points the interval is 100, so point 2
        // sits at margin + 200.
        val intervalWidth = chartWidth / (currentCurvePoints.size - 1)
        val chartCoordinates = arrayListOf<Point>()

        val chartPoints = currentCurvePoints
        // y is inverted so that 1 is at the top edge (margin) and 0 at the bottom (margin +
        // height). For example, with height 460, margin 20 and 0.25: (1 - 0.25) * 460 + 20 = 365.
        chartPoints.forEachIndexed { index, curvePointInfo ->
            chartCoordinates.add(
                Point(
                    (index * intervalWidth + chartBorderMargin).toInt(),
                    ((1 - curvePointInfo.percentage) * maxHeight + chartBorderMargin).toInt()
                )
            )
        }
        return chartCoordinates
    }

    private fun initBorderLayout(maxHeight: Float, chartWidth: Float) {
        val distanceMarginWidth = config.borderInfo.margin.toFloat()

        // One vertical line per point, at the same x that getCurveCoordinates gives that point.
        val verticalLinesNumber = currentCurvePoints.size - 1
        val verticalIntervalWidth = chartWidth / verticalLinesNumber

        config.borderInfo.borderCoordinates = arrayListOf<BorderCoordinate>()
        // Vertical lines
        for (i in 0..verticalLinesNumber) {
            // Each vertical line runs from the top margin to measuredHeight minus the margin,
            // covering the whole chart height.
            val xCoordinate = distanceMarginWidth + (i * verticalIntervalWidth)
            config.borderInfo.borderCoordinates
                .add(
                    BorderCoordinate(
                        startX = xCoordinate, startY = distanceMarginWidth,
                        stopX = xCoordinate, stopY = (measuredHeight - distanceMarginWidth)
                    )
                )
        }

        // Horizontal lines
        val horizontalIntervalWidth = (maxHeight / 2)
        // Three horizontal lines at the top, the middle and the bottom of the chart area: margin,
        // margin + h/2 and margin + h.
        for (i in 0..2) {
            val yCoordinate = distanceMarginWidth + (i * horizontalIntervalWidth)
            config.borderInfo.borderCoordinates
                .add(
                    BorderCoordinate(
                        startX = distanceMarginWidth, startY = yCoordinate,
                        stopX = measuredWidth - distanceMarginWidth, stopY = yCoordinate
                    )
                )
        }
        // onMeasure can run many times, but the listener hears about the interval only once.
        if(!config.borderInfo.notifyBorderReady) {
            onBorderIntervalWidthInit?.invoke(verticalIntervalWidth)
            config.borderInfo.notifyBorderReady = true
        }
    }

    private fun drawBorders(canvas: Canvas?) {
        // Does nothing until initBorderLayout has filled the coordinates during a measure with
        // borders enabled.
        if(config.borderInfo.borderCoordinates.size > 0) {
            val borderPaint = Paint().apply {
                style = Paint.Style.STROKE
                isAntiAlias = true
                strokeWidth = 2f
                color = context.getColor(R.color.colorCurveBorder)
            }
            config.borderInfo.borderCoordinates.forEach {
                canvas!!.drawLine(it.startX, it.startY, it.stopX, it.stopY, borderPaint)
            }
        }
    }

    /**
     * Builds one path of cubic segments through the points. For each segment, both control points
     * sit at the horizontal midpoint, one at each end's height, so the curve is flat at every
     * point. The stroke is drawn before the closing lines are added, so those edges are never
     * stroked; the fill is drawn afterwards, over the stroke.
     */
    private fun drawCurveLine(canvas: Canvas?,chartBorderMargin: Int, chartCoordinates: ArrayList<Point>){
        if(chartCoordinates.size > 0) {
            val path = Path()
            // The fill's baseline is the vertical middle of the chart (percentage 0.5), not the
            // bottom. Parts of the curve above it fill down and parts below fill up.
            val chartHeightMiddle = config.chartHeight / 2
            chartCoordinates.forEachIndexed { index, point ->
                if (index == chartCoordinates.lastIndex) {
                    if (config.curveLineInfo.enable) {
                        canvas?.drawPath(path, config.curveLineInfo.paintPath)
                    }
                    if (config.fillLineInfo.enable) {
                        // Closes the shape: from the last point to the baseline, across to the
                        // first point's x, then back up to the first point.
                        path.apply {
                            //fillpath
                            lineTo(
                                point.x.toFloat(),
                                chartHeightMiddle + chartBorderMargin.toFloat()
                            )
                            lineTo(
                                chartCoordinates[0].x.toFloat(),
                                chartHeightMiddle + chartBorderMargin.toFloat()
                            )
                            lineTo(
                                chartCoordinates[0].x.toFloat(),
                                chartCoordinates[0].y.toFloat()
                            )
                        }
                        canvas?.drawPath(path, config.fillLineInfo.paintPath)
                    }
                } else {
                    val cur = point
                    val next = chartCoordinates[index + 1]
                    // The path starts only once, at the first point. Each later segment continues
                    // from where the previous cubicTo ended.
                    if (index == 0) {
                        path.apply { this.moveTo(cur.x.toFloat(), cur.y.toFloat()) }
                    }
                    // For example, cur (20,100) and next (120,300) give control points (70,100)
                    // and (70,300).
                    val controlPoint1 = Point((cur.x + next.x) / 2, cur.y)
                    val controlPoint2 = Point((cur.x + next.x) / 2, next.y)
                    path.apply {
                        cubicTo(
                            controlPoint1.x.toFloat(),
                            controlPoint1.y.toFloat(),
                            controlPoint2.x.toFloat(),
                            controlPoint2.y.toFloat(),
                            next.x.toFloat(),
                            next.y.toFloat()
                        )
                    }
                }
            }
        }
    }

    private fun drawPoints(canvas: Canvas?, chartCoordinates: ArrayList<Point>) {
        val pointPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = Color.WHITE
        }
        chartCoordinates.forEach {
            canvas?.drawCircle(
                it.x.toFloat(),
                it.y.toFloat(),
                config.pointInfo.radiusSize,
                pointPaint
            )
        }

        // dragInfo exists only after the first touch. The selected point gets a larger circle, 2.5
        // times the radius, drawn over its white dot.
        if (this::dragInfo.isInitialized && dragInfo.selectedIndex != null) {
            val draggablePoint = chartCoordinates[dragInfo.selectedIndex!!]
            pointPaint.apply {
                color = context.getColor(R.color.colorCurveFill)
            }
            canvas?.drawCircle(
                draggablePoint.x.toFloat(),
                draggablePoint.y.toFloat(),
                config.pointInfo.radiusSize * 2.5f,
                pointPaint
            )
        }
    }

    /**
     * An empty list is ignored and the old points stay. Because the list is kept by reference,
     * dragging changes the caller's list too.
     */
    fun build(chartValues: ArrayList<CurvePointInfo>):EditCurveLineChart{
        if(chartValues.size > 0){
            currentCurvePoints = chartValues
            invalidate()
        }
        return this
    }

    /**
     * The margin is in pixels. It takes effect at the next onMeasure, where the chart size and
     * grid are computed.
     */
    fun setBordersEnable(enable: Boolean, marginWidth: Int): EditCurveLineChart{
        config.borderInfo.enable = enable
        config.borderInfo.margin = marginWidth
        return this
    }

    fun setPointEnable(enable: Boolean, size: Float): EditCurveLineChart{
        config.pointInfo.enable = enable
        config.pointInfo.radiusSize = size
        return this
    }

    /**
     * Colour and width are applied only when enabling; disabling leaves the paint unchanged.
     */
    fun setCurveInfo(enable: Boolean, color: Int, size: Float): EditCurveLineChart{
        config.curveLineInfo.enable = enable
        if(enable) {
            config.curveLineInfo.paintPath.color = color
            config.curveLineInfo.paintPath.strokeWidth = size
        }
        return this
    }

    fun setFillInfo(enable: Boolean, color: Int): EditCurveLineChart{
        config.fillLineInfo.enable = enable
        if(enable) {
            config.fillLineInfo.paintPath.color = color
        }
        return this
    }

    // drag
    @SuppressLint("ClickableViewAccessibility")
    fun setPointDraggable(callback: (() -> Unit)): EditCurveLineChart {

        // Once there are points, every event is consumed (returns true), so nothing else under the
        // view receives these touches.
        setOnTouchListener { _, motionEvent ->
            // Nothing to drag before build() has given points.
            if (currentCurvePoints.isEmpty()) return@setOnTouchListener false
            if (!this::dragInfo.isInitialized) {

                // Uses the same spacing formula as getCurveCoordinates, so touch x and drawn
                // points line up while the size is unchanged.
                val intervalWidth = config.chartWidth / (currentCurvePoints.size - 1)
                dragInfo = ChartDraggableInfo(
                    intervalWidth,
                    config.chartWidth,
                    config.chartHeight,
                    config.borderInfo.margin,
                    null,
                    null
                )
            }
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> actionDown(motionEvent)
                MotionEvent.ACTION_MOVE -> actionMove(motionEvent)
                // The callback runs after release; by then the new percentages are already in
                // currentCurvePoints.
                MotionEvent.ACTION_UP -> {
                    actionUp()
                    callback.invoke()
                }
            }
            true
        }
        return this
    }

    private fun actionDown(motionEvent: MotionEvent) {

        val x = motionEvent.x
        // x below the margin selects the first point, and x above maxWidth (which is chartWidth)
        // selects the last.
        if (x < dragInfo.margin) {
            dragInfo.selectedIndex = 0
        } else if (x > dragInfo.maxWidth) {
            dragInfo.selectedIndex = (currentCurvePoints.lastIndex)
        } else {
            // Rounds to the nearest point, measured from the margin where the first point sits.
            // With a 100 px interval and no margin, x=250 selects 2 and x=260 selects 3.
            var selectedIndex = ((x - dragInfo.margin) / dragInfo.intervalWidth).toInt()
            if (((x - dragInfo.margin) % dragInfo.intervalWidth) > dragInfo.intervalWidth / 2) {
                selectedIndex += 1
            }
            dragInfo.selectedIndex = selectedIndex
        }
        // Stored as the reference point for the first move.
        dragInfo.touchPosition = Position(motionEvent.x, motionEvent.y)
    }


    private fun actionMove(motionEvent: MotionEvent) {
        val y = motionEvent.y
        // The delta is measured from the previous event, not from the press, because movePoint
        // resets touchPosition on every step. Moving down gives a positive delta.
        val touchPosition: Position = dragInfo.touchPosition!!
        val deltaY = y - touchPosition.Y

        movePoint(deltaY, motionEvent)
    }


    private fun movePoint(moveY: Float, motionEvent: MotionEvent) {
        val index = dragInfo.selectedIndex!!

        // The delta is subtracted because screen y grows downward. Moving 46 px down on a 460 px
        // chart lowers the value by 0.1, and the result is clamped to 0..1.
        var percentage = currentCurvePoints[index].percentage  - (moveY/ dragInfo.maxHeight)
        if(percentage > 1)
            percentage = 1f
        else if(percentage < 0)
            percentage = 0f

        // A new object keeps frequency and qValue, so only the percentage changes.
        currentCurvePoints[index] =
            CurvePointInfo(
                currentCurvePoints[index].frequency, // Fs
                percentage, // value
                currentCurvePoints[index].qValue  // Q
            )

        // Resets the reference point so the next move adds only its own movement.
        dragInfo.touchPosition = Position(motionEvent.x, motionEvent.y)

        invalidate()
    }

    /**
     * Clearing the selection removes the highlight on the next draw and makes actionMove's !! fail
     * until the next press.
     */
    private fun actionUp() {
        dragInfo.selectedIndex = null
        dragInfo.touchPosition = null
        invalidate()
    }

    /**
     * Returns the live list, not a copy, so later drags keep changing what the caller holds.
     */
    fun getChartValue():ArrayList<CurvePointInfo>{
        return currentCurvePoints
    }
}
