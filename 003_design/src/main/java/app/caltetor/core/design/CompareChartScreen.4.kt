package app.caltetor.core.design

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.datetime.LocalDate

/**
 * Chart area: grid and reference lines → band → one series per metric (line for continuous
 * signals, dots for discrete ones) → optional crosshair. Paths break across null days so a
 * gap never draws a false line through missing readings. Description is the chart's
 * accessible name.
 */
@Composable
private fun PlotArea(
    window: DayWindow,
    rows: Map<String, List<AlignedDay>>,
    metrics: List<ChartMetric>,
    band: ChartData?,
    zeroLine: Boolean,
    crosshair: Int?,
    onCrosshair: (Int) -> Unit,
    format: (Double) -> String,
    description: String,
    today: LocalDate,
    modifier: Modifier,
) {
    val grid = MaterialTheme.colorScheme.outlineVariant
    val ink = MaterialTheme.colorScheme.onSurfaceVariant
    val neutral = MaterialTheme.colorScheme.onSurfaceVariant
    val bandFill = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.10f)

    val labelStyle = MaterialTheme.typography.bodySmall.copy(color = ink)
    val measurer = rememberTextMeasurer()

    // Both bounds are aligned to the same window as the rows, so index i means the same day for
    // x(i), the band and every series.
    val lows = band?.let { alignByDay(window, it.bandLow) }
    val highs = band?.let { alignByDay(window, it.bandHigh) }

    // The Y‑range pools every plotted series plus band bounds so nothing clips.
    val all = rows.values.flatMap { r -> r.flatMap { listOf(it.value, it.compareValue) } }
        .plus(lows.orEmpty().map { it.value })
        .plus(highs.orEmpty().map { it.value })
    val yRange = valueRange(all, zeroLine)
    val days = window.days

    Canvas(
        modifier = modifier
            .semantics(mergeDescendants = false) { contentDescription = description }
            .pointerInput(days) {
                // Day index under a horizontal pixel position, clamped to the window.
                val indexAt = { px: Float ->
                    if (days <= 1 || size.width == 0) 0
                    else (px / size.width * (days - 1)).roundToInt().coerceIn(0, days - 1)
                }
                // Press-drag a finger/pointer along the plot to read values.
                awaitEachGesture {
                    val down = awaitFirstDown()
                    onCrosshair(indexAt(down.position.x))
                    do {
                        val event = awaitPointerEvent()
                        // Only the first pointer drives the crosshair, and the loop ends once no
                        // pointer is still pressed.
                        event.changes.firstOrNull()?.let { onCrosshair(indexAt(it.position.x)) }
                    } while (event.changes.any { it.pressed })
                }
            },
    ) {
        val top = 0f
        val bottom = size.height
        // Day indices spread evenly across the full width, first day at the left edge and last at
        // the right: with 8 days and width 700, day 7 sits at 700.
        val x = { i: Int -> if (days <= 1) 0f else size.width * i / (days - 1) }
        // A flat range (all values equal, or no values) would divide by zero, so a span of 1 is
        // used instead and every point lands on the bottom edge.
        val span = (yRange.endInclusive - yRange.start).takeIf { it > 0.0 } ?: 1.0
        // Canvas y grows downward, so the value is inverted: with range 0..10 and height 200, v =
        // 5 maps to 100 and v = 10 maps to 0.
        val y = { v: Double -> (bottom - (v - yRange.start) / span * (bottom - top)).toFloat() }

        // Grid at the bottom, middle and top of the value range, labelled at the left edge.
        listOf(yRange.start, (yRange.start + yRange.endInclusive) / 2, yRange.endInclusive).forEach { v ->
            drawLine(grid, Offset(0f, y(v)), Offset(size.width, y(v)), strokeWidth = 1.dp.toPx())
            val label = measurer.measure(format(v), labelStyle)
            // Each label sits just above its grid line, and the top one is pushed down so it stays
            // inside the canvas.
            drawText(label, topLeft = Offset(0f, (y(v) - label.size.height).coerceAtLeast(0f)))
        }
        if (zeroLine && 0.0 in yRange) {
            drawLine(ink, Offset(0f, y(0.0)), Offset(size.width, y(0.0)), strokeWidth = 1.dp.toPx(), pathEffect = dash())
        }

        // Band: one filled column per day where both bounds are present.
        if (lows != null && highs != null) {
            // Each band column is as wide as the gap between day centres and is centred on its
            // day, so neighbouring columns meet edge to edge.
            val column = if (days <= 1) size.width else size.width / (days - 1)
            lows.forEachIndexed { i, low ->
                val lowValue = low.value
                // Indexing highs by the lows' position keeps both bounds on the same day, and a
                // shorter highs list just leaves those days unbanded.
                val highValue = highs.getOrNull(i)?.value
                if (lowValue != null && highValue != null) {
                    drawLine(bandFill, Offset(x(i), y(highValue)), Offset(x(i), y(lowValue)), strokeWidth = column)
                }
            }
        }

        // Optional prior-range ghosts, drawn first so the current-range strokes read on top.
        metrics.forEach { metric ->
            drawSeries(rows[metric.id].orEmpty().map { it.compareValue }, neutral, metric.line.discrete, dashed = true, x, y)
        }
        metrics.forEach { metric ->
            drawSeries(rows[metric.id].orEmpty().map { it.value }, metricColor(metric), metric.line.discrete, dashed = false, x, y)
        }

        // A crosshair index outside the current window is ignored rather than drawn off the plot.
        crosshair?.takeIf { it in 0 until days }?.let { i ->
            drawLine(
                color = ink,
                start = Offset(x(i), top),
                end = Offset(x(i), bottom),
                strokeWidth = 1.dp.toPx(),
            )
            // Markers mark only the current value, and a metric with no reading that day gets
            // none.
            metrics.forEach { metric ->
                rows[metric.id]?.getOrNull(i)?.value?.let { value ->
                    drawCircle(
                        color = metricColor(metric),
                        radius = 4.dp.toPx(),
                        center = Offset(x(i), y(value)),
                        style = Stroke(width = 1.5.dp.toPx()),
                    )
                }
            }
        }
    }
}

/** Draw one series over the window, one value per day index. */
private fun DrawScope.drawSeries(
    values: List<Double?>,
    color: Color,
    dots: Boolean,
    dashed: Boolean,
    x: (Int) -> Float,
    y: (Double) -> Float,
) {
    if (dots) {
        // Dots: one per present day. Dashed series draw as hollow rings so they read as
        // secondary evidence, not a duplicate chart.
        values.forEachIndexed { i, v ->
            if (v == null) return@forEachIndexed
            if (dashed) {
                drawCircle(color, 3.dp.toPx(), Offset(x(i), y(v)), style = Stroke(width = 1.5.dp.toPx()))
            } else {
                drawCircle(color, 3.dp.toPx(), Offset(x(i), y(v)))
            }
        }
        return
    }
    // One continuous path; a null day breaks the run so a missing reading never strokes a
    // false line through the gap.
    val path = Path()
    // Tracks whether the path has an open run, so the first value after a gap starts a new run
    // instead of joining the old one.
    var open = false
    values.forEachIndexed { i, v ->
        if (v == null) {
            open = false
        } else if (!open) {
            // A day between two gaps adds no segment here, so in line mode it leaves no stroke.
            path.moveTo(x(i), y(v))
            open = true
        } else {
            path.lineTo(x(i), y(v))
        }
    }
    drawPath(
        path,
        color,
        style = Stroke(
            width = 2.dp.toPx(),
            cap = StrokeCap.Round,
            pathEffect = if (dashed) dash() else null,
        ),
    )
}
