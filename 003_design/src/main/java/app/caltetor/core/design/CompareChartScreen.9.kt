package app.caltetor.core.design

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import kotlinx.datetime.LocalDate

@Composable
private fun fullScreenCompareChartContent(
    title: String,
    subjectName: String,
    onClose: () -> Unit,
    athletes: List<InsightsSubject>,
    today: LocalDate,
    comparison: MutableState<Int?>,
    crosshair: MutableState<Int?>,
    metrics: List<ChartMetric>,
    window: DayWindow,
    otherWindow: DayWindow?,
    format: (Double) -> String,
    zeroLine: Boolean,
    range: MutableState<ChartRange>,
    metricKey: MutableState<String>,
    primary: MutableState<AthletePerformance?>,
    retry: MutableIntState,
    other: MutableState<AthletePerformance?>,
) {
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            fullScreenCompareChartTopBar(title, subjectName, onClose, athletes, today, comparison, crosshair)
        },
        content = { padding ->
            fullScreenCompareChartBody(
                metrics,
                subjectName,
                title,
                window,
                otherWindow,
                format,
                zeroLine,
                today,
                range,
                crosshair,
                comparison,
                metricKey,
                primary,
                retry,
                other,
                padding,
            )
        },
    )
}

/** A legend swatch: a dot (hollow when dashed) for dotted metrics, else a line (dashed when dashed). */
@Composable
private fun Swatch(color: Color, dashed: Boolean, dots: Boolean) {
    Canvas(Modifier.size(24.dp)) {
        val y = size.height / 2
        if (dots) {
            // The dot has a 3dp radius, centred in the 24dp box. When dashed, it is drawn as a
            // 1.5dp outline instead of a filled dot.
            drawCircle(color, 3.dp.toPx(), Offset(size.width / 2, y), style = if (dashed) Stroke(1.5.dp.toPx()) else Fill)
        } else {
            drawLine(color, Offset(0f, y), Offset(size.width, y), 2.dp.toPx(), StrokeCap.Round, pathEffect = if (dashed) dash() else null)
        }
    }
}

/** The legend: the drawn metrics, or the two named series when one is compared against another. */
@Composable
private fun FlowRowScope.legendContent(
    names: SeriesNames,
    drawn: List<ChartMetric>,
    neutral: Color,
) {
    // Without a second series every drawn metric gets its own solid entry. With one, the legend
    // shows two entries: the metric's colour for mine and a dashed neutral line for theirs.
    if (names.theirs == null) drawn.forEach { LegendItem(it.color, false, it.dots, it.label) }
    else {
        // Compare mode keys both entries off the first drawn metric, so `drawn` must be non-empty
        // here; `first()` throws on an empty list.
        val m = drawn.first()
        LegendItem(m.color, false, m.dots, names.mine); LegendItem(neutral, true, m.dots, names.theirs)
    }
}

@Composable
private fun FlowRowScope.readoutContent(
    names: SeriesNames,
    first: AlignedDay,
    drawn: List<ChartMetric>,
    format: (Double) -> String,
    neutral: Color,
    rows: Map<String, List<AlignedDay>>,
    crosshair: Int,
) {
    if (names.theirs == null) {
        Text(numericDay(first.date), style = MaterialTheme.typography.labelMedium)
        // Each metric's value is looked up at the crosshair index. A metric with no row, or an
        // index past its row's end, shows "–" instead of failing.
        drawn.forEach { m ->
            val v = rows[m.key]?.getOrNull(crosshair)?.value
            LegendItem(m.color, false, m.dots, "${m.label} ${if (v == null) "–" else format(v)}")
        }
    } else {
        // In compare mode both values come from `first`, not from `rows`.
        val m = drawn.first()
        LegendItem(
            m.color,
            false,
            m.dots,
            "${numericDay(first.date)} ${
                first.value
                    ?.let(
                        format,
                    ) ?: "–"
            }",
        )
        // A missing compare date becomes an empty string, and `trim()` drops the leading space it
        // leaves behind. The label is then just the value or "–".
        LegendItem(
            neutral,
            true,
            m.dots,
            "${
                first.compareDate
                    ?.let(
                        ::numericDay,
                    ).orEmpty()
            } ${first.compareValue?.let(format) ?: "–"}".trim(),
        )
    }
}

private fun plotAreaDescription(description: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = description
}
