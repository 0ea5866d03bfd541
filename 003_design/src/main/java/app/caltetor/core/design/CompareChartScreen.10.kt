package app.caltetor.core.design

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.dp
import kotlinx.datetime.LocalDate
import kotlin.ranges.ClosedFloatingPointRange

private fun drawPlotArea(
    canvas: DrawScope,
    window: DayWindow,
    today: LocalDate,
    days: Int,
    rows: Map<String, List<AlignedDay>>,
    metrics: List<ChartMetric>,
    crosshair: Int?,
    yRange: ClosedFloatingPointRange<Double>,
    zeroLine: Boolean,
    lows: List<AlignedDay>?,
    highs: List<AlignedDay>?,
    neutral: Color,
    bandFill: Color,
    ink: Color,
    grid: Color,
    labelStyle: TextStyle,
    measurer: androidx.compose.ui.text.TextMeasurer,
    format: (Double) -> String,
) {
    // Reserves the strip below h for the day labels drawn at h + 2dp.
    val pad = with(canvas) { 20.dp.toPx() }
    val h = canvas.size.height - pad
    val span = yRange.endInclusive - yRange.start

    // Maps range start to the bottom edge h and range end to the top; e.g. range 0..10 with h =
    // 200 puts 5 at y = 100.
    fun yOf(v: Double): Float = (h - ((v - yRange.start) / span) * h).toFloat()
    // Day 0 sits on the left edge and day days-1 on the right; e.g. days = 8 on a 700px width puts
    // day 1 at x = 100.
    fun xOf(i: Int): Float = (i.toFloat() / (days - 1)) * canvas.size.width

    // Gridlines: top, bottom, and a zero line when the range crosses it.
    canvas.drawLine(grid, Offset(0f, h), Offset(canvas.size.width, h), 1f)
    canvas.drawLine(grid, Offset(0f, 0f), Offset(canvas.size.width, 0f), 1f)
    if (zeroLine && yRange.start < 0.0 && yRange.endInclusive > 0.0) {
        canvas.drawLine(grid, Offset(0f, yOf(0.0)), Offset(canvas.size.width, yOf(0.0)), 1f)
    }

    // Low-high band behind the metric lines, over the days where both ends are known.
    if (lows != null && highs != null) {
        // Assumes lows and highs are indexed by the same days.
        val indices = lows.indices.filter { lows[it].value != null && highs[it].value != null }
        // An area needs at least two days.
        if (indices.size >= 2) {
            val p = Path()
            indices.forEachIndexed { n, i ->
                if (n == 0) p.moveTo(xOf(i), yOf(highs[i].value!!)) else p.lineTo(xOf(i), yOf(highs[i].value!!))
            }
            // Tracing highs forward, then lows backward, closes the band as one polygon.
            indices.reversed().forEach { i -> p.lineTo(xOf(i), yOf(lows[i].value!!)) }
            p.close()
            canvas.drawPath(p, bandFill)
        }
    }

    // Metric overlay: each metric in its colour, its compare values dashed in neutral.
    metrics.forEach { metric ->
        val rs = rows[metric.key] ?: emptyList()
        drawSeries(canvas, rs.map { it.value }, metric.color, metric.dots, false, ::xOf, ::yOf)
        drawSeries(canvas, rs.map { it.compareValue }, neutral, metric.dots, true, ::xOf, ::yOf)
    }

    // Crosshair: one guideline and a dot per layer on the selected day.
    crosshair?.let { i ->
        canvas.drawLine(ink, Offset(xOf(i), 0f), Offset(xOf(i), h), with(canvas) { 1.dp.toPx() })
        metrics.forEach { metric ->
            val rs = rows[metric.key] ?: return@forEach
            rs.getOrNull(i)?.value?.let {
                canvas.drawCircle(metric.color, with(canvas) { 4.dp.toPx() }, Offset(xOf(i), yOf(it)))
            }
            rs.getOrNull(i)?.compareValue?.let {
                canvas.drawCircle(neutral, with(canvas) { 4.dp.toPx() }, Offset(xOf(i), yOf(it)), style = Stroke(with(canvas) { 2.dp.toPx() }))
            }
        }
    }

    // Axis labels: the y-range ends on the left, the first and last day below the plot.
    canvas.drawText(measurer, format(yRange.endInclusive), Offset(with(canvas) { 4.dp.toPx() }, with(canvas) { 2.dp.toPx() }), labelStyle)
    // Measured first so its bottom edge sits 2dp above h.
    val bottomY = measurer.measure(format(yRange.start), labelStyle)
    canvas.drawText(bottomY, topLeft = Offset(with(canvas) { 4.dp.toPx() }, h - bottomY.size.height - with(canvas) { 2.dp.toPx() }))
    canvas.drawText(measurer, rangeLabel(window.start, window.start, today), Offset(0f, h + with(canvas) { 2.dp.toPx() }), labelStyle)
    // Measured first so it can end flush with the right edge.
    val rightLabel = measurer.measure(rangeLabel(window.end, window.end, today), labelStyle)
    canvas.drawText(rightLabel, topLeft = Offset(canvas.size.width - rightLabel.size.width, h + with(canvas) { 2.dp.toPx() }))
}

private fun drawSeries(
    canvas: DrawScope,
    values: List<Double?>,
    color: Color,
    dots: Boolean,
    dashed: Boolean,
    xOf: (Int) -> Float,
    yOf: (Double) -> Float,
) {
    // Dashes are 8px on, 6px off.
    val mode = if (dashed) PathEffect.dashPathEffect(floatArrayOf(8f, 6f)) else null

    // Gaps split the series: segments connect only across adjacent recorded days.
    var prev: Int? = null
    values.forEachIndexed { i, v ->
        v ?: return@forEachIndexed
        // A point following a skipped day gets a dot even when dots are off; the first point never
        // counts as a gap.
        val isGap = prev?.let { it != i - 1 } ?: false
        prev?.let { p ->
            if (p == i - 1) {
                canvas.drawLine(
                    color, Offset(xOf(p), yOf(values[p]!!)), Offset(xOf(i), yOf(v)),
                    strokeWidth = with(canvas) { 2.dp.toPx() }, pathEffect = mode,
                )
            }
        }
        prev = i
        if (dots || isGap) {
            if (dashed) {
                canvas.drawCircle(color, with(canvas) { 2.5f.dp.toPx() }, Offset(xOf(i), yOf(v)), style = Stroke(with(canvas) { 1.5f.dp.toPx() }))
            } else {
                canvas.drawCircle(color, with(canvas) { 3f.dp.toPx() }, Offset(xOf(i), yOf(v)))
            }
        }
    }
}
