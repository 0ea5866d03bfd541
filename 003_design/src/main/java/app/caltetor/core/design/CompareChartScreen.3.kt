package app.caltetor.core.design

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.caltetor.core.design.resources.Res
import app.caltetor.core.design.resources.chart_touch_hint
import app.caltetor.core.design.resources.hint_next_visit
import app.caltetor.core.design.resources.source_outdated
import kotlinx.datetime.LocalDate
import org.jetbrains.compose.resources.stringResource

@Composable
private fun LegendItem(color: Color, dashed: Boolean, dots: Boolean, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Swatch(color, dashed, dots)
        Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Legend(drawn: List<ChartMetric>, names: SeriesNames) {
    val neutral = MaterialTheme.colorScheme.onSurfaceVariant
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        drawn.fold(false) { prevBand, m ->
            LegendItem(m.chartColor(), m.kind.dashed, m.kind.corridorBand, m.displayName(names))
            green(names) && m.role == ChartRole.MAIN || prevBand
        }
        LegendItem(neutral, dashed = true, dots = false, names.additionalLine)
        if (green(names)) LegendItem(neutral, dashed = true, dots = true, names.attributedSpeed)
    }
}

/** The crosshair value box; shows a touch hint while no day is selected. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Readout(
    crosshair: Int?,
    rows: Map<String, List<AlignedDay>>,
    drawn: List<ChartMetric>,
    names: SeriesNames,
    format: (Double) -> String,
) {
    val i = crosshair
    // Falls back to the touch hint both when no day is selected and when the first drawn metric
    // has no row at that index. When crosshair is set, drawn must be non-empty, because first()
    // throws on an empty list.
    val first = (if (i != null) rows[drawn.first().key]?.getOrNull(i) else null) ?: run {
        Message(stringResource(Res.string.chart_touch_hint))
        return
    }
    val neutral = MaterialTheme.colorScheme.onSurfaceVariant
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        drawn.fold(false) { prevBand, m ->
            val day = rows[m.key]?.getOrNull(i!!)
            // The variance suffix needs both sdDown and sdUp. A band with only one side shows the
            // plain line.
            val band = green(names) && m.role == ChartRole.MAIN && day?.sdUp != null && day.sdDown != null
            // A day without a value shows the metric's source name, or the outdated-source text
            // when that is null.
            val line = day?.value?.let { "${m.displayName(names)}: ${format(it)}" }
                ?: (m.sourceName ?: stringResource(Res.string.source_outdated))
            Text(
                text = if (band) "$line   $line · ${names.varianceMin} —${format(day!!.sdDown!!)} / +${format(day.sdUp!!)}" else line,
                color = m.chartColor(),
                style = MaterialTheme.typography.labelLarge,
            )
            green(names) && m.role == ChartRole.MAIN || prevBand
        }
        // The speed row is read from the first drawn metric's day only and scaled by
        // SPEED_DISPLAY.
        first.attributedSpeedKph?.let {
            Text(
                "${names.attributedSpeed}: ${format(it * SPEED_DISPLAY)} ${names.speedUnit}",
                color = neutral,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        // Indices at or past first.visits show the next-visit hint instead of a date.
        Text(
            if (i!! < first.visits) (rows[drawn.first().key]?.getOrNull(i)?.date ?: first.date).numericDay() + "  "
            else stringResource(Res.string.hint_next_visit),
            color = neutral,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * Day 5 of month 3 renders as "05.03." followed by the unpadded year.
 */
private fun LocalDate.numericDay(): String =
    "${dayOfMonth.toString().padStart(2, '0')}.${monthNumber.toString().padStart(2, '0')}.$year"
